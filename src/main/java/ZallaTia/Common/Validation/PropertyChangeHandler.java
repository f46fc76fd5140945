package ZallaTia.Common.Validation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;

/**
 * Notifies listeners about a new value of a property of its source.
 */
public class PropertyChangeHandler extends PropertyChangeSupport {

	private static final long serialVersionUID = 1L;

	private final Object _source;

	public PropertyChangeHandler(final Object source) {
		super(source);
		_source = source;
	}

	public void firePropertyChange(final String propertyName, final Object newValue) {
		firePropertyChange(new PropertyChangeEvent(_source, propertyName, null, newValue));
	}
}

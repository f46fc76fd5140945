package ZallaTia.Common.Validation;

import java.util.Observable;

/**
 * Notifies observers (bindings) about changed property behaviors.
 */
@SuppressWarnings("deprecation")
public class PropertyBehaviorHandler extends Observable {

	public void firePropertyBehaviorChanged(final PropertyBehavior propertyBehavior) {
		setChanged();
		notifyObservers(propertyBehavior);
	}
}

/*
 * Pairs a property name with its list of behaviors. The list reference is stored and returned
 * exactly as passed in, so changes made through either side are seen by both.
 */
package ZallaTia.Common.Validation;

import java.util.List;

/**
 * Behaviors of one property.
 */
public class PropertyBehavior {

	private final String _propertyName;

	private final List<Behavior> _behaviorsList;

	public PropertyBehavior(final String propertyName, final List<Behavior> behaviorsList) {
		_propertyName = propertyName;
		_behaviorsList = behaviorsList;
	}

	public String getPropertyName() {
		return _propertyName;
	}

	public List<Behavior> getBehaviorsList() {
		return _behaviorsList;
	}
}

package ZallaTia.Common.Validation;

/**
 * A behavior of a property (read only, required, visible) switched on or off.
 */
public class Behavior {

	private BehaviorType _behaviorType;

	private boolean _value;

	public BehaviorType getBehaviorType() {
		return _behaviorType;
	}

	public void setBehaviorType(final BehaviorType behaviorType) {
		_behaviorType = behaviorType;
	}

	public boolean isValue() {
		return _value;
	}

	public boolean getValue() {
		return _value;
	}

	public void setValue(final boolean value) {
		_value = value;
	}
}

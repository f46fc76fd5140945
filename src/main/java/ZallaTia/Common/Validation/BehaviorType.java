package ZallaTia.Common.Validation;

/**
 * Kind of a property behavior.
 */
public enum BehaviorType {
	ReadOnly, Required, Visible
}

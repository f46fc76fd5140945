package ZallaTia.Common;

/**
 * Filter operations; the value is the position in lists of operations.
 */
public enum FilterOperation {
	StartsWith, IsEqualTo, Contains, IsLessThan, IsLessThanOrEqualTo, IsNotEqualTo, IsGreaterThan,
	IsGreaterThanOrEqualTo, IsContainedIn, EndsWith, Between, IsContainedInEquals;

	public static FilterOperation getType(final int value) {
		return values()[value];
	}
}

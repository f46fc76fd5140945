package ZallaTia.Common.Validation;

/**
 * Validation state shown by a control.
 */
public enum ValidationState {
	NotValidated, Valid, Invalid
}

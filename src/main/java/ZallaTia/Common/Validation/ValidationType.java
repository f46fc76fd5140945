package ZallaTia.Common.Validation;

/**
 * Result type of a validation.
 */
public enum ValidationType {
	Ok, Warning, Error
}

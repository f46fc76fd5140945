package ZallaTia.Common.Validation;

/**
 * One validation result with its message; a new one is Ok.
 */
public class ValidationInfo {

	private ValidationType _validationType = ValidationType.Ok;

	private String _message;

	public ValidationType getValidationType() {
		return _validationType;
	}

	public void setValidationType(final ValidationType validationType) {
		_validationType = validationType;
	}

	public String getMessage() {
		return _message;
	}

	public void setMessage(final String message) {
		_message = message;
	}
}

/*
 * Checked exception carrying a user-facing description and an optional hint. The shorter
 * constructors chain into the three-argument one and pass null for the missing hint and cause.
 */
package ZallaTia.Common.Exception;

/**
 * Checked exception of the library; its description is the message shown to the user.
 */
public class LibraryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String _description;

	private final String _hint;

	public LibraryException(final String description) {
		this(description, null, null);
	}

	public LibraryException(final String description, final String hint) {
		this(description, hint, null);
	}

	public LibraryException(final String description, final String hint, final Throwable cause) {
		super(description, cause);
		// The description is also passed to super as the exception message, so getMessage and
		// getDescription return the same text.
		_description = description;
		_hint = hint;
	}

	public String getDescription() {
		return _description;
	}

	public String getHint() {
		return _hint;
	}
}

/*
 * Immutable pair of a translated text and the kind of context it belongs to, kept per context id
 * in a Translation.
 */
package ZallaTia.Common.Dictionary;

/**
 * Translated text of one context.
 */
public class TranslationInfo {

	private final String _text;

	private final ContextType _contextType;

	public TranslationInfo(final String text, final ContextType contextType) {
		_text = text;
		_contextType = contextType;
	}

	public String getText() {
		return _text;
	}

	public ContextType getContextType() {
		return _contextType;
	}
}

/*
 * Maps a source text to its Translation; putting the same text again replaces the earlier entry,
 * and an unknown text gives null.
 */
package ZallaTia.Common.Dictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Translations by source text.
 */
public class DictionaryTranslation {

	private final Map<String, Translation> _translations = new HashMap<String, Translation>();

	public void put(final String text, final Translation translation) {
		_translations.put(text, translation);
	}

	public Translation getTranslation(final String text) {
		return _translations.get(text);
	}
}

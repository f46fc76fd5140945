package ZallaTia.Common.Dictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Translations of one text, by context id.
 */
public class Translation {

	private final Map<UUID, TranslationInfo> _context = new HashMap<UUID, TranslationInfo>();

	public Map<UUID, TranslationInfo> getContext() {
		return _context;
	}

	public void putAllContext(final Map<UUID, TranslationInfo> context) {
		_context.putAll(context);
	}

	/**
	 * Text for the context; without one, the text of any other context (null when there is none).
	 */
	public String getTranslation(final UUID context) {
		TranslationInfo info = _context.get(context);
		if (info == null && !_context.isEmpty())
			info = _context.values().iterator().next();
		return info == null ? null : info.getText();
	}
}

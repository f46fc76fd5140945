/*
 * Checks that the Dictionary singleton translates a text registered under a context UUID and
 * message type, and leaves unknown texts unchanged.
 */
package ZallaTia.Common.Dictionary;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.UUID;

public class DictionaryTest {

	@After
	public void clear() {
		// The dictionary is a shared singleton, so it is cleared after each test to keep
		// registrations from leaking into other tests.
		Dictionary.getInstance().clear();
	}

	@Test
	public void translationFoundByTextAndContext() {
		UUID context = UUID.fromString("b13102f0-b955-4dbd-afa2-5093822488d4");
		Translation translation = new Translation();
		translation.getContext().put(context, new TranslationInfo("Save", ContextType.UserMessage));
		DictionaryTranslation dictionary = new DictionaryTranslation();
		dictionary.put("Zapisz", translation);
		Dictionary.getInstance().initialize(dictionary);

		// Spaces and punctuation around the looked-up word are kept: " Zapisz:" becomes " Save:".
		assertEquals(" Save:", Dictionary.getInstance().translate(context.toString(), " Zapisz:", ContextType.UserMessage));
		// The text has no entry, so it comes back as given.
		assertEquals("Anuluj", Dictionary.getInstance().translate(context.toString(), "Anuluj", ContextType.UserMessage));
	}
}

/*
 * Checks that a LibraryException passed to ExceptionHandler reaches the registered notifier with
 * the handler's error title.
 */
package ZallaTia.Common.Exception;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void libraryExceptionReachesNotifier() {
		final String[] shown = new String[2];
		// Only the two-argument overload records anything, so the assertions pass only if that
		// overload is the one called.
		ExceptionHandler.initialize(new IErrorNotify() {
			@Override
			public void showErrorNotification(String message) {
			}

			@Override
			public void showErrorNotification(String title, String message) {
				shown[0] = title;
				shown[1] = message;
			}
		});
		ExceptionHandler.handleException(new LibraryException("Brak towaru.", "Wybierz inny towar."));
		assertEquals(ExceptionHandler.ErrorTitle, shown[0]);
		assertEquals("Brak towaru.\nBrak towaru.", shown[1]);
	}
}

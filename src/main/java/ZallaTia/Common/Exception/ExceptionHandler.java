package ZallaTia.Common.Exception;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Logger;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;

/**
 * <b>Description:</b>ExceptionHandler class.</br>
 * 
 */
public class ExceptionHandler {

	/**
	 * The Default title of the error message.
	 */
	public final static String ErrorTitle = Dictionary.getInstance().translate("b13102f0-b955-4dbd-afa2-5093822488d4",
			"Wystąpił błąd w aplikacji.", ContextType.UserMessage);

	private static IErrorNotify ErrorNotifier;

	private static File crashLogFile;

	public static void setCrashLogFile(File file) {
		crashLogFile = file;
	}

	/**
	 * Register of handler for errors.
	 * 
	 * @param notifier
	 *            - represent instance of implementer of method 'ShowErrorNotification'.
	 */
	public final static void initialize(final IErrorNotify notifier) {
		ErrorNotifier = notifier;
	}

	/**
	 * Method for handle exception and rethrow.
	 * 
	 * @param ex
	 *            - any type of exception.
	 */
	public static void handleExceptionRethrow(Exception ex) throws Exception {
		handleException(ex);

		// The same instance is rethrown after it has been logged, reported and shown, so the
		// caller still sees the original failure.
		throw ex;
	}

	/**
	 * Method for handle any type of exception and produce description.
	 * 
	 * @param e
	 *            - any type of exception.
	 */
	public static void handleException(final Throwable e) {
		final String errorDetails = collectExceptionDetails(e);

		logException(e);

		// The shown text is the category description followed by the raw message. An exception
		// without a message shows the word "null".
		showErrorMessage(errorDetails + "\n" + e.getMessage());
	}

	/**
	 * Method collecting information to show by handle exception.
	 * 
	 * @param e
	 *            - any type of exception.
	 */
	private static String collectExceptionDetails(final Throwable e) {

		// Order matters here. UnknownHostException and SocketException are subclasses of
		// IOException, so they must be tested before it. Otherwise they would get the generic
		// data-access text.
		if (e instanceof LibraryException) {
			return ((LibraryException) e).getDescription();
		}
		// runtime application exceptions
		else if (e instanceof NullPointerException) {
			return Dictionary.getInstance().translate("5a7c8309-86d9-4777-b3b6-7daab08b7855",
					"Brak oczekiwanej wartości.", ContextType.UserMessage);
		} else if (e instanceof ClassNotFoundException || e instanceof IllegalAccessException
				|| e instanceof InvocationTargetException || e instanceof NoSuchFieldException
				|| e instanceof NoSuchMethodException) {

			return Dictionary.getInstance().translate("a1fa48f6-b940-4ec2-97d8-e24dc449c0ba",
					"Błąd w strukturze aplikacji.", ContextType.UserMessage);
		} else if (e instanceof ArrayIndexOutOfBoundsException || e instanceof ClassCastException
				|| e instanceof IndexOutOfBoundsException) {
			return Dictionary.getInstance().translate("a1fa48f6-b940-4ec2-97d8-e24dc449c0ba",
					"Błąd w strukturze aplikacji.", ContextType.UserMessage);
		} else if (e instanceof UnknownHostException) {
			// This text does not go through the dictionary, so it is never translated.
			return "Niepoprawny adres IP lub nazwa hosta.";
		} else if (e instanceof SocketException) {
			return e.getLocalizedMessage();
		} else if (e instanceof IOException) {
			return Dictionary.getInstance().translate("918e02c1-caa1-4ad6-9d1a-ce8912de8332",
					"Błąd przy próbie dostępu do danych.", ContextType.UserMessage);
		} else if (e instanceof ParseException) {
			return Dictionary.getInstance().translate("f5c661ac-fdd4-4287-83ea-907e29f0d045",
					"Błąd przy probie konwersji danych.", ContextType.UserMessage);
		} else if (e instanceof SQLException) {
			return Dictionary.getInstance().translate("8da07473-1421-4960-aac8-b6690f99ef90",
					"Błąd związany z bazą danych.", ContextType.UserMessage);
		} else if (e instanceof ArithmeticException) {
			return Dictionary.getInstance().translate("23a59dbb-0555-4819-b0c8-df7aa30084a5", "Błąd w obliczeniach.",
					ContextType.UserMessage);
		} else {
			return Dictionary.getInstance().translate("e83886ef-0471-43c1-a899-960dfae235cf", "Błąd nieokreślony.",
					ContextType.UserMessage);
		}
	}

	/**
	 * Method for display error message through the registered notifier.
	 * 
	 * @param errorMessage
	 *            - error text.
	 */
	private static void showErrorMessage(final String errorMessage) {
		// initialize must have been called first. With no notifier registered, this throws
		// NullPointerException.
		ErrorNotifier.showErrorNotification(ErrorTitle, errorMessage);
	}

	/**
	 * Method for log any type of exception with a custom message.
	 * 
	 * @param ex
	 *            - any type of exception.
	 * 
	 * @param message
	 *            - custom message that will be logged.
	 */
	public static void handleExceptionCustomMessage(final Throwable ex, final String message) {
		logException(ex, message);
	}

	/**
	 * Method for log exception.
	 * 
	 * @param ex
	 *            - any type of {@link Exception}
	 * 
	 * @param customMessage
	 *            - custom message that will be printed in log file.
	 */
	public static void logException(final Throwable ex, final String customMessage) {
		Logger.logMessage(Logger.LogType.Error, customMessage, ex.getMessage());
		writeToCrashFile(ex);
		ACRA.getErrorReporter().handleException(ex);
	}

	/**
	 * Method for log exception.
	 * 
	 * @param e
	 *            - any type of {@link Exception}
	 */
	public static void logException(final Throwable e) {

		String cause = e.getMessage();

		if (cause == null) {
			// This falls back to the class name so the log line always has some text.
			cause = e.getClass().getName();
		}

		Logger.logMessage(Logger.LogType.Error, cause);
		writeToCrashFile(e);

		ACRA.getErrorReporter().handleException(e);
	}

	private static void writeToCrashFile(Throwable ex) {
		// The crash file is optional. Writing is skipped until setCrashLogFile supplies a file.
		if (crashLogFile == null || ex == null)
			return;

		// The file is opened in append mode, so entries accumulate across crashes.
		// Try-with-resources closes the writer even when a write fails.
		try (FileWriter fw = new FileWriter(crashLogFile, true)) {

			String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

			StringWriter errors = new StringWriter();
			ex.printStackTrace(new PrintWriter(errors));

			fw.append("TIMESTAMP\t").append(timestamp).append("\n");
			fw.append("EXCEPTION_CLASS\t").append(ex.getClass().getName()).append("\n");
			fw.append("CAUSE\t").append(ex.getMessage() != null ? ex.getMessage() : "").append("\n");
			fw.append("STACK_TRACE\t").append(errors.toString()).append("\n\n");

		} catch (IOException e) {
			// A failed write is only logged, so the caller can go on to report to ACRA.
			Logger.logMessage(Logger.LogType.Error, "Cannot write to crash file: " + e.getMessage());
		}
	}

	public static void initGlobalHandler(final Context context) {
		// This replaces any previous default handler without chaining to it. The platform's own
		// crash handling therefore does not run.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread, final Throwable throwable) {
				handleGlobalCrash(context, throwable);
			}
		});
	}

	private static void handleGlobalCrash(final Context context, final Throwable throwable) {
		// The stack trace is turned into text so it can travel to the crash screen as an intent
		// extra.
		final String stackTrace = Log.getStackTraceString(throwable);

		try {
			handleException(throwable);
		} catch (final Throwable t) {
			Log.e("ExceptionHandler", "Cannot report crash", t);
		}

		final Intent intent = new Intent(context, ActivityCrashScreen.class);
		intent.putExtra("error_message", "Nieznany błąd");
		intent.putExtra("stack_trace", stackTrace);

		// A new task is needed to start an activity from this context. Clearing the task removes
		// the crashed screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);

		// Give the crash screen time to start before the process is killed.
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			// Both calls end the process. exit(1) runs only if the kill has not already taken
			// effect.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}).start();
	}
}

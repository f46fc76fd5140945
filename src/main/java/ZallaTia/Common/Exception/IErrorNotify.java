package ZallaTia.Common.Exception;

/**
 * Shows error messages to the user (registered in {@link ExceptionHandler#initialize}).
 */
public interface IErrorNotify {

	void showErrorNotification(String message);

	void showErrorNotification(String title, String message);
}

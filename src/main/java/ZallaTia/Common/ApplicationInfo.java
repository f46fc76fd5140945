/*
 * Plain mutable holder of the user's id, login names and display text, plus a flag about the data
 * store. It does no checks, so every field may be null or stale until it is set.
 */
package ZallaTia.Common;

/**
 * The logged-in user and the state of the application's data.
 */
public class ApplicationInfo {

	/**
	 * Boxed Integer, so null means no user id has been set yet.
	 */
	private Integer _userId;

	private String _login;

	private String _serviceLogin;

	private String _userNameText;

	/**
	 * Stays false until setEmptyDatabase is called.
	 */
	private boolean _emptyDatabase;

	public Integer getUserId() {
		return _userId;
	}

	public void setUserId(final Integer userId) {
		_userId = userId;
	}

	public String getLogin() {
		return _login;
	}

	public void setLogin(final String login) {
		_login = login;
	}

	public String getServiceLogin() {
		return _serviceLogin;
	}

	public void setServiceLogin(final String serviceLogin) {
		_serviceLogin = serviceLogin;
	}

	public String getUserNameText() {
		return _userNameText;
	}

	public void setUserNameText(final String userNameText) {
		_userNameText = userNameText;
	}

	public boolean isEmptyDatabase() {
		return _emptyDatabase;
	}

	public void setEmptyDatabase(final boolean emptyDatabase) {
		_emptyDatabase = emptyDatabase;
	}
}

package pl.zallatia.android.wapromobile.utils;

import android.content.SharedPreferences;

import ZallaTia.Common.ApplicationContext;
import ZallaTia.Common.ApplicationInfo;

/**
 * User settings kept between runs: the chosen synchronization server, the last login and the
 * login and server of the last replication (a change of either means a new user context).
 */
public final class UserPreferences {
    public static final UserPreferences instance = new UserPreferences();

    private static final String ServerName = "SynchronizationServerName";
    private static final String ServerLang = "SynchronizationServerLang";
    private static final String ServerHost = "SynchronizationServerHost";
    private static final String ServerPort = "SynchronizationServerPort";
    private static final String ServerSuperUser = "SynchronizationServerSuperUser";
    private static final String Login = "Login";
    private static final String PreviousLogin = "PreviousLogin";
    private static final String PreviousSystemAddress = "PreviousSystemAddress";

    private SharedPreferences _preferences;

    private UserPreferences() {
    }

    public static UserPreferences getInstance() {
        return instance;
    }

    public void initialize(SharedPreferences preferences) {
        _preferences = preferences;
    }

    public void saveSynchronizationServer(Integer lang, String name, String host, Integer port, boolean isSuperUser) {
        _preferences.edit()
                .putInt(ServerLang, lang != null ? lang : 0)
                .putString(ServerName, name)
                .putString(ServerHost, host)
                .putInt(ServerPort, port != null ? port : 0)
                .putBoolean(ServerSuperUser, isSuperUser)
                .apply();
    }

    /** Forgets the chosen synchronization server. */
    public void clear() {
        _preferences.edit().remove(ServerLang).remove(ServerName).remove(ServerHost).remove(ServerPort)
                .remove(ServerSuperUser).apply();
    }

    public String getSynchronizationServerName() {
        return _preferences.getString(ServerName, null);
    }

    public int getSynchronizationServerLang() {
        return _preferences.getInt(ServerLang, 0);
    }

    public String getSynchronizationServerHost() {
        return _preferences.getString(ServerHost, null);
    }

    public int getSynchronizationServerPort() {
        return _preferences.getInt(ServerPort, 0);
    }

    public boolean getSynchronizationServerSuperUser() {
        return _preferences.getBoolean(ServerSuperUser, false);
    }

    /** Login of the last finished replication; "" before the first one. */
    public String getPreviousLogin() {
        return _preferences.getString(PreviousLogin, "");
    }

    /** Server name of the last finished replication; "" before the first one. */
    public String getPreviousSystemAddress() {
        return _preferences.getString(PreviousSystemAddress, "");
    }

    /** Stores the login; true when it was written. */
    public boolean saveLogin(String login) {
        return _preferences.edit().putString(Login, login).commit();
    }

    /** Remembers the current login (the service login when set) and server as the previous ones. */
    public void updatePreviousDetails() {
        ApplicationInfo info = ApplicationContext.getInstance().getApplicationInfo();
        String login = info != null ? info.getServiceLogin() : null;
        if (login == null || login.isEmpty()) login = info != null ? info.getLogin() : _preferences.getString(Login, "");
        String server = getSynchronizationServerName();
        _preferences.edit()
                .putString(PreviousLogin, login != null ? login : "")
                .putString(PreviousSystemAddress, server != null ? server : "")
                .apply();
    }
}

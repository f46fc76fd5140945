package pl.zallatia.android.wapromobile.synchronize;

/** A user of the company's system, as listed by the directory web service. */
public class UserIdentity {
    private final String _fullLogin;
    private final String _firstName;
    private final String _lastName;

    public UserIdentity(String fullLogin, String firstName, String lastName) {
        _fullLogin = fullLogin;
        _firstName = firstName;
        _lastName = lastName;
    }

    public String getFullLogin() {
        return _fullLogin;
    }

    public String getFirstName() {
        return _firstName;
    }

    public String getLastName() {
        return _lastName;
    }
}

package pl.zallatia.android.wapromobile.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;

/** The start as a user meets it: the launcher leads to the login, which lets DEMO in and refuses a wrong password each time it is typed. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Fingerprint sign-in switched on: this host (SDK 35) is above the Android versions its handler serves, so the login offers no box and DEMO signs in. */
    @Test
    public void demoUserReachesTheDashboard() {
        AppConfigurationPref config = new AppConfigurationPref(RuntimeEnvironment.getApplication());
        config.setValue("_EnableFingerprintLogin", true);
        config.Save();
        Activity login = UserSteps.login();
        assertNull(UserSteps.find(login, "Logowanie odciskiem palca"));
        assertEquals(DashboardActivity.class, UserSteps.signIn(login, "DEMO", "").getClass());
    }

    @Test
    public void wrongPasswordStaysOnTheLogin() {
        Activity login = UserSteps.login();
        for (int attempt = 0; attempt < 2; attempt++) {
            assertNull(UserSteps.signIn(login, "DEMO", "zle-haslo"));
            ArrayList<View> message = new ArrayList<>();
            ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(message, "Nieprawidłowy login lub hasło.", View.FIND_VIEWS_WITH_TEXT);
            assertFalse(message.isEmpty());
            UserSteps.tapInDialog("TAK");
        }
    }
}

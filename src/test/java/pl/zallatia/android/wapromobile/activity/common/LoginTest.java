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
import org.robolectric.shadows.ShadowDialog;

import pl.zallatia.android.wapromobile.UserSteps;

/** The start as a user meets it: the launcher leads to the login, which lets DEMO in and refuses a wrong password each time it is typed. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void demoUserReachesTheDashboard() {
        assertEquals(DashboardActivity.class, UserSteps.dashboard().getClass());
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

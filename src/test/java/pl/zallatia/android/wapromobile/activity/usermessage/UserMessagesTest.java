package pl.zallatia.android.wapromobile.activity.usermessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** J14: a message from the server shows in the list of the "Wiadomości" tile; opening it marks it read. */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesTest {
    private static final String BODY = "Witamy w wersji demonstracyjnej. Dane są przykładowe.";

    @Test
    public void openingAMessageMarksItRead() throws Exception {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Wiadomości");
        assertEquals(UserMessageListActivity.class, list.getClass());
        assertEquals(0, DatabaseQueryHelper.ExecuteScalar("SELECT Status FROM dbo_Message WHERE MessageId = 1"));
        Activity card = UserSteps.tap(list, BODY);
        assertEquals(UserMessageCardActivity.class, card.getClass());
        assertNotNull(UserSteps.find(card, BODY));
        assertTrue(UserSteps.waitUntil(() -> DatabaseQueryHelper.ExecuteScalar("SELECT Status FROM dbo_Message WHERE MessageId = 1").equals(1)));
    }
}

/*
 * Checks the unread count on the dashboard's "Wiadomości" tile before and after a message is
 * opened, and the status of message 1 in dbo_Message going from 0 to 1. The tile's amount is not
 * held in a text view, so tileAmount draws the tile onto a recording canvas and takes the first
 * text drawn.
 */
package pl.zallatia.android.wapromobile.activity.usermessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** A message from the server shows in the list of the "Wiadomości" tile, whose amount is the unread count;
 *  opening it marks it read and lowers the count. */
@RunWith(RobolectricTestRunner.class)
public class UserMessagesTest {
    /**
     * Text of demo message 1, used both to tap its list row and to find it on the card.
     */
    private static final String BODY = "Witamy w wersji demonstracyjnej. Dane są przykładowe.";

    @Test
    public void openingAMessageMarksItRead() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        int unread = Integer.parseInt(tileAmount(dashboard));
        // The demo data must hold an unread message, or the count could not drop.
        assertTrue(unread > 0);
        Activity list = UserSteps.tap(dashboard, "Wiadomości");
        assertEquals(UserMessageListActivity.class, list.getClass());
        assertEquals(0, DatabaseQueryHelper.ExecuteScalar("SELECT Status FROM dbo_Message WHERE MessageId = 1"));
        Activity card = UserSteps.tap(list, BODY);
        assertEquals(UserMessageCardActivity.class, card.getClass());
        assertNotNull(UserSteps.find(card, BODY));
        assertTrue(((TextView) card.findViewById(R.id.userMessageDateLabel)).getText().toString().startsWith("Data wiadomości: "));
        // The status is polled because opening the card is what marks the message read.
        assertTrue(UserSteps.waitUntil(() -> DatabaseQueryHelper.ExecuteScalar("SELECT Status FROM dbo_Message WHERE MessageId = 1").equals(1)));
        // Back presses return card to list and list to dashboard, where the tile must then show
        // one fewer.
        card.onBackPressed();
        UserSteps.back(list, card);
        list.onBackPressed();
        UserSteps.back(dashboard, list);
        assertEquals(String.valueOf(unread - 1), tileAmount(dashboard));
    }

    /** The tile draws its texts itself: the amount first, then the description above it. */
    private static String tileAmount(Activity dashboard) {
        List<String> drawn = new ArrayList<>();
        // A Canvas whose drawText only records the text; the 300x300 bitmap just gives it a
        // surface to draw on.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        UserSteps.find(dashboard, "Wiadomości").draw(canvas);
        // The first recorded text is the amount, since the tile draws it before its description.
        return drawn.get(0);
    }
}

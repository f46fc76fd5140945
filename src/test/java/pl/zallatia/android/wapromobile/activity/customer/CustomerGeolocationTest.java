/*
 * Grants fine location, counts the matching geolocation log rows, opens Hurtownia Zefir from the
 * customer list, presses Kontakt and the update-location button, and confirms with TAK. It then
 * feeds one GPS fix to the LocationManager shadow and waits for exactly one new log row, the
 * saved-location toast and the customer's latitude. Each wait polls, because the list, the saving
 * and the database writes run after the calls that start them.
 */
package pl.zallatia.android.wapromobile.activity.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zallatia.android.wapromobile.UserSteps.count;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ZallaTia.Data.SqlClient.DataBaseManager;
import ZallaTia.Data.SqlClient.IDbConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;

/** With RequestCustomerGeolocation on (demo data), the customer card saves the device position: a GPS log row and the customer's coordinates. */
@RunWith(RobolectricTestRunner.class)
public class CustomerGeolocationTest {

    /**
     * Matches the fix the test sends, within 0.0001 degrees; the accuracy given is 12.6 and the
     * row must hold Ratio 12, the whole part of 12.6.
     */
    private static final String Logged = "select count(*) from dbo_GeolocationLog where EntityId = 1 and EntityElementId = 2"
            + " and GeolocationStatusId = 0 and abs(Latitude - 50.0651) < 0.0001 and abs(Longitude - 19.9461) < 0.0001 and Ratio = 12";

    @Test
    public void customerCardLogsThePositionGiven() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        // Without this permission the card could not get a position, so the grant comes before any
        // screen is opened.
        shadowOf(dashboard.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IDbConnector db = DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        // The count before is kept because earlier rows may already match; the test needs exactly
        // one more.
        int before = count(db, Logged);
        Activity list = UserSteps.tap(dashboard, "Kontrahenci");
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(list, "Hurtownia Zefir") != null));
        Activity card = UserSteps.tap(list, "Hurtownia Zefir");
        UserSteps.press(card, "Kontakt");
        UserSteps.press(card, card.getString(R.string.ACTUALIZE_GEOLOCALIZATION));
        UserSteps.tapInDialog(card.getString(R.string.TAK));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.0651);
        here.setLongitude(19.9461);
        here.setAccuracy(12.6f);
        here.setTime(System.currentTimeMillis());
        // The fix is sent only after the confirmation, when the card is waiting for a position.
        shadowOf((LocationManager) card.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(UserSteps.waitUntil(() -> count(db, Logged) == before + 1));
        assertEquals("Zapisano lokalizację.", ShadowToast.getTextOfLatestToast());
        // CustomerId 2 is the EntityElementId the log row must have, so the same customer gets the
        // new latitude.
        assertTrue(UserSteps.waitUntil(() -> count(db, "select count(*) from dbo_Customer where CustomerId = 2 and abs(Latitude - 50.0651) < 0.0001") == 1));
    }
}

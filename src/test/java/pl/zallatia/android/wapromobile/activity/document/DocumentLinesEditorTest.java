/*
 * Drives the order wizard's lines step through DocumentSteps and reads lines back as
 * DocumentDetail objects from the list's adapter. The tests cover the layout of the top controls,
 * search and filters, quantity changes and the stock error, and the camera and voice controls. The
 * last test instead builds a bare AppCompatActivity to check the progress dialog fragment across a
 * recreate.
 */
package pl.zallatia.android.wapromobile.activity.document;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.vosk.android.RecognitionListener;

import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.opt.presentation.control.VoiceSupportController;
import pl.zallatia.android.opt.presentation.shared.ProgressDialog;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.barcodeScanner.CustomCaptureActivity;
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail;
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteHelper;
import pl.zallatia.android.wapromobile.repository.favourite.FavouriteProductRepository;

/** The lines editor of the order wizard: its filters, a quantity change, a position in error; its camera and voice controls. */
@RunWith(RobolectricTestRunner.class)
public class DocumentLinesEditorTest {

    /**
     * Reads the entity behind the adapter row; the test keeps that same object and sees it change
     * after later quantity edits.
     */
    private static DocumentDetail line(Activity wizard, int row) {
        return ((DocumentDetailModel) DocumentSteps.lines(wizard).getAdapter().getItem(row)).getDocumentDetail();
    }

    @Test
    public void linesFilterByNameBarcodeCategoryAndFavourites() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        // Product 3 is marked a favourite of the current user before the wizard opens, so the
        // favourites filter has exactly one line to show.
        new FavouriteProductRepository().addFavourite(3, FavouriteHelper.INSTANCE.getCurrentUserId(), null, null);
        Activity wizard = DocumentSteps.newOrderLines(dashboard);
        // the search field shows with room for a name (it had none beside the buttons), every control of the top rows inside the window
        int width = wizard.getWindow().getDecorView().getWidth();
        View field = DocumentSteps.searchField(wizard);
        // The search field must take at least half of the window's width.
        assertTrue(field + " narrow", 2 * field.getWidth() >= width);
        // Each control's left edge must be at 0 or more, and its right edge at most the window
        // width.
        for (View control : asList(field, UserSteps.find(wizard, "Filtr"), UserSteps.find(wizard, wizard.getString(R.string.menu_barcode_scanner)),
                UserSteps.find(wizard, wizard.getString(R.string.voiceSupport)))) {
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            assertTrue(control + " at " + at[0], at[0] >= 0 && at[0] + control.getWidth() <= width);
        }

        // The same box filters by a name fragment, a barcode and a category name.
        DocumentSteps.search(wizard, "czekol");
        assertEquals(asList("Czekolada mleczna 100 g"), DocumentSteps.rows(wizard));
        DocumentSteps.search(wizard, "5900000000048");
        assertEquals(asList("Chleb żytni na zakwasie 500 g"), DocumentSteps.rows(wizard));
        DocumentSteps.search(wizard, "Słodycze");
        assertEquals(asList("Czekolada mleczna 100 g", "Cukierki owocowe luzem"), DocumentSteps.rows(wizard));
        // The search is cleared first, so only the favourites filter narrows the rows.
        DocumentSteps.search(wizard, "");
        UserSteps.tap(wizard, "Filtr");
        DocumentSteps.tapInDialog("Tylko ulubione");
        DocumentSteps.tapInDialog("Zastosuj");
        assertEquals(asList("Czekolada mleczna 100 g"), DocumentSteps.rows(wizard));
    }

    @Test
    public void quantityChangeRecomputesTheLineAndTooMuchIsAPositionInError() {
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "3");
        DocumentDetail juice = line(wizard, 0);
        // Three units give 13.92 net, so the unit price is 4.64 net; five units give 5 × 4.64 =
        // 23.20.
        assertEquals(13.92, juice.getWorthNet().doubleValue(), 0.001);
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "5");
        assertEquals(23.20, juice.getWorthNet().doubleValue(), 0.001);

        // 500 units is more than the stock, so Dalej shows the stock error dialog instead of
        // moving on.
        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "500");
        DocumentSteps.search(wizard, "");
        UserSteps.find(wizard, "Dalej").performClick();
        DocumentSteps.inDialog(TextView.class, wizard.getString(R.string.AmountAboveStockErrMsg));
        DocumentSteps.tapInDialog("Zamknij");
        assertTrue(juice.isFlag());
        // Even with the search cleared, the rows after the dialog are just the flagged line.
        assertEquals(asList("Sok pomarańczowy 100% 1 l"), DocumentSteps.rows(wizard));
    }

    /** The camera control opens the scanner; the voice control asks for the microphone, shows on once it is granted and off after the next tap (its icon as the warehouse list's voice item), and a command the recogniser hands on acts on the line. */
    @Test
    public void cameraControlOpensTheScannerAndVoiceCommandsActOnTheLine() {
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        // tap returns the started activity, which must be the scanner.
        assertEquals(CustomCaptureActivity.class, UserSteps.tap(wizard, wizard.getString(R.string.menu_barcode_scanner)).getClass());

        DocumentSteps.quantity(wizard, "Sok", "Sok pomarańczowy 100% 1 l", "3");
        View voice = UserSteps.find(wizard, wizard.getString(R.string.voiceSupport));
        voice.performClick();
        // The request the click made is answered with its own code after the shadow application
        // grants the microphone, as the system would reply.
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        shadowOf(wizard.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(((VoiceSupportController) wizard).isVoiceSupportActive());
        assertTrue(voice.isActivated());
        // The icon's state is kept while voice is on, to compare it after voice is turned off.
        Drawable.ConstantState on = ((TextView) voice).getCompoundDrawables()[0].getConstantState();
        ((RecognitionListener) wizard).onResult("{\n  \"text\" : \"" + wizard.getString(R.string.CommandClearSingle) + "\"\n}");
        // The recogniser hands on JSON with a "text" key; the clear-single command sets the line's
        // quantity to "0".
        assertEquals("0", line(wizard, 0).getUserQuantityText());
        voice.performClick();
        assertFalse(((VoiceSupportController) wizard).isVoiceSupportActive());
        assertFalse(voice.isActivated());
        // While on, the icon is the remove circle; once off, it is the add circle.
        assertEquals(wizard.getDrawable(R.drawable.ico_remove_circle).getConstantState(), on);
        assertEquals(wizard.getDrawable(R.drawable.ico_add_circle).getConstantState(), ((TextView) voice).getCompoundDrawables()[0].getConstantState());
    }

    @Test
    public void searchFollowsAnEqualLengthReplacement() {
        // "czekol" and "cukier" are both six letters, so the second search replaces the first at
        // equal length, and the rows must follow the new text.
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        DocumentSteps.search(wizard, "czekol");
        DocumentSteps.search(wizard, "cukier");
        assertEquals(asList("Cukierki owocowe luzem"), DocumentSteps.rows(wizard));
    }

    @Test
    public void progressShownWhileTheScreenRotatesDoesNotStayBehind() {
        // The dialog is shown on a bare AppCompatActivity and the activity is recreated as a
        // rotation would do; the new activity's fragment manager must not hold the tag.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        ProgressDialog progress = new ProgressDialog();
        progress.setContext(screen.get());
        progress.show(screen.get().getSupportFragmentManager(), "LoadDataProgress");
        ShadowLooper.idleMainLooper();
        screen.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("LoadDataProgress"));
    }
}

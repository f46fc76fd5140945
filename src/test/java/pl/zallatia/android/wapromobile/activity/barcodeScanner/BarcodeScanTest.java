package pl.zallatia.android.wapromobile.activity.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.honeywell.aidc.BarcodeReader;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Controls.ComboBox.ComboBox;

import pl.zallatia.android.opt.domain.model.Product;
import pl.zallatia.android.opt.presentation.activity.BarcodeListActivity;
import pl.zallatia.android.opt.presentation.adapter.ProductListAdapter;
import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.BaseActivity;
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref;

/** The camera scanner opened from the product list reads a code; the list finds the product of that code (any of its codes, or one picked from the similar codes). */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    @Test
    public void scannedCodeFindsTheProductInTheList() throws Exception {
        Activity products = products();
        assertNull(UserSteps.find(products, "Chleb żytni na zakwasie 500 g"));
        scan(products, "5900000000048");
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(products, "Chleb żytni na zakwasie 500 g") != null));
    }

    /** Woda's second code (its pack) finds it; with "Podobne kody kreskowe" ticked a part of a code lists the codes holding it, and the one picked is found. */
    @Test
    public void secondCodeAndSimilarCodesFindTheirProducts() throws Exception {
        AppConfigurationPref pref = new AppConfigurationPref(RuntimeEnvironment.getApplication());
        pref.setValue("preferences_alike_barcodes", true);
        pref.Save();
        Activity products = products();
        scan(products, "5900000000062");
        assertTrue(UserSteps.waitUntil(() -> "Woda mineralna niegazowana 1,5 l".equals(marked(products))));

        scan(products, "590000000004");
        UserSteps.tapInDialog("TAK");
        Activity similar = UserSteps.open(UserSteps.nextStarted(products));
        assertEquals(BarcodeListActivity.class, similar.getClass());
        UserSteps.tap(similar, "5900000000048  Bochenek 500 g");
        shadowOf(products).receiveResult(similar.getIntent(), shadowOf(similar).getResultCode(), shadowOf(similar).getResultIntent());
        assertTrue(UserSteps.waitUntil(() -> "Chleb żytni na zakwasie 500 g".equals(marked(products))));
    }

    /** A product made with "Dodaj produkt" with two codes, given a third on its card, is marked by each of them (Chleb's code in between). */
    @Test
    public void codesOfANewProductMarkIt() throws Exception {
        Activity products = products();
        Activity edit = UserSteps.menu(products, "Dodaj produkt");
        List<EditText> boxes = UserSteps.views(edit, EditText.class);
        boxes.get(0).setText("Orzechy laskowe 200 g");
        boxes.get(1).setText("ORZ-200");
        boxes.get(2).setText("ORZ");
        UserSteps.below(edit, "Kody kreskowe (oddzielone średnikiem ';')", EditText.class).setText("5907777000011;5907777000028");
        List<ComboBox> combos = UserSteps.views(edit, ComboBox.class);
        combos.get(0).performClick();
        UserSteps.tapInDialog("Słodycze");
        combos.get(1).performClick();
        UserSteps.tapInDialog("szt.");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(products, edit);
        codesMarkIt(products, "Orzechy laskowe 200 g", "5907777000011", "5907777000028", "5907777000035");
    }

    /** The same for a product made with the list's "Dodaj" editor, its two codes typed as "5901234123457;5901234123464". */
    @Test
    public void codesOfAProductFromTheEditorMarkIt() throws Exception {
        Activity products = products();
        Activity editor = UserSteps.menu(products, "Dodaj");
        UserSteps.below(editor, "Nazwa artykułu *", EditText.class).setText("Migdały 100 g");
        UserSteps.below(editor, "Indeks katalogowy *", EditText.class).setText("MIG-100");
        UserSteps.below(editor, "Indeks handlowy *", EditText.class).setText("MIG");
        UserSteps.below(editor, "Kody kreskowe (oddzielone średnikiem ';')", EditText.class).setText("5901234123457;5901234123464");
        String[][] steps = {{"Kategoria asortymentowa", "Słodycze"}, {"Jednostka podstawowa *", "Podstawowa jednostka sprzedażowa *", "Podstawowa jednostka zakupu *", "szt."},
                {"VAT sprzedaży *", "VAT zakupu *", "23%"}, {}, {}};
        for (String[] step : steps) {
            for (int i = 0; i < step.length - 1; i++) {
                UserSteps.below(editor, step[i], ComboBox.class).performClick();
                UserSteps.tapInDialog(step[step.length - 1]);
            }
            UserSteps.press(editor, "Dalej");
        }
        Activity summary = UserSteps.tap(editor, "Dalej");
        UserSteps.press(summary, "Zapisz");
        UserSteps.back(editor, summary);
        UserSteps.back(products, editor);
        UserSteps.beforeSameWindow(); // the summary was a product card window, as the card codesMarkIt opens
        codesMarkIt(products, "Migdały 100 g", "5901234123457", "5901234123464", "5901234123471");
    }

    /** The first code marks the product; a third added on its card, the second and the third mark it too (Chleb's code in between). */
    private static void codesMarkIt(Activity products, String name, String first, String second, String third) throws Exception {
        scan(products, first);
        assertTrue(UserSteps.waitUntil(() -> name.equals(marked(products))));
        Activity card = UserSteps.tap(products, name);
        Activity code = UserSteps.menu(card, "Dodaj kod kreskowy");
        UserSteps.views(code, EditText.class).get(0).setText(third);
        UserSteps.press(code, "Zapisz");
        UserSteps.back(card, code);
        card.finish();
        UserSteps.back(products, card);
        for (String scanned : new String[] {second, third}) {
            scan(products, "5900000000048");
            assertTrue(UserSteps.waitUntil(() -> "Chleb żytni na zakwasie 500 g".equals(marked(products))));
            scan(products, scanned);
            assertTrue(scanned, UserSteps.waitUntil(() -> name.equals(marked(products))));
        }
    }

    /** With the Honeywell reader (UseReader -6) a screen opened over another takes its own reader; when it closes, the screen below has its reader again. */
    @Test
    public void screenBelowKeepsItsHoneywellReaderWhenTheUpperCloses() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        AppConfigurationPref pref = new AppConfigurationPref(RuntimeEnvironment.getApplication());
        pref.setValue("UseReader", "-6");
        pref.Save();
        BaseActivity.barcodeReader = null;
        BaseActivity lower = (BaseActivity) UserSteps.tap(dashboard, "Raport dnia");
        lower.activeHoneywellReader();
        ShadowLooper.idleMainLooper();
        BaseActivity upper = (BaseActivity) UserSteps.tap(dashboard, "Wiadomości");
        upper.activeHoneywellReader();
        ShadowLooper.idleMainLooper();
        BarcodeReader upperReader = BaseActivity.barcodeReader;
        upper.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(upper);
        UserSteps.back(lower, upper);
        assertNotNull(BaseActivity.barcodeReader);
        assertNotSame(upperReader, BaseActivity.barcodeReader);
    }

    /** The product of the row the list marks as found. */
    private static String marked(Activity products) {
        ProductListAdapter adapter = (ProductListAdapter) UserSteps.views(products, ListView.class).get(0).getAdapter();
        return adapter.getMarkedPosition() < 0 ? null : ((Product) adapter.getItem(adapter.getMarkedPosition())).getFullNameKt();
    }

    private static Activity products() {
        Activity products = UserSteps.tap(UserSteps.dashboard(), "Produkty");
        shadowOf(products.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(products.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        return products;
    }

    /** The camera scanner opened from the list's menu reads the code, then the user leaves the scanner. */
    private static void scan(Activity products, String code) throws Exception {
        Activity scanner = UserSteps.menu(products, "Skaner kodów");
        assertEquals(CustomCaptureActivity.class, scanner.getClass());
        // the beep's sound file cannot be opened under Robolectric without opening java.io to reflection
        Field beep = CustomCaptureActivity.class.getDeclaredField("beepManager");
        beep.setAccessible(true);
        ((BeepManager) beep.get(scanner)).setBeepEnabled(false);
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        ((BarcodeCallback) callback.get(camera)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null) {
            @Override
            public Bitmap getBitmapWithResultPoints(int color) {
                return null;
            }
        });
        scanner.finish();
        shadowOf(products).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }
}

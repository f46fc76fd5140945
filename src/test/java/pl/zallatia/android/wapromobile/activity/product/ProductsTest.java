/*
 * Robolectric tests that drive the product screens through UserSteps the way a user would: tapping
 * list rows, pressing buttons, picking menu items and dialog entries. After each step they check
 * either the screen that opened or the rows written to the database, which they read with
 * UserSteps.count over an IDbConnector. Most tests start from productList, so seeded products can
 * be tapped by their names. Each editor is tried twice: a save with a required field left empty
 * must keep the screen open with an error text, and a valid save must return to the calling
 * screen, which then shows the change. Shared helpers read list rows as Product names, pick combo
 * entries by label, open row context menus and check that no error screen was started.
 */
package pl.zallatia.android.wapromobile.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.zallatia.android.wapromobile.UserSteps.count;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Controls.ComboBox.ComboBox;
import ZallaTia.Data.SqlClient.DataBaseManager;
import ZallaTia.Data.SqlClient.IDbConnector;

import pl.zallatia.android.opt.domain.model.Product;
import pl.zallatia.android.opt.presentation.activity.AssignmentDetailsListActivity;
import pl.zallatia.android.opt.presentation.activity.AssignmentListActivity;
import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.activity.document.DocumentSteps;
import pl.zallatia.android.wapromobile.activity.error.ErrorActivity;
import pl.zallatia.android.wapromobile.activity.product.category.ProductCategoryListActivity;
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager;
import pl.zallatia.android.wapromobile.errorhandle.ErrorNotify;

/** Products as a user meets them: the card, the product, a barcode and a location edited from it, new products from the list, the product
 *  editor and its lists, and an order line's related products and bundle parts. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Opens the products tile from the dashboard and waits until its list holds more than one row,
     * so callers can tap seeded products by name.
     */
    private static Activity productList() throws Exception {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Produkty");
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        // A false result from waitUntil fails here, instead of letting a later tap miss a row that
        // has not loaded yet.
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() > 1));
        return list;
    }

    /**
     * An empty name keeps the editor open with the field's required message; after a valid save,
     * the card shows the new name and catalogue index, and the list shows the new name once the
     * card closes.
     */
    @Test
    public void productIsEditedFromTheCardAndAnEmptyNameIsRefused() throws Exception {
        Activity list = productList();
        Activity card = UserSteps.tap(list, "Sok pomarańczowy 100% 1 l");
        UserSteps.press(card, "Ceny");
        Activity edit = UserSteps.menu(card, "Edytuj");
        assertEquals(AddProductActivity.class, edit.getClass());
        List<EditText> boxes = UserSteps.views(edit, EditText.class);
        // The first box takes the name and the second the catalogue index, as the texts checked on
        // the card below confirm.
        boxes.get(0).setText("");
        boxes.get(1).setText("NAP-012");
        UserSteps.press(edit, "Zapisz");
        // isFinishing still false means the refused save did not close the editor.
        assertFalse(edit.isFinishing());
        assertTrue(UserSteps.views(edit, TextView.class).stream().anyMatch(t -> "Nazwa artykułu: Pole jest wymagane.".contentEquals(t.getText())));
        boxes.get(0).setText("Sok pomarańczowy 0,5 l");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "Indeks katalogowy: NAP-012"));
        assertNotNull(UserSteps.find(card, "Sok pomarańczowy 0,5 l"));
        // The card is closed by hand so that the list comes back; the list check then waits,
        // because the renamed row may show up later.
        card.finish();
        UserSteps.back(list, card);
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(list, "Sok pomarańczowy 0,5 l") != null));
    }

    @Test
    public void twoNewProductsAreListedOnceEachWithTheirOwnCard() throws Exception {
        Activity list = productList();
        // Each pass adds one product: the catalogue index is "SLO-" plus the first letter
        // ("SLO-K", "SLO-Ż"), and the third box gets the first five characters ("Krówk", "Żelki").
        for (String name : new String[] {"Krówki mleczne 250 g", "Żelki kwaśne 80 g"}) {
            Activity edit = UserSteps.menu(list, "Dodaj produkt");
            assertEquals(AddProductActivity.class, edit.getClass());
            List<EditText> boxes = UserSteps.views(edit, EditText.class);
            boxes.get(0).setText(name);
            boxes.get(1).setText("SLO-" + name.charAt(0));
            boxes.get(2).setText(name.substring(0, 5));
            List<ComboBox> combos = UserSteps.views(edit, ComboBox.class);
            combos.get(0).performClick();
            UserSteps.tapInDialog("Słodycze");
            combos.get(1).performClick();
            UserSteps.tapInDialog("szt.");
            UserSteps.tap(edit, "Zapisz");
            UserSteps.back(list, edit);
        }
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        // A frequency of exactly 1 shows that each save added its product once, not twice.
        assertEquals(1, Collections.frequency(names(rows), "Krówki mleczne 250 g"));
        assertEquals(1, Collections.frequency(names(rows), "Żelki kwaśne 80 g"));
        UserSteps.menu(list, "Szukaj");
        // Only a box that is shown gets the filter text, so hidden boxes on the list screen are
        // left alone.
        for (EditText box : UserSteps.views(list, EditText.class))
            if (box.isShown())
                box.setText("Żelki");
        // A single row left after filtering by "Żelki" shows the filter matched only the new
        // product.
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() == 1));
        Activity card = UserSteps.tap(list, "Żelki kwaśne 80 g");
        assertNotNull(UserSteps.find(card, "Żelki kwaśne 80 g"));
    }

    @Test
    public void barcodeAndLocationAreEditedFromTheCard() throws Exception {
        Activity card = UserSteps.tap(productList(), "Woda mineralna niegazowana 1,5 l");
        UserSteps.press(card, "Kody kreskowe");
        // The edit screen comes from the context menu of the row showing this code.
        Activity edit = rowMenu(card, "5900000000017", "Edytuj kod kreskowy");
        assertEquals(BarcodeEditActivity.class, edit.getClass());
        EditText code = UserSteps.views(edit, EditText.class).get(0);
        // An empty code must be refused with the form-level error, leaving the editor open.
        code.setText("");
        UserSteps.press(edit, "Zapisz");
        assertFalse(edit.isFinishing());
        assertNotNull(UserSteps.find(edit, "Formularz zawiera błędy."));
        code.setText("5900000000116");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "5900000000116"));
        // The product's other code is still listed, so the edit replaced only the one row.
        assertNotNull(UserSteps.find(card, "5900000000062"));

        UserSteps.press(card, "Lokalizacje");
        edit = rowMenu(card, "/Regał A/A-01", "Edytuj przypisanie lokalizacji");
        assertEquals(LocationEditActivity.class, edit.getClass());
        // Pressing the current location opens a choice dialog, where A-02 is picked.
        UserSteps.press(edit, "A-01");
        UserSteps.tapInDialog("A-02");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "/Regał A/A-02"));
    }

    /** A product with no barcodes yet (its list column is empty) gets its first one from the card. */
    @Test
    public void firstBarcodeIsAddedFromTheCard() throws Exception {
        // The search narrows the list to the one product whose name holds "Skrzynka".
        Activity list = productList();
        UserSteps.menu(list, "Szukaj");
        for (EditText box : UserSteps.views(list, EditText.class))
            if (box.isShown())
                box.setText("Skrzynka");
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() == 1));
        Activity card = UserSteps.tap(list, "Skrzynka zwrotna na butelki");
        UserSteps.press(card, "Kody kreskowe");
        Activity edit = UserSteps.menu(card, "Dodaj kod kreskowy");
        UserSteps.views(edit, EditText.class).get(0).setText("5900000000079");
        // The unit is required on this form, so it is picked before saving.
        choose(edit, "Jednostka *", "szt.");
        UserSteps.press(edit, "Zapisz");
        // Checks that the save did not start the error screen.
        noErrorScreen(edit);
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "5900000000079"));
    }

    @Test
    public void productEditorOpensFromTheListWithItsCategoriesUnitsAndPrices() throws Exception {
        // Opens the step editor from the list's "Dodaj" menu, then checks that its menu reaches
        // the category list, which loads the seeded categories, as well as the units and price
        // lists.
        Activity editor = UserSteps.menu(productList(), "Dodaj");
        assertEquals(ProductEditActivity.class, editor.getClass());
        Activity categories = UserSteps.menu(editor, "Kategorie asortymentowe");
        assertEquals(ProductCategoryListActivity.class, categories.getClass());
        // Both seeded categories must appear, since the list may still be loading when the screen
        // opens.
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(categories, "Napoje") != null && UserSteps.find(categories, "Słodycze") != null));
        assertNotNull(UserSteps.menu(editor, "Jednostki magazynowania"));
        assertNotNull(UserSteps.menu(editor, "Ceny"));
    }

    /** "Dodaj" on the list: two products through the editor's steps, the first with a sale price, an individual price for a customer
     *  (refused while empty) and a look at "Jednostki magazynowania"; the summary saves each with its own warehouse row. */
    @Test
    public void productsAreSavedFromTheEditorWithTheirPricesAndOwnWarehouseRows() throws Exception {
        Activity list = productList();
        IDbConnector db = DataBaseManager.getInstance(list).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        // "Sezamki 30 g" is listed twice so that its second pass finds an existing product and has
        // to answer the duplicate-name question.
        for (String name : new String[] {"Chałwa waniliowa 50 g", "Sezamki 30 g", "Sezamki 30 g"}) {
            // saved is the number of products already carrying this name before the pass; it
            // decides the catalogue index and the expected warehouse row count.
            int saved = count(db, "select count(*) from dbo_Product where Name = '" + name + "'");
            Activity editor = UserSteps.menu(list, "Dodaj");
            assertEquals(ProductEditActivity.class, editor.getClass());
            UserSteps.below(editor, "Nazwa artykułu *", EditText.class).setText(name);
            // A name seen before gets a "2" suffix, so the two Sezamki products get "SLO-S" and
            // "SLO-S2" and do not share an index.
            UserSteps.below(editor, "Indeks katalogowy *", EditText.class).setText("SLO-" + name.charAt(0) + (saved > 0 ? "2" : ""));
            UserSteps.below(editor, "Indeks handlowy *", EditText.class).setText(name.substring(0, 5));
            choose(editor, "Kategoria asortymentowa", "Słodycze");
            UserSteps.press(editor, "Dalej");
            // The unit step has three required combos, all set to the same unit.
            for (String unit : new String[] {"Jednostka podstawowa *", "Podstawowa jednostka sprzedażowa *", "Podstawowa jednostka zakupu *"})
                choose(editor, unit, "szt.");
            UserSteps.press(editor, "Dalej");
            choose(editor, "VAT sprzedaży *", "23%");
            choose(editor, "VAT zakupu *", "23%");
            UserSteps.press(editor, "Dalej");
            // Only Chałwa goes through the price steps; the other names skip them with the extra
            // "Dalej" in the else branch.
            if (name.startsWith("Chałwa")) {
                Activity price = UserSteps.tap(editor, "Dodaj cenę  ");
                choose(price, "Nazwa *", "Detaliczna");
                // 4,50 net and 5,54 gross match the 23% VAT chosen earlier: 4.50 × 1.23 = 5.535,
                // rounded to 5.54.
                UserSteps.below(price, "Netto", EditText.class).setText("4,50");
                UserSteps.below(price, "Brutto", EditText.class).setText("5,54");
                UserSteps.press(price, "Zapisz");
                UserSteps.back(editor, price);
                assertNotNull(UserSteps.find(editor, "Detaliczna"));
                UserSteps.press(editor, "Dalej");
                Activity individual = UserSteps.tap(editor, "Dodaj cenę  ");
                // The individual price is saved first with nothing filled in, then with only a
                // customer; both attempts must be refused before a net price is given.
                UserSteps.press(individual, "Zapisz");
                assertFalse(individual.isFinishing());
                assertNotNull(UserSteps.find(individual, "Formularz zawiera błędy."));
                choose(individual, "Kontrahent *", "Hurtownia Zefir");
                UserSteps.press(individual, "Zapisz");
                assertFalse(individual.isFinishing());
                assertNotNull(UserSteps.find(individual, "Formularz zawiera błędy."));
                UserSteps.below(individual, "Netto", EditText.class).setText("4,20");
                UserSteps.press(individual, "Zapisz");
                UserSteps.back(editor, individual);
                assertNotNull(UserSteps.find(editor, "Hurtownia Zefir"));
                // The units list is opened from the editor halfway through and must load "opak."
                // without starting the error screen.
                Activity units = UserSteps.menu(editor, "Jednostki magazynowania");
                assertTrue(UserSteps.waitUntil(() -> UserSteps.find(units, "opak.") != null));
                noErrorScreen(units);
                units.finish();
                UserSteps.back(editor, units);
            } else
                UserSteps.press(editor, "Dalej");
            UserSteps.press(editor, "Dalej");
            // The last "Dalej" opens the summary screen, whose "Zapisz" writes the product.
            Activity summary = UserSteps.tap(editor, "Dalej");
            assertEquals(ProductWarehouseCardActivity.class, summary.getClass());
            UserSteps.press(summary, "Zapisz");
            UserSteps.back(editor, summary);
            // When the name already exists, saving asks for confirmation. "NIE" must leave the
            // editor open, and the save is repeated and confirmed with "TAK".
            if (saved > 0) {
                ArrayList<View> asked = new ArrayList<>();
                ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(asked, "Istnieje artykuł o nazwie Sezamki 30 g, czy zapisać?", View.FIND_VIEWS_WITH_TEXT);
                assertFalse("no duplicate-name question", asked.isEmpty());
                UserSteps.tapInDialog("NIE");
                assertFalse(editor.isFinishing());
                UserSteps.beforeSameWindow();
                summary = UserSteps.tap(editor, "Dalej");
                UserSteps.press(summary, "Zapisz");
                UserSteps.back(editor, summary);
                UserSteps.tapInDialog("TAK");
            }
            UserSteps.back(list, editor);
            noErrorScreen(editor);
            // Each pass adds exactly one warehouse row for its name: 1 for Chałwa and the first
            // Sezamki, then 2 once the second Sezamki is saved.
            assertEquals(name, saved + 1, count(db, "select count(*) from dbo_ProductWarehouse pw join dbo_Product p on p.ProductId = pw.ProductId where p.Name = '" + name + "'"));
        }
        // Prices are compared within 0.001 rather than for equality, since the stored values are
        // floating point.
        assertTrue(UserSteps.waitUntil(() -> count(db, "select count(*) from dbo_ProductPrice pp join dbo_ProductWarehouse pw on pw.ProductUniqueId = pp.ProductUniqueId"
                + " join dbo_Product p on p.ProductId = pw.ProductId where p.Name = 'Chałwa waniliowa 50 g' and pp.PriceId = 1 and abs(pp.NetPrice - 4.5) < 0.001") == 1));
        assertTrue(UserSteps.waitUntil(() -> count(db, "select count(*) from dbo_IndividualPrice ip join dbo_ProductWarehouse pw on pw.ProductUniqueId = ip.ProductUniqueId"
                + " join dbo_Product p on p.ProductId = pw.ProductId where p.Name = 'Chałwa waniliowa 50 g' and ip.SourceId = 2 and abs(ip.NetPrice - 4.2) < 0.001") == 1));
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        // The message shows the listed names if one of the new products is missing.
        assertTrue(names(rows).toString(), names(rows).containsAll(Arrays.asList("Chałwa waniliowa 50 g", "Sezamki 30 g")));
    }

    /**
     * Opens the combo placed below the label and picks the entry with that text from the dialog it
     * shows.
     */
    private static void choose(Activity activity, String label, String item) {
        UserSteps.below(activity, label, ComboBox.class).performClick();
        UserSteps.tapInDialog(item);
    }

    /** No error screen was started from the screen or the application. */
    private static void noErrorScreen(Activity activity) {
        // Idling the main looper first lets posted work run, so an error screen started late is
        // still seen.
        ShadowLooper.idleMainLooper();
        // Both the screen and the application are checked, as the error screen could be started
        // from either; only the next started intent of each is examined.
        for (Intent next : new Intent[] {shadowOf(activity).getNextStartedActivity(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()})
            if (next != null && ErrorActivity.class.getName().equals(next.getComponent().getClassName()))
                fail("ErrorActivity: " + next.getStringExtra(ErrorNotify.ErrorMessage));
    }

    /** A category, a price type and a unit from the product editor's menu: a blank name is refused, the one added gets DEMO's first
     *  pool id (3000001) and is renamed on its card. */
    @Test
    public void categoryAndPriceTypeAreAddedAndRenamed() throws Exception {
        Activity editor = UserSteps.menu(productList(), "Dodaj");
        IDbConnector db = DataBaseManager.getInstance(editor).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        // Each row holds the menu entry, the first name, the new name, and the column and table
        // used to read the added row's id.
        for (String[] names : new String[][] {{"Kategorie asortymentowe", "Bakalie", "Bakalie i orzechy", "CategoryId from dbo_ProductCategory"},
                {"Ceny", "Promocyjna", "Promocyjna letnia", "PriceId from dbo_Price"}, {"Jednostki magazynowania", "beczka", "beczka 200 l", "UnitId from dbo_Unit"}}) {
            Activity list = UserSteps.menu(editor, names[0]);
            Activity edit = UserSteps.menu(list, "Dodaj");
            // A save with the name still empty must be refused and keep the edit screen open.
            UserSteps.press(edit, "Zapisz");
            assertFalse(names[0], edit.isFinishing());
            UserSteps.views(edit, EditText.class).get(0).setText(names[1]);
            UserSteps.press(edit, "Zapisz");
            UserSteps.back(list, edit);
            // The id stored for the new entry is read back and must equal 3000001.
            assertEquals(names[1], 3000001, count(db, "select " + names[3] + " where Name = '" + names[1] + "'"));
            Activity card = UserSteps.tap(list, names[1]);
            edit = UserSteps.menu(card, "Edytuj");
            UserSteps.views(edit, EditText.class).get(0).setText(names[2]);
            UserSteps.press(edit, "Zapisz");
            UserSteps.back(card, edit);
            assertNotNull(names[2], UserSteps.find(card, names[2]));
            // The card is closed so that the list can show the renamed entry after it reloads.
            card.finish();
            UserSteps.back(list, card);
            assertTrue(UserSteps.waitUntil(() -> UserSteps.find(list, names[2]) != null));
        }
    }

    /** The category tree loaded at once on the start's database thread and by the category filter lists each category once. */
    @Test
    public void categoryTreeLoadedOnTwoThreadsAtOnceListsEachCategoryOnce() throws Exception {
        IDbConnector db = DataBaseManager.getInstance(UserSteps.dashboard()).getDbManager(Configuration.getDatabaseName()).getDbConnector();
        // Adds 1901 categories (ids 100 to 2000) under parent 1, giving the loads a large tree to
        // read while they overlap.
        db.executeNonQuery("INSERT INTO dbo_ProductCategoryTree (CategoryId, Name, ParentCategoryId, WarehouseId)"
                + " WITH RECURSIVE n(i) AS (SELECT 100 UNION ALL SELECT i + 1 FROM n WHERE i < 2000) SELECT i, 'Kategoria ' || i, 1, 1 FROM n");
        CachedDictionaryManager manager = CachedDictionaryManager.getInstance();
        // One load on its own sets the size that every concurrent round must match.
        manager.loadProductCategories(null);
        int categories = manager.getCategoryList().size();
        // In each of 20 rounds, a second thread loads while this thread loads too; an interleaving
        // that duplicated or dropped categories would change the size.
        for (int i = 0; i < 20; i++) {
            Thread other = new Thread(() -> manager.loadProductCategories(null));
            other.start();
            manager.loadProductCategories(null);
            other.join();
            assertEquals(categories, manager.getCategoryList().size());
        }
    }

    /** Woda's related products ("Powiązane" in an order line's quantity dialog) and its bundle's part ("Komplety" when the lines are done, then on to the header). */
    @Test
    public void orderLineShowsTheRelatedProductsAndTheBundleParts() throws Exception {
        Activity wizard = DocumentSteps.newOrderLines(UserSteps.dashboard());
        DocumentSteps.search(wizard, "Woda");
        UserSteps.press(wizard, "Woda mineralna niegazowana 1,5 l");
        // "Powiązane" in the line's quantity dialog starts the related products list.
        DocumentSteps.tapInDialog("Powiązane");
        Activity related = UserSteps.open(UserSteps.nextStarted(wizard));
        assertEquals(AssignmentListActivity.class, related.getClass());
        ListView rows = UserSteps.views(related, ListView.class).get(0);
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() > 0));
        // The related products must appear exactly in this order.
        assertEquals(Arrays.asList("Sok pomarańczowy 100% 1 l", "Cukierki owocowe luzem"), names(rows));

        // Six of the product are entered, and its bundle part below must show the same quantity.
        DocumentSteps.quantity(wizard, "Woda", "Woda mineralna niegazowana 1,5 l", "6");
        UserSteps.find(wizard, "Dalej").performClick();
        Activity bundles = UserSteps.open(UserSteps.nextStarted(wizard));
        assertEquals(AssignmentDetailsListActivity.class, bundles.getClass());
        ListView parts = UserSteps.views(bundles, ListView.class).get(0);
        assertEquals(1, parts.getCount());
        // The one bundle part's text must start with its name, unit and the quantity 6 from the
        // line.
        assertTrue(parts.getItemAtPosition(0).toString(), parts.getItemAtPosition(0).toString().startsWith("Czekolada mleczna 100 g [szt.]: 6"));
        bundles.finish();
        UserSteps.back(wizard, bundles);
        // Closing the bundle list must move the order past its lines screen.
        assertTrue("the order leaves its lines once the bundle list is closed", UserSteps.waitUntil(() -> !DocumentSteps.lines(wizard).isShown()));
    }

    /**
     * Collects each row's full name; every adapter item is cast to Product.
     */
    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++)
            names.add(((Product) rows.getItemAtPosition(i)).getFullNameKt());
        return names;
    }

    /** Long-presses the list row showing the text and picks the item of the menu it opens; gives the screen opened. */
    private static Activity rowMenu(Activity activity, String row, String item) {
        View view = UserSteps.find(activity, row);
        assertNotNull("no row \"" + row + "\"", view);
        // The view found may be a text inside the row, so the search walks up through parents
        // until one handles the long press.
        while (!view.performLongClick())
            view = (View) view.getParent();
        UserSteps.tapInDialog(item);
        return UserSteps.open(UserSteps.nextStarted(activity));
    }
}

package pl.zallatia.android.wapromobile.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.WaproMobileApplication;
import pl.zallatia.android.wapromobile.activity.WindowType;
import pl.zallatia.android.wapromobile.activity.product.category.ProductCategoryListActivity;

/** Products as a user meets them: the card, the product, a barcode and a location edited from it, and the category list of the product editor. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    private static Activity productList() throws Exception {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Produkty");
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() > 1));
        return list;
    }

    @Test
    public void productIsEditedFromTheCardAndAnEmptyNameIsRefused() throws Exception {
        Activity card = UserSteps.tap(productList(), "Sok pomarańczowy 100% 1 l");
        Activity edit = UserSteps.menu(card, "Edytuj");
        assertEquals(AddProductActivity.class, edit.getClass());
        List<EditText> boxes = UserSteps.views(edit, EditText.class);
        boxes.get(0).setText("");
        boxes.get(1).setText("NAP-012");
        UserSteps.tap(edit, "Zapisz");
        assertFalse(edit.isFinishing());
        assertTrue(UserSteps.views(edit, TextView.class).stream().anyMatch(t -> "Nazwa artykułu: Pole jest wymagane.".contentEquals(t.getText())));
        boxes.get(0).setText("Sok pomarańczowy");
        UserSteps.tap(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "Indeks katalogowy: NAP-012"));
    }

    @Test
    public void barcodeAndLocationAreEditedFromTheCard() throws Exception {
        Activity card = UserSteps.tap(productList(), "Woda mineralna niegazowana 1,5 l");
        UserSteps.tap(card, "Kody kreskowe");
        Activity edit = rowMenu(card, "5900000000017", "Edytuj kod kreskowy");
        assertEquals(BarcodeEditActivity.class, edit.getClass());
        EditText code = UserSteps.views(edit, EditText.class).get(0);
        code.setText("");
        UserSteps.tap(edit, "Zapisz");
        assertFalse(edit.isFinishing());
        assertNotNull(UserSteps.find(edit, "Formularz zawiera błędy."));
        code.setText("5900000000116");
        UserSteps.tap(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "5900000000116"));
        assertNotNull(UserSteps.find(card, "5900000000062"));

        UserSteps.tap(card, "Lokalizacje");
        edit = rowMenu(card, "/Regał A/A-01", "Edytuj przypisanie lokalizacji");
        assertEquals(LocationEditActivity.class, edit.getClass());
        UserSteps.tap(edit, "A-01");
        UserSteps.tapInDialog("A-02");
        UserSteps.tap(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "/Regał A/A-02"));
    }

    @Test
    public void categoryListOpensFromTheProductEditor() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        ((WaproMobileApplication) dashboard.getApplication()).startActivity(WindowType.Product);
        Activity editor = UserSteps.open(UserSteps.nextStarted(dashboard));
        Activity categories = UserSteps.menu(editor, "Kategorie asortymentowe");
        assertEquals(ProductCategoryListActivity.class, categories.getClass());
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(categories, "Napoje") != null && UserSteps.find(categories, "Słodycze") != null));
    }

    /** Long-presses the list row showing the text and picks the item of the menu it opens; gives the screen opened. */
    private static Activity rowMenu(Activity activity, String row, String item) {
        View view = UserSteps.find(activity, row);
        assertNotNull("no row \"" + row + "\"", view);
        while (!view.performLongClick())
            view = (View) view.getParent();
        UserSteps.tapInDialog(item);
        return UserSteps.open(UserSteps.nextStarted(activity));
    }
}

/*
 * Drives the customer screens under Robolectric through UserSteps: each UI test starts at the
 * dashboard, walks list, card and edit activities by tapping labels, then checks what the views
 * show. Some tests skip the screens and call entity and repository classes directly. Others first
 * add rows to the dbo_ tables with SQL and then open the new-customer or edit wizard. The helpers
 * type, choose and touch find a widget by the label or text the user sees. save and the add test
 * leave through UserSteps.back calls in the reverse of the order the activities were opened:
 * summary to wizard, then wizard to card or list.
 */
package pl.zallatia.android.wapromobile.activity.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ZallaTia.Common.Entity.EntityState;
import ZallaTia.Controls.ComboBox.ComboBox;
import ZallaTia.Data.SqlClient.DataBaseManager;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.zallatia.android.opt.domain.model.Customer;
import pl.zallatia.android.wapromobile.Configuration;
import pl.zallatia.android.wapromobile.UserSteps;
import pl.zallatia.android.wapromobile.entity.customer.CustomerBankAccount;
import pl.zallatia.android.wapromobile.repository.customer.CustomerBankAccountRepository;
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository;
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository;
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType;
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper;

/** Customers as a user meets them: the list sorted and searched, a card, a new customer through the wizard, a delivery address
 *  (its country code left empty), a contact and a bank account on the card (each refused while a required box is empty or the
 *  e-mail is bad), a VAT group kept through an edit. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

    /**
     * Waits until the first ListView holds more than one row, so callers never read an empty
     * adapter whose rows have not yet arrived.
     */
    private static Activity customerList() throws Exception {
        Activity list = UserSteps.tap(UserSteps.dashboard(), "Kontrahenci");
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() > 1));
        return list;
    }

    @Test
    public void listShowsTheDemoCustomersSortedAndNarrowedByQuickSearch() throws Exception {
        // The demo data holds exactly three customers, and in the starting order Hurtownia Zefir
        // comes first.
        Activity list = customerList();
        ListView rows = UserSteps.views(list, ListView.class).get(0);
        assertEquals(3, rows.getCount());
        assertEquals("Hurtownia Zefir", name(rows, 0));
        UserSteps.menu(list, "Sortuj");
        ArrayList<View> descending = new ArrayList<>();
        // The descending option lives in the sort dialog's own window, not the activity, so it is
        // found by its text in the latest dialog's decor view, and the first match is clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(descending, "Malejąco", View.FIND_VIEWS_WITH_TEXT);
        descending.get(0).performClick();
        UserSteps.tapInDialog("Zapisz");
        // The list reorders only after the dialog is saved, so the new first row is polled for
        // instead of read at once.
        assertTrue(UserSteps.waitUntil(() -> "Sklep Pod Lipą".equals(name(rows, 0))));
        UserSteps.menu(list, "Szukaj");
        // Only boxes that are shown get the search text; hidden edit boxes in the layout are left
        // alone.
        for (EditText box : UserSteps.views(list, EditText.class))
            if (box.isShown())
                box.setText("Kraków");
        assertTrue(UserSteps.waitUntil(() -> rows.getCount() == 1 && "Hurtownia Zefir".equals(name(rows, 0))));
    }

    /** The lock "over the limit or past due" (5, as the edit wizard stores it) keeps the credit limit and the days of delay. */
    @Test
    public void lockOverLimitOrOverdueKeepsTheLimitAndTheDelay() {
        // The fully qualified entity class is used because the imported Customer is the domain
        // model that name() reads from list rows.
        pl.zallatia.android.wapromobile.entity.customer.Customer customer = new pl.zallatia.android.wapromobile.entity.customer.Customer();
        customer.setTradeCredit(new BigDecimal(1000));
        customer.setDaysDelay(14);
        // The lock is set last, so the assertions check that setting it does not clear the limit
        // and delay already stored.
        customer.setSaleLock(5);
        assertEquals(new BigDecimal(1000), customer.getTradeCredit());
        assertEquals(Integer.valueOf(14), customer.getDaysDelay());
    }

    /** Without the right to delete customers (revoked here) a delete is refused with the reason, not allowed (0). */
    @Test
    public void deleteIsRefusedWithoutTheRight() throws Exception {
        // The dashboard is opened first so the configured database exists before the right is
        // changed straight through its connector.
        Activity dashboard = UserSteps.dashboard();
        DataBaseManager.getInstance(dashboard).getDbManager(Configuration.getDatabaseName()).getDbConnector()
                .executeNonQuery("UPDATE dbo_AccessDefinition SET Allow = 0 WHERE AppRightId = 3 AND Range = 3");
        // canDelete returns a code and writes its message into the buffer it is given; customer 2
        // gets code 1 and the no-rights message.
        StringBuffer reason = new StringBuffer();
        assertEquals(1, pl.zallatia.android.wapromobile.entity.customer.Customer.find(2).canDelete(reason));
        assertEquals("Nie masz przyznanych uprawnień do wykonania tej operacji", reason.toString());
    }

    /**
     * Casts the row item to the domain Customer model, so it only works on lists whose adapter
     * holds those models.
     */
    private static String name(ListView rows, int at) {
        return ((Customer) rows.getItemAtPosition(at)).getName();
    }

    @Test
    public void cardOpensAndANewCustomerIsAdded() throws Exception {
        Activity list = customerList();
        Activity card = UserSteps.tap(list, "Sklep Pod Lipą");
        // The card must be CustomerCardActivity and show the customer's address line, town then
        // street.
        assertEquals(CustomerCardActivity.class, card.getClass());
        assertNotNull(UserSteps.find(card, "Warszawa, Lipowa 5"));

        // The new customer is started from the list's menu, not from the card opened just before.
        Activity edit = UserSteps.menu(list, "Dodaj");
        assertEquals(CustomerEditActivity.class, edit.getClass());
        // With both names empty the wizard refuses the step; touching the error banner opens the
        // list where the Nazwa message must appear.
        UserSteps.press(edit, "Dalej");
        touch(edit, "Formularz zawiera błędy.");
        assertNotNull(UserSteps.find(edit, "Nazwa: Pole Nazwa jest wymagane."));
        type(edit, "Nazwa *", "Nowy Klient");
        type(edit, "Pełna nazwa *", "Nowy Klient Sp. z o.o.");
        UserSteps.press(edit, "Dalej");
        // The next step needs a voivodeship, picked from the combo's dialog before Dalej is
        // accepted.
        choose(edit, "Województwo *", "mazowieckie");
        UserSteps.press(edit, "Dalej");
        // The third Dalej starts a separate summary activity, so tap is used because it returns
        // the started activity, where press does not.
        Activity summary = UserSteps.tap(edit, "Dalej");
        UserSteps.press(summary, "Zapisz");
        // After the summary closes, the wizard shows a dialog that is answered TAK before the
        // wizard returns to the list.
        UserSteps.back(edit, summary);
        UserSteps.tapInDialog("TAK");
        UserSteps.back(list, edit);
        // The list reloads after the save, so the new name is waited for, not looked up once.
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(list, "Nowy Klient") != null));
    }

    @Test
    public void deliveryAddressIsAddedAndEditedFromTheCard() throws Exception {
        Activity card = UserSteps.tap(customerList(), "Hurtownia Zefir");
        UserSteps.press(card, "Adresy dostaw");
        Activity edit = UserSteps.menu(card, "Dodaj adres dostawy");
        assertEquals(DeliveryAddressEditActivity.class, edit.getClass());
        type(edit, "Ulica *", "Rynek");
        type(edit, "Miejscowość *", "Gniezno");
        type(edit, "Telefon", "612223344");
        // The first save has no Nazwa and is refused; the error text is only readable after the
        // drawer is opened by touch.
        UserSteps.press(edit, "Zapisz");
        touch(edit, "Formularz zawiera błędy.");
        assertNotNull(UserSteps.find(edit, "Nazwa: Pole jest wymagane."));
        type(edit, "Nazwa *", "Oddział Gniezno");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        // Both the address already on the card and the new one's phone line must be listed after
        // the save.
        assertNotNull(UserSteps.find(card, "PL, Kraków, Magazynowa 1"));
        assertNotNull(UserSteps.find(card, "tel.: 612223344"));

        // The new address shows as "PL, Gniezno, Rynek" though no country code was typed.
        Activity address = UserSteps.tap(card, "PL, Gniezno, Rynek");
        assertEquals(DeliveryAddressCardActivity.class, address.getClass());
        edit = UserSteps.menu(address, "Edytuj");
        type(edit, "Ulica *", "Rynek 2");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(address, edit);
        assertNotNull(UserSteps.find(address, "Rynek 2"));
        // The address card is finished by the test itself, and back then returns to the customer
        // card, which must show the edited street.
        address.finish();
        UserSteps.back(card, address);
        assertNotNull(UserSteps.find(card, "PL, Gniezno, Rynek 2"));
    }

    @Test
    public void contactAndBankAccountAreAddedAndEditedFromTheCard() throws Exception {
        Activity card = UserSteps.tap(customerList(), "Hurtownia Zefir");
        UserSteps.press(card, "Osoby");
        Activity edit = UserSteps.menu(card, "Dodaj osobę kontaktową");
        type(edit, "Imię *", "Ewa");
        type(edit, "E-mail", "ewa.lis(at)zefir");
        // The e-mail written with "(at)" has no @, so this save is refused with two errors at
        // once: the missing surname and the bad address.
        UserSteps.press(edit, "Zapisz");
        touch(edit, "Formularz zawiera błędy.");
        assertNotNull(UserSteps.find(edit, "Nazwisko: Pole Nazwisko jest wymagane."));
        assertNotNull(UserSteps.find(edit, "E-mail: Nieprawidłowy adres e-mail."));
        type(edit, "Nazwisko *", "Lis");
        type(edit, "E-mail", "ewa.lis@zefir.pl");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        // Contacts are listed surname first, so the new person is tapped as "Lis Ewa".
        Activity contact = UserSteps.tap(card, "Lis Ewa");
        edit = UserSteps.menu(contact, "Edytuj");
        assertEquals(CustomerContactEditActivity.class, edit.getClass());
        type(edit, "Nazwisko *", "Lisowska");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(contact, edit);
        // Same pattern as the address: finish the contact card, go back to the customer card, and
        // expect the renamed surname in its list.
        contact.finish();
        UserSteps.back(card, contact);
        assertNotNull(UserSteps.find(card, "Lisowska Ewa"));

        UserSteps.press(card, "Rachunki");
        edit = UserSteps.menu(card, "Dodaj rachunek bankowy");
        type(edit, "Nazwa banku *", "Bank Nowy");
        UserSteps.press(edit, "Zapisz");
        touch(edit, "Formularz zawiera błędy.");
        // The bank name alone is not enough; the account number is required.
        assertNotNull(UserSteps.find(edit, "Numer rachunku: Pole Numer rachunku jest wymagane."));
        // The number is typed with its spaces, as a user would enter it.
        type(edit, "Numer rachunku *", "11 2222 3333 4444 5555 6666 7777");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        Activity account = UserSteps.tap(card, "Bank Nowy");
        edit = UserSteps.menu(account, "Edytuj");
        assertEquals(CustomerBankAccountEditActivity.class, edit.getClass());
        type(edit, "Nazwa banku *", "Bank Nowszy");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(account, edit);
        account.finish();
        UserSteps.back(card, account);
        assertNotNull(UserSteps.find(card, "Bank Nowszy"));
    }

    /** Sklep Pod Lipą put in the VAT group of Hurtownia Zefir (made a VAT group in its edit) stays in it after its own edit. */
    @Test
    public void vatGroupIsKeptWhenTheCustomerIsEdited() throws Exception {
        Activity list = customerList();
        Activity card = UserSteps.tap(list, "Hurtownia Zefir");
        Activity edit = UserSteps.menu(card, "Edytuj kontrahenta");
        // Clicking "Grupa VAT" in Hurtownia Zefir's own edit makes it a VAT group, so it can later
        // be picked for another customer.
        UserSteps.find(edit, "Grupa VAT").performClick();
        save(card, edit);
        card.finish();
        UserSteps.back(list, card);
        UserSteps.beforeSameWindow();
        card = UserSteps.tap(list, "Sklep Pod Lipą");
        // "Dodaj grupę VAT" is first the card's tab, pressed to show it, and then the menu item
        // that opens the group edit.
        UserSteps.press(card, "Dodaj grupę VAT");
        edit = UserSteps.menu(card, "Dodaj grupę VAT");
        // The group is picked by the owning customer's name in the combo's dialog.
        choose(edit, "Grupa VAT *", "Hurtownia Zefir");
        UserSteps.press(edit, "Zapisz");
        UserSteps.back(card, edit);
        assertNotNull(UserSteps.find(card, "Hurtownia Zefir"));
        // Back on the Informacje tab the customer is edited and saved with no change; the group
        // tab must still list Hurtownia Zefir.
        UserSteps.press(card, "Informacje");
        save(card, UserSteps.menu(card, "Edytuj kontrahenta"));
        UserSteps.press(card, "Dodaj grupę VAT");
        assertNotNull(UserSteps.find(card, "Hurtownia Zefir"));
    }

    /** A new bank account (no id yet) is stored under the id it is given, so it is found again by that id. */
    @Test
    public void newBankAccountIsFoundByTheIdItIsGiven() throws Exception {
        // Opening the dashboard sets up the application and its database before the repositories
        // are used.
        UserSteps.dashboard();
        // The account has no id, and state New makes modify store it as a new row; the id it
        // receives is then read from the same object.
        CustomerBankAccount account = new CustomerBankAccount(null, 2, "Bank Nowy", null, "11 2222 3333 4444 5555 6666 7777", false, null);
        account.setState(EntityState.New);
        new CustomerBankAccountRepository(null).modify(account);
        assertEquals("Bank Nowy", CustomerBankAccount.find(account.getAccountId()).getBankName());
    }

    /** The VAT group set in the customer's edit takes its id from the user's id pool, as one added on the card does. */
    @Test
    public void vatGroupSetInTheEditTakesItsIdFromTheUsersPool() throws Exception {
        UserSteps.dashboard();
        // The pool's next id is read before the save, so the first group entry read back for
        // customer 3 must carry exactly that id.
        int next = new UserPoolRepository(null).getNextId(UserPoolType.CustomerVatGroup);
        new CustomerVatGroupRepository(null).saveForCustomer(3, 2);
        assertEquals(Integer.valueOf(next), new CustomerVatGroupRepository(null).getCustomerVatGroupList(3).get(0).getCustomerGroupAssignmentId());
    }

    /** A date field whose default is day 81952 (the day after 13 May 2025, day 81951) shows 14 May 2025 to a new customer. */
    @Test
    public void dateFieldDefaultIsShownOnItsDay() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        // The access row and the attribute are inserted before the new-customer screen opens, so
        // the date field is there when the screen is built.
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_AccessDefinition (AppRightId, RightLevel, Range, Allow) VALUES (101, 0, 2, 1)");
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_Attribute (AppCardId, AttributeId, AttributeTypeId, Name, ValueDefault, Required, Sequence, IsEditable) VALUES (2, 1, 4, 'Data umowy', '81952', 0, 1, 1)");
        Activity edit = UserSteps.menu(UserSteps.tap(dashboard, "Kontrahenci"), "Dodaj");
        assertNotNull(UserSteps.find(edit, "2025-05-14"));
    }

    /** An edit of Hurtownia Zefir, whose date field (default day 81952) holds 2024-01-31, shows and keeps 2024-01-31. */
    @Test
    public void storedDateIsKeptOverTheDefaultInAnEdit() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_AccessDefinition (AppRightId, RightLevel, Range, Allow) VALUES (101, 0, 2, 1)");
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_Attribute (AppCardId, AttributeId, AttributeTypeId, Name, ValueDefault, Required, Sequence, IsEditable) VALUES (2, 1, 4, 'Data umowy', '81952', 0, 1, 1)");
        // The stored value belongs to source 2, the customer whose edit is opened below.
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_AttributeValue (AppCardId, SourceId, AttributeId, Value) VALUES (2, 2, 1, '2024-01-31')");
        Activity card = UserSteps.tap(UserSteps.tap(dashboard, "Kontrahenci"), "Hurtownia Zefir");
        Activity edit = UserSteps.menu(card, "Edytuj kontrahenta");
        assertNotNull(UserSteps.find(edit, "2024-01-31"));
        save(card, edit);
        // Read back from the table after the save, the value is still the stored date and not the
        // default.
        assertEquals("2024-01-31", DatabaseQueryHelper.ExecuteScalar("SELECT Value FROM dbo_AttributeValue WHERE AppCardId = 2 AND SourceId = 2 AND AttributeId = 1"));
    }

    /** A text field masked "AA" (no length in it) still lets the next field be shown. */
    @Test
    public void textFieldMaskWithoutDigitsKeepsTheFieldsAfterIt() throws Exception {
        Activity dashboard = UserSteps.dashboard();
        // Two fields are defined: "Kod" with mask "AA" in sequence 1 and "Opis" with no mask in
        // sequence 2; the test looks for the later one.
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_AccessDefinition (AppRightId, RightLevel, Range, Allow) VALUES (101, 0, 2, 1), (102, 0, 2, 1)");
        DatabaseQueryHelper.ExecuteUpdate("INSERT INTO dbo_Attribute (AppCardId, AttributeId, AttributeTypeId, Name, Required, Sequence, IsEditable, Mask) VALUES (2, 1, 1, 'Kod', 0, 1, 1, 'AA'), (2, 2, 1, 'Opis', 0, 2, 1, NULL)");
        Activity edit = UserSteps.menu(UserSteps.tap(dashboard, "Kontrahenci"), "Dodaj");
        assertNotNull(UserSteps.find(edit, "Opis"));
    }

    /** The customer's edit wizard taken to its summary and saved there. */
    private static void save(Activity card, Activity edit) throws Exception {
        // Two steps are passed with press; the third Dalej opens the summary activity, which is
        // saved there; back then goes summary to edit, then edit to card.
        UserSteps.press(edit, "Dalej");
        UserSteps.press(edit, "Dalej");
        Activity summary = UserSteps.tap(edit, "Dalej");
        UserSteps.press(summary, "Zapisz");
        UserSteps.back(edit, summary);
        UserSteps.back(card, edit);
    }

    private static void type(Activity activity, String label, String text) {
        // Fills the EditText found below the label, so the label must be the text the screen
        // shows, with its " *" where the field is required.
        UserSteps.below(activity, label, EditText.class).setText(text);
    }

    private static void choose(Activity activity, String label, String item) {
        // Opens the ComboBox below the label; the item is then tapped in the dialog that lists the
        // choices.
        UserSteps.below(activity, label, ComboBox.class).performClick();
        UserSteps.tapInDialog(item);
    }

    /** A finger tap on the text (for views that follow touches, like the wizard's error drawer). */
    private static void touch(Activity activity, String text) {
        View view = UserSteps.find(activity, text);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates; for example a view at (100, 200) sized 80
        // by 40 is touched at (140, 220).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // A down and an up 50 ms later go through the decor view as a real gesture would, reaching
        // touch listeners that performClick would bypass.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work posted to the main looper, so the drawer is open before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

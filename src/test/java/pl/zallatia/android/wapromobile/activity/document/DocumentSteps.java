package pl.zallatia.android.wapromobile.activity.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Controls.ComboBox.ComboBox;
import pl.zallatia.android.opt.domain.model.DocumentDetailModel;
import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent;
import pl.zallatia.android.wapromobile.UserSteps;

/** User steps of the document jobs: dialogs, pickers opened for a result, and the way to a new order's lines. */
public final class DocumentSteps {

    private DocumentSteps() {
    }

    /** Dashboard, "Zamówienia", "Dodaj", customer order for Hurtownia Zefir from Magazyn główny: the wizard on its lines step. */
    public static Activity newOrderLines(Activity dashboard) {
        return newOrderLines(dashboard, "Zamówienia od odbiorcy");
    }

    /** As above for the type of the "Dodaj" list ("Oferty" for an offer). */
    public static Activity newOrderLines(Activity dashboard, String type) {
        return newOrderLines(dashboard, type, "Hurtownia Zefir", "Magazyn główny");
    }

    /** As above for the given customer and warehouse. */
    public static Activity newOrderLines(Activity dashboard, String type, String customer, String warehouse) {
        Activity list = UserSteps.tap(dashboard, "Zamówienia");
        Activity wizard = UserSteps.tap(UserSteps.menu(list, "Dodaj"), type);
        assertEquals(DocumentEditActivity.class, wizard.getClass());
        combo(wizard, "Kontrahent").performClick();
        choose(wizard, customer);
        combo(wizard, "Magazyny").performClick();
        tapInDialog(warehouse);
        UserSteps.find(wizard, "Dalej").performClick();
        ShadowLooper.idleMainLooper();
        return wizard;
    }

    public static ComboBox combo(Activity activity, String label) {
        for (ComboBox combo : UserSteps.views(activity, ComboBox.class))
            if (label.equals(combo.getLabelText()))
                return combo;
        throw new AssertionError("no combo box " + label);
    }

    /** The caller has just opened a screen for a result: the user taps the text there and the result goes back. */
    public static Activity choose(Activity caller, String text) {
        Intent intent = UserSteps.nextStarted(caller);
        assertNotNull("no screen opened", intent);
        Activity screen = UserSteps.open(intent);
        waitFor(screen, text);
        UserSteps.tap(screen, text);
        back(caller, intent, screen);
        return screen;
    }

    /** Lists load on a thread of their own: lets the main looper and real time run until the text shows. */
    public static View waitFor(Activity activity, String text) {
        for (int i = 0; i < 100 && UserSteps.find(activity, text) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        View view = UserSteps.find(activity, text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName(), view);
        return view;
    }

    /** Hands the screen's result to the caller that opened it with the intent. */
    public static void back(Activity caller, Intent intent, Activity screen) {
        shadowOf(caller).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    public static DocumentDetailListComponent lines(Activity wizard) {
        return UserSteps.views(wizard, DocumentDetailListComponent.class).get(0);
    }

    /** The lines editor's search box as a user finds it: shown and with a width. */
    public static EditText searchField(Activity wizard) {
        for (View view : all(lines(wizard), new ArrayList<>()))
            if (view instanceof EditText && view.isShown() && view.getWidth() > 0)
                return (EditText) view;
        throw new AssertionError("no search field shown with a width in the lines editor");
    }

    /** Types into the lines editor's search box and waits for the delayed search. */
    public static void search(Activity wizard, String text) {
        searchField(wizard).setText(text);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** Names of the rows the lines editor shows. */
    public static List<String> rows(Activity wizard) {
        DocumentDetailListComponent lines = lines(wizard);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lines.getAdapter().getCount(); i++)
            names.add(((DocumentDetailModel) lines.getAdapter().getItem(i)).getProduct().getFullNameKt());
        return names;
    }

    /** Finds the product in the lines editor, taps its row, types the quantity and confirms. */
    public static void quantity(Activity wizard, String searched, String product, String quantity) {
        search(wizard, searched);
        UserSteps.tap(wizard, product);
        typeInDialog(quantity);
        tapInDialog("OK");
    }

    /** Holds a finger on the list row showing the text. */
    public static void longTap(Activity activity, String text) {
        View view = UserSteps.find(activity, text);
        assertNotNull("no \"" + text + "\"", view);
        while (!view.isLongClickable() && !(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        if (view.isLongClickable())
            view.performLongClick();
        else {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int at = list.getPositionForView(view);
            list.getOnItemLongClickListener().onItemLongClick(list, view, at, list.getItemIdAtPosition(at));
        }
        ShadowLooper.idleMainLooper();
    }

    public static void tapInDialog(String text) {
        UserSteps.click(inDialog(TextView.class, text));
        ShadowLooper.idleMainLooper();
    }

    public static void typeInDialog(String text) {
        ((EditText) inDialog(EditText.class, null)).setText(text);
    }

    /** The shown view of the type in an open dialog, with the text when one is given. */
    public static View inDialog(Class<? extends View> type, String text) {
        ShadowLooper.idleMainLooper();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                for (View view : all(dialog.getWindow().getDecorView(), new ArrayList<>()))
                    if (type.isInstance(view) && view.isShown() && (text == null || text.contentEquals(((TextView) view).getText())))
                        return view;
        throw new AssertionError("no " + (text == null ? type.getSimpleName() : "\"" + text + "\"") + " in a dialog");
    }

    private static List<View> all(View view, List<View> found) {
        found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}

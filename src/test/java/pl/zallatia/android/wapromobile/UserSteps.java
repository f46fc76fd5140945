package pl.zallatia.android.wapromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import ZallaTia.Data.IDataReader;
import ZallaTia.Data.SqlClient.IDbConnector;
import ZallaTia.Replication.DBExecutor;
import pl.zallatia.android.wapromobile.activity.common.LicenceActivity;
import pl.zallatia.android.wapromobile.activity.common.LoginActivity;
import pl.zallatia.android.wapromobile.activity.common.SplashScreenActivity;

/** What a user does, for the job tests: start the app at its launcher, sign in, tap texts, follow to the screen opened. */
public final class UserSteps {

    private UserSteps() {
    }

    /** The launcher leads to the login; a new install (each test has its own data folder, so a fresh copy of the demo
     *  database) shows the licence first, which the user ticks and accepts. */
    public static Activity login() {
        try { // the splash registers this test's database: what an earlier test's threads still do and queued ends first, against its own
            for (int i = 0; i < 200 && appThreadBusy(); i++)
                Thread.sleep(100);
            DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Activity login = open(nextStarted(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
        assertEquals(LoginActivity.class, login.getClass());
        Intent licence = nextStarted(login);
        Activity accept = open(licence);
        assertEquals(LicenceActivity.class, accept.getClass());
        for (CompoundButton box : views(accept, CompoundButton.class))
            box.setChecked(true);
        press(accept, accept.getString(R.string.AcceptBtnText));
        shadowOf(login).receiveResult(licence, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
        return login;
    }

    /** Another thread runs (not waits or sleeps in) the app's code. */
    private static boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (thread.getKey() != Thread.currentThread() && (thread.getKey().getState() == Thread.State.RUNNABLE || thread.getKey().getState() == Thread.State.BLOCKED))
                for (StackTraceElement frame : thread.getValue())
                    if (frame.getClassName().startsWith("pl.zallatia.") || frame.getClassName().startsWith("ZallaTia."))
                        return true;
        return false;
    }

    /** Types the login and password and taps "Zaloguj"; gives the screen opened, or null. */
    public static Activity signIn(Activity login, String user, String password) {
        List<EditText> boxes = views(login, EditText.class);
        boxes.get(0).setText(user);
        boxes.get(1).setText(password);
        return tap(login, "Zaloguj");
    }

    /** The main menu, as DEMO sees it after signing in and opening the day (its work tiles stay off until then). */
    public static Activity dashboard() {
        Activity dashboard = signIn(login(), "DEMO", "");
        assertNotNull("the login opens no screen", dashboard);
        openDay(dashboard);
        return dashboard;
    }

    /** "Raport dnia" -> "Rozpocznij dzień": the day is open and the dashboard's work tiles are on. */
    public static void openDay(Activity dashboard) {
        try {
            Activity day = tap(dashboard, "Raport dnia");
            assertTrue(waitUntil(() -> find(day, "Rozpocznij dzień") != null));
            press(day, "Rozpocznij dzień");
            back(dashboard, day);
            beforeSameWindow();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app starts the same window again only 400 ms after the last start, by its clock (the host's or the test's). */
    public static void beforeSameWindow() throws InterruptedException {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Thread.sleep(400);
    }

    /** Taps the view that shows the text (or the nearest parent that takes clicks, or its list row); gives the screen opened, or null. */
    public static Activity tap(Activity activity, String text) {
        press(activity, text);
        Intent next = nextStarted(activity);
        return next == null ? null : open(next);
    }

    /** Taps as tap does where the caller knows no new screen opens (a tab, a button that works in place or closes its screen), so waits for none. */
    public static void press(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName(), view);
        click(view);
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view, or the nearest parent that takes clicks, or its list row. */
    public static void click(View view) {
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView) && view.getParent() instanceof View)
            view = (View) view.getParent();
        assertTrue("\"" + view.getContentDescription() + "\" is off", view.isEnabled());
        if (!view.hasOnClickListeners() && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int at = list.getPositionForView(view);
            list.performItemClick(view, at, list.getItemIdAtPosition(at));
        } else
            view.performClick();
    }

    /** Opens the screen's options menu and picks the item with the title; gives the screen opened, or null. */
    public static Activity menu(Activity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        menu.setCallback(new MenuBuilder.Callback() {
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return activity.onOptionsItemSelected(item);
            }

            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                picked = menu.getItem(i);
        assertNotNull("no menu item \"" + title + "\" on " + activity.getClass().getSimpleName(), picked);
        assertTrue("menu item \"" + title + "\" is off", picked.isEnabled() && picked.isVisible());
        menu.performItemAction(picked, 0);
        Intent next = nextStarted(activity);
        return next == null ? null : open(next);
    }

    /** The first shown view whose text is the given one; a view that draws its text itself (a dashboard tile) by its description. */
    public static View find(Activity activity, String text) {
        for (View view : views(activity, View.class)) {
            CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (view.isShown() && shown != null && text.contentEquals(shown))
                return view;
        }
        return null;
    }

    /** The first control of the type below the label. */
    public static <T extends View> T below(Activity activity, String label, Class<T> type) {
        boolean after = false;
        for (View view : views(activity, View.class))
            if (view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText()))
                after = true;
            else if (after && type.isInstance(view))
                return type.cast(view);
        throw new AssertionError("no \"" + label + "\" on " + activity.getClass().getSimpleName());
    }

    public static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, found);
        return found;
    }

    /** Builds and shows the activity an intent names, with that intent. */
    @SuppressWarnings("unchecked")
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screens open windows from threads of their own too, so real time passes while the main looper runs. */
    public static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null)
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                return next;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Runs the main looper while real time passes (saves go through a background executor) until the condition holds, at most 60 s. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        return condition.call();
    }

    /** A screen that finished goes back to the one that started it: that one gets its result and comes to the front again,
     *  once the saves it queued (on the database write thread) are written. */
    public static void back(Activity caller, Activity done) throws Exception {
        assertTrue("the screen stays open", waitUntil(done::isFinishing));
        DBExecutor.getDatabaseWriteExecutor().submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(caller);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button (or the list row) showing the text in the dialog shown last. */
    public static void tapInDialog(String text) {
        ShadowLooper.idleMainLooper();
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                while (!view.hasOnClickListeners() && view.getParent() instanceof View)
                    view = (View) view.getParent();
                view.performClick();
                return;
            }
        throw new AssertionError("no \"" + text + "\" in the dialog");
    }

    /** The first column of the query's first row, as a number (a count), read through the given connection. */
    public static int count(IDbConnector db, String query) throws Exception {
        IDataReader reader = db.executeReader(query);
        try {
            reader.nextResult();
            return ((Number) reader.getValue(0)).intValue();
        } finally {
            reader.close();
        }
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }
}

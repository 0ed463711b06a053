/*
 * Drives the setup screen under Robolectric and checks four things: its texts and background per
 * locale and night mode, the intents its two links start, how the save button validates and stores
 * a token, and that opening the screen refreshes placed free widgets. TestHub answers every widget
 * request, and setUp resets it to the free answer before each test. Children of the setup column
 * are reached by index through Launcher.column, so any reordering of that column breaks these
 * tests.
 */
package fr.zenlerex.widget.prestigium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class MainActivityTest {
    MainActivity screen;
    ViewGroup col;

    /**
     * Joining leftover worker threads first keeps a request from an earlier test from landing in
     * TestHub.requests after answer() has cleared the list.
     */
    @Before public void setUp() throws Exception {
        Launcher.settle();
        TestHub.answer(200, WidgetTest.FREE);
    }

    /**
     * Opening the screen can start widget refresh threads, as the foreground test shows, so open()
     * waits for them before any assertion reads requests or views.
     */
    void open() throws Exception {
        screen = Robolectric.setupActivity(MainActivity.class);
        col = Launcher.column(screen);
        Launcher.settle();
    }

    String text(int child) {
        return WidgetTest.text(col.getChildAt(child));
    }

    /**
     * The colour sits on the column's parent and is read as a ColorDrawable; any other drawable
     * type there makes this cast throw.
     */
    int background() {
        return ((ColorDrawable) ((View) col.getParent()).getBackground()).getColor();
    }

    @Test public void setupScreenInFrenchByDay() throws Exception {
        open();
        assertEquals("Prestigium — widget", text(0));
        assertTrue(text(1).contains("« Astuce du jour » et « Espace client »"));
        assertEquals(0xfff4f7fb, background());
    }

    /**
     * These qualifiers replace the class-level "fr", so this test gets both the Russian strings
     * and the night background.
     */
    @Test @Config(qualifiers = "ru-night")
    public void setupScreenInRussianByNight() throws Exception {
        open();
        assertEquals("Prestigium — виджет", text(0));
        assertTrue(text(1).contains("«Совет дня» и «Клиентский доступ»"));
        assertEquals(0xff0c1420, background());
    }

    @Test public void linksOpenTheSiteAndTheHelpPage() throws Exception {
        open();
        String[] urls = {Cfg.URL, Cfg.HUB + "prestigium/"};
        for (int i = 0; i < urls.length; i++) {
            col.getChildAt(2 + i).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own click.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(urls[i], started.getDataString());
        }
    }

    @Test public void tokenIsCheckedThenStoredOrCleared() throws Exception {
        open();
        SharedPreferences prefs = BaseWidget.prefs(screen);
        // A cached subscriber answer is seeded so the test can see which saves keep it and which
        // drop it.
        prefs.edit().putString("json_subscriber", "{}").commit();
        EditText field = (EditText) col.getChildAt(4);
        View save = col.getChildAt(5);

        // A value that is not accepted gives the "Jeton invalide" toast and changes neither the
        // token nor the cached JSON.
        field.setText("abc");
        save.performClick();
        assertEquals("Jeton invalide", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("token"));
        assertTrue(prefs.contains("json_subscriber"));

        TestHub.requests.clear();
        // Surrounding spaces are trimmed before storing. A successful save removes json_subscriber
        // and makes exactly one request, for the client view; settle() waits for that request's
        // thread.
        field.setText(" w1.abc.def ");
        save.performClick();
        Launcher.settle();
        assertEquals("Enregistré", ShadowToast.getTextOfLatestToast());
        assertEquals("w1.abc.def", prefs.getString("token", null));
        assertFalse(prefs.contains("json_subscriber"));
        assertEquals(List.of("/api/widget/prestigium?lang=fr&v=client"), TestHub.requests);

        // An empty field is accepted and stored as an empty string; the token key is kept, not
        // removed.
        field.setText("");
        save.performClick();
        assertEquals("", prefs.getString("token", null));
    }

    @Test public void comingToTheForegroundRefreshesTheFreeWidgets() throws Exception {
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int id = shadowOf(mgr).createWidget(FreeWidget.class, R.layout.widget_small);
        Launcher.settle();
        // answer() also clears the request made when the widget was placed, so the single request
        // asserted next is the one caused by opening the screen, and its "Fresh" tip must reach
        // the widget.
        TestHub.answer(200, WidgetTest.FREE.replace("Tip", "Fresh"));
        open();
        assertEquals(List.of("/api/widget/prestigium?lang=fr"), TestHub.requests);
        assertEquals("Fresh", WidgetTest.text(shadowOf(mgr).getViewFor(id).findViewById(R.id.title)));
    }
}

/*
 * Places FreeWidget and SecondWidget through the shadow AppWidgetManager and checks what they
 * fetch, cache and show. TestHub serves JSON built from FREE by string replacement, and settle()
 * joins each refresh thread before views or requests are read. The cases cover the free, client
 * and subscriber modes; token handling in the request URL; a failed fetch, which must leave the
 * cached answer in place; and redraws on option changes, which must make no request. On SDK 30
 * those redraws choose the layout from the minimum width.
 */
package fr.zenlerex.widget.prestigium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class WidgetTest {
    /**
     * FREE holds a single "}" and a single "free", which the client and subscriber builders below
     * rely on when they derive their answers with replace.
     */
    static final String FREE = "{\"ok\":true,\"mode\":\"free\",\"tip\":\"Tip\",\"tipLabel\":\"Astuce\","
        + "\"url\":\"https://site/tip\",\"label\":\"Gratuit\",\"upgrade\":\"Up\",\"cta\":\"Go\","
        + "\"ctaUrl\":\"https://site/cta\"}";
    Application app;
    AppWidgetManager mgr;

    /**
     * Threads from the previous test are joined before the hub's answer is reset, so their
     * requests cannot leak into this test's list.
     */
    @Before public void setUp() throws Exception {
        Launcher.settle();
        TestHub.answer(200, FREE);
        app = RuntimeEnvironment.getApplication();
        mgr = AppWidgetManager.getInstance(app);
    }

    /** Places a widget as a home screen does and waits for its refresh. */
    int place(Class<? extends BaseWidget> provider) throws Exception {
        // Creating the widget makes the provider update and start its fetch; settle() joins that
        // thread so the returned widget already shows the answer.
        int id = shadowOf(mgr).createWidget(provider, R.layout.widget_small);
        Launcher.settle();
        return id;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    String text(View widget, int view) {
        return text(widget.findViewById(view));
    }

    /** Taps a view and tells where the started activity goes: its URL, else its class. */
    String tap(View widget, int view) {
        widget.findViewById(view).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started.getData() != null ? started.getDataString() : started.getComponent().getClassName();
    }

    @Test public void freeWidgetFetchesCachesAndShowsTheTip() throws Exception {
        int id = place(FreeWidget.class);
        assertEquals(List.of("/api/widget/prestigium?lang=fr"), TestHub.requests);
        // The free answer is cached verbatim under the key "json_".
        assertEquals(FREE, BaseWidget.prefs(app).getString("json_", null));
        View small = shadowOf(mgr).getViewFor(id);
        assertEquals("Tip", text(small, R.id.title));
        // The small layout hides the upgrade line. The wide one shows the badge, the upgrade text
        // and the CTA prefixed with "→ ".
        assertEquals(View.GONE, small.findViewById(R.id.line).getVisibility());
        View wide = Launcher.wide(id);
        assertEquals("Gratuit", text(wide, R.id.badge));
        assertEquals("Up", text(wide, R.id.line));
        assertEquals("→ Go", text(wide, R.id.cta));
        assertEquals("https://site/tip", tap(wide, R.id.root));
        assertEquals("https://site/cta", tap(wide, R.id.cta));
    }

    static String client(String current) {
        return FREE.replace("free", "client").replace("}", ",\"client\":{\"current\":\"" + current
            + "\",\"nextClosed\":{\"text\":\"Fermé le 25\"},\"accountUrl\":\"https://site/account\"}}");
    }

    @Test public void secondWidgetShowsTheClientView() throws Exception {
        // With current set to "null", the title falls back to the tip, the line shows the next
        // closing text and the root opens the account URL.
        TestHub.answer(200, client("null"));
        int id = place(SecondWidget.class);
        assertEquals(List.of("/api/widget/prestigium?lang=fr&v=client"), TestHub.requests);
        View small = shadowOf(mgr).getViewFor(id);
        assertEquals("Tip", text(small, R.id.title));
        assertEquals("Fermé le 25", text(small, R.id.line));
        assertEquals("https://site/account", tap(small, R.id.root));

        TestHub.answer(200, client("Soin jeudi"));
        // Calling onUpdate directly forces a new fetch; a real current value then replaces the tip
        // in the title.
        shadowOf(mgr).getAppWidgetProviderFor(id).onUpdate(app, mgr, new int[] {id});
        Launcher.settle();
        assertEquals("Soin jeudi", text(shadowOf(mgr).getViewFor(id), R.id.title));
    }

    static String subscriber(String state) {
        return FREE.replace("free", "subscriber").replace("}", ",\"sub\":{\"state\":\"" + state
            + "\",\"title\":\"Abonné\",\"line\":\"Line\",\"actionUrl\":\"https://site/action\"}}");
    }

    @Test public void subscriberViewNeedsAUsableToken() throws Exception {
        // For both no-token and invalid, the title keeps the normal text colour, the CTA asks for
        // the token, and both the root and the CTA open MainActivity.
        for (String state : new String[] {"no-token", "invalid"}) {
            TestHub.answer(200, subscriber(state));
            View wide = Launcher.wide(place(FreeWidget.class));
            assertEquals(app.getColor(R.color.w_text), ((TextView) wide.findViewById(R.id.title)).getCurrentTextColor());
            assertEquals("→ Coller le jeton", text(wide, R.id.cta));
            assertEquals(MainActivity.class.getName(), tap(wide, R.id.root));
            assertEquals(MainActivity.class.getName(), tap(wide, R.id.cta));
        }
        // An active state switches the title to the accent colour. The line joins sub.line and
        // "tipLabel: tip" with a newline, giving "Line\nAstuce: Tip". The CTA still goes to
        // ctaUrl.
        TestHub.answer(200, subscriber("active"));
        View wide = Launcher.wide(place(FreeWidget.class));
        assertEquals(app.getColor(R.color.w_acc), ((TextView) wide.findViewById(R.id.title)).getCurrentTextColor());
        assertEquals("Abonné", text(wide, R.id.title));
        assertEquals("Line\nAstuce: Tip", text(wide, R.id.line));
        assertEquals("https://site/action", tap(wide, R.id.root));
        assertEquals("https://site/cta", tap(wide, R.id.cta));
    }

    @Test public void subscriberRequestCarriesTheSavedToken() throws Exception {
        // Without a saved token the subscriber URL carries v=subscriber. With a token, t replaces
        // v and the token is URL-encoded, so "+" becomes %2B.
        assertTrue(BaseWidget.apiUrl(app, "subscriber").endsWith("prestigium?lang=fr&v=subscriber"));
        BaseWidget.prefs(app).edit().putString("token", "w1.a+b.c").commit();
        assertTrue(BaseWidget.apiUrl(app, "subscriber").endsWith("prestigium?lang=fr&t=w1.a%2Bb.c"));
    }

    @Test public void failedFetchKeepsTheLastGoodCache() throws Exception {
        // With no cache and a 500, the widget shows the loading text and its root opens Cfg.URL.
        TestHub.answer(500, "");
        int id = place(FreeWidget.class);
        View loading = shadowOf(mgr).getViewFor(id);
        assertEquals("Chargement…", text(loading, R.id.title));
        assertEquals(Cfg.URL, tap(loading, R.id.root));

        BaseWidget.prefs(app).edit().putString("json_", FREE).commit();
        // These are three kinds of failure: a 500 even with a valid body, a 200 that is not JSON,
        // and JSON with ok false. Each must make one request and leave both the cache and the
        // shown title unchanged.
        String[][] failures = {{"500", FREE.replace("Tip", "New")}, {"200", "<html>"},
                               {"200", "{\"ok\":false,\"tip\":\"New\"}"}};
        for (String[] failure : failures) {
            TestHub.answer(Integer.parseInt(failure[0]), failure[1]);
            shadowOf(mgr).getAppWidgetProviderFor(id).onUpdate(app, mgr, new int[] {id});
            Launcher.settle();
            assertEquals(1, TestHub.requests.size());
            assertEquals(FREE, BaseWidget.prefs(app).getString("json_", null));
            assertEquals("Tip", text(shadowOf(mgr).getViewFor(id), R.id.title));
        }
    }

    @Test public void resizeRedrawsFromCacheWithoutARequest() throws Exception {
        int id = place(FreeWidget.class);
        TestHub.requests.clear();
        BaseWidget.prefs(app).edit().putString("json_", FREE.replace("Tip", "Cached")).commit();
        // An options change redraws from the cached JSON without fetching, so the edited cache
        // shows and requests stay empty.
        mgr.updateAppWidgetOptions(id, new Bundle());
        Launcher.settle();
        assertEquals("Cached", text(shadowOf(mgr).getViewFor(id), R.id.title));
        assertTrue(TestHub.requests.isEmpty());

        // SDK_INT is forced to 30 so the provider picks one layout from the options, and it is set
        // back to 35 in finally. With this fixed, a minimum width of 180 gives the layout without
        // a badge, 200 gives the wide one, and a widget with no width option gets the wide one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180);
            mgr.updateAppWidgetOptions(id, options);
            assertNull(shadowOf(mgr).getViewFor(id).findViewById(R.id.badge));
            int unknown = place(FreeWidget.class);
            assertNotNull(shadowOf(mgr).getViewFor(unknown).findViewById(R.id.badge));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
            mgr.updateAppWidgetOptions(id, options);
            assertNotNull(shadowOf(mgr).getViewFor(id).findViewById(R.id.badge));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}

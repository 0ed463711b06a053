/*
 * The start: Robolectric is the device and this runner does the launcher's part. It opens the
 * setup screen and prints its texts, places one FreeWidget and one SecondWidget as a home screen
 * does, waits for their refresh and prints what each shows, small and wide. -Dtoken=… types a
 * token into the setup screen and taps save; -Dlocale=fr|ru sets the device's language.
 *   mvn -q test -Dtest=Launcher -Dhub=http://127.0.0.1:PORT/ [-Dlocale=ru] [-Dtoken=w1.abc.def]
 */
package fr.zenlerex.widget.prestigium;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "fr"));
        MainActivity screen = Robolectric.setupActivity(MainActivity.class);
        System.out.println("== Setup screen");
        print(screen.getWindow().getDecorView());
        String token = System.getProperty("token");
        if (token != null) {
            ViewGroup col = column(screen);
            ((EditText) col.getChildAt(4)).setText(token);
            col.getChildAt(5).performClick();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AppWidgetManager mgr = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        int free = shadowOf(mgr).createWidget(FreeWidget.class, R.layout.widget_small);
        int second = shadowOf(mgr).createWidget(SecondWidget.class, R.layout.widget_small);
        settle();
        for (int id : new int[] {free, second}) {
            System.out.println("== " + shadowOf(mgr).getAppWidgetProviderFor(id).getClass().getSimpleName());
            System.out.println("-- small");
            print(shadowOf(mgr).getViewFor(id));
            System.out.println("-- wide");
            print(wide(id));
        }
    }

    /** The setup screen's column: title, instructions, two links, token field, save. */
    static ViewGroup column(MainActivity screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Waits for the widgets' worker threads to end. */
    static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getName().startsWith("Thread-")) t.join(20000);
        }
    }

    /** The widget's last RemoteViews applied at a wide size, as a launcher with room would. */
    static View wide(int id) {
        Application app = RuntimeEnvironment.getApplication();
        Map<Integer, Object> infos = ReflectionHelpers.getField(
            shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos");
        RemoteViews rv = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        return rv.apply(app, null, null, new SizeF(250f, 120f));
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

package fr.zenlerex.widget.prestigium;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test @Config(qualifiers = "fr")
    public void titleInFrench() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ScrollView sc = (ScrollView) a.findViewById(android.R.id.content).getRootView().findViewById(android.R.id.content);
        LinearLayout col = (LinearLayout) ((ScrollView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("Prestigium — widget", ((TextView) col.getChildAt(0)).getText().toString());
    }
}

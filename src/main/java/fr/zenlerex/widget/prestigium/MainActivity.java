/*
 * Builds the setup screen entirely in code: a scrolling column with a title, instructions naming
 * both widgets from string resources, two buttons that open web links, and a token field whose
 * save button hands it to TokenClickListener. Colors follow the
 * system night-mode flag, and the texts follow lang(). Each time the screen returns to the
 * foreground, it refreshes the free widgets in the background.
 */
package fr.zenlerex.widget.prestigium;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Setup screen for the widgets. */
public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean fr = "fr".equals(BaseWidget.lang());
        // Night mode is read from the current configuration, so the palette below follows the
        // system theme each time the screen is created.
        boolean dark = (getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                       == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        int bg = Color.parseColor(dark ? "#0c1420" : "#f4f7fb");
        int fg = Color.parseColor(dark ? "#e4ecf7" : "#0d1b2e");
        int mute = Color.parseColor(dark ? "#9db0c8" : "#55657a");
        // 20 dp converted to pixels, e.g. 40 px at density 2.0, which gives a 20 px gap above and
        // below the instructions.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);

        ScrollView sc = new ScrollView(this);
        sc.setBackgroundColor(bg);
        sc.setFitsSystemWindows(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad);
        sc.addView(col);

        TextView title = new TextView(this);
        title.setText(Cfg.NAME + (fr ? " — widget" : " — виджет"));
        title.setTextSize(24); title.setTextColor(fg);
        col.addView(title);

        TextView info = new TextView(this);
        info.setTextColor(mute); info.setTextSize(15);
        int gap = pad / 2;
        info.setPadding(0, gap, 0, gap);
        String fs = getString(R.string.widget_free), ss = getString(R.string.widget_second);
        info.setText(fr
            ? "Appui long sur l'écran d'accueil → Widgets → " + Cfg.NAME + ". Deux widgets : « " + fs + " »" + " et « " + ss + " »."
            : "Долгое нажатие на главном экране → Виджеты → " + Cfg.NAME + ". Виджеты: «" + fs + "»" + " и «" + ss + "».");
        col.addView(info);

        addLink(col, fr ? "Ouvrir " + Cfg.NAME : "Открыть " + Cfg.NAME, Cfg.URL);
        // The help page lives on the hub under the product id, e.g. HUB + prestigium/.
        addLink(col, fr ? "Aide et iPhone" : "Помощь и iPhone", Cfg.HUB + Cfg.APP + "/");

        // The token that the subscriber view asks for; saving an emptied field clears it.
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setText(BaseWidget.prefs(this).getString("token", ""));
        field.setHint(fr ? "Collez votre jeton (w1.…)" : "Вставьте ваш токен (w1.…)");
        field.setTextColor(fg); field.setHintTextColor(mute);
        col.addView(field);
        Button save = new Button(this);
        save.setText(fr ? "Enregistrer" : "Сохранить"); save.setAllCaps(false);
        save.setOnClickListener(new TokenClickListener(this, field, fr));
        col.addView(save);

        setContentView(sc);
    }

    void addLink(LinearLayout col, String label, final String url) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false);
        col.addView(b);
        b.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } });
    }

    @Override protected void onResume() {
        super.onResume();
        // Null pending result because no broadcast is being handled; only FreeWidget instances are
        // redrawn.
        BaseWidget.refresh(getApplicationContext(), FreeWidget.class, "", null);
    }
}

/*
 * Saves a pasted token: non-empty input must match the three-part w1 pattern, or a toast rejects
 * it and nothing is stored. Empty input passes and is stored, clearing the token.
 */
package fr.zenlerex.widget.prestigium;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class TokenClickListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText tokenField;
    final boolean french;

    TokenClickListener(MainActivity activity, EditText tokenField, boolean french) {
        this.activity = activity;
        this.tokenField = tokenField;
        this.french = french;
    }
    public void onClick(View v) {
        String t = tokenField.getText().toString().trim();
        if (t.length() > 0 && !t.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) {
            Toast.makeText(activity, french ? "Jeton invalide" : "Неверный токен",
                           Toast.LENGTH_LONG).show();
            return;
        }
        // Removing json_subscriber drops data cached under the previous token before the refresh
        // runs.
        BaseWidget.prefs(activity).edit().putString("token", t).remove("json_subscriber").apply();
        BaseWidget.refresh(activity.getApplicationContext(), SecondWidget.class, Cfg.SECOND, null);
        Toast.makeText(activity, french ? "Enregistré" : "Сохранено",
                       Toast.LENGTH_SHORT).show();
    }
}

/*
 * Keeps home-screen widgets filled with JSON from the hub, cached per variant in private shared
 * preferences. onUpdate first redraws every instance of the calling subclass from cache, then runs
 * refresh on a worker thread. That thread fetches, stores the response only when its ok field is
 * true, and redraws again. render picks a small or wide layout, and build turns the cached JSON,
 * or its absence, into texts, colors and tap targets. Subclasses supply only variant(), which
 * selects both the API query and the cache keys json_<variant> and at_<variant>.
 */
package fr.zenlerex.widget.prestigium;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Base app widget: renders cached JSON from the widget hub and refreshes
 *  from it. */
public abstract class BaseWidget extends AppWidgetProvider {

    /** "" = free widget, "client" = second widget (client access). */
    abstract String variant();

    /**
     * Every locale other than French falls back to Russian; the result feeds both the API query
     * and the hard-coded UI strings.
     */
    static String lang() {
        return Locale.getDefault().getLanguage().startsWith("fr") ? "fr" : "ru";
    }

    /**
     * One preferences file holds the cached responses of every variant and the token saved by the
     * setup screen.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("zenlerex_widget", Context.MODE_PRIVATE);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Drawing from cache first gives an immediate picture, which is the loading state when
        // nothing is cached yet.
        renderAll(context, getClass(), variant());
        // goAsync keeps the broadcast alive until the worker thread calls finish on the pending
        // result.
        refresh(context.getApplicationContext(), getClass(), variant(), goAsync());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr,
                                          int id, Bundle o) {
        // Resizing only redraws this one instance from cache; no network request is made.
        render(context, mgr, id, variant());
    }

    // ---- data fetch & cache --------------------------------------------

    static String apiUrl(Context c, String variant) throws Exception {
        // For example, a French device with the free variant gets HUB +
        // api/widget/prestigium?lang=fr and nothing more.
        String u = Cfg.HUB + "api/widget/" + Cfg.APP + "?lang=" + lang();
        if ("subscriber".equals(variant)) {
            String t = prefs(c).getString("token", "");
            // A saved token is URL-encoded into t; without one, the hub is asked for the
            // subscriber view with v=subscriber.
            u += t.length() > 0 ? "&t=" + URLEncoder.encode(t, "UTF-8") : "&v=subscriber";
        } else if (Cfg.SECOND.equals(variant)) {
            u += "&v=client";
        }
        return u;
    }

    static void refresh(final Context c, final Class<?> cls, final String variant,
                        final BroadcastReceiver.PendingResult pr) {
        new Thread(new Runnable() { public void run() {
            try {
                String json = fetch(apiUrl(c, variant));
                // Responses that fail to parse, lack ok or carry ok false are not stored, so the
                // last good cache stays in place.
                if (new JSONObject(json).optBoolean("ok")) {
                    prefs(c).edit()
                        .putString("json_" + variant, json)
                        .putLong("at_" + variant, System.currentTimeMillis())
                        .apply();
                }
            } catch (Throwable ignored) { /* keep last good cache */ }
            // The redraw runs even after a failed fetch, and its own errors are swallowed so that
            // finish is still reached.
            try { renderAll(c, cls, variant); } catch (Throwable ignored) { }
            // pr is null when called from the activity or the token screen, which have no
            // broadcast to complete.
            if (pr != null) pr.finish();
        } }).start();
    }

    static String fetch(String url) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds, so a silent hub holds the worker about eight seconds
        // per phase at most.
        cn.setConnectTimeout(8000); cn.setReadTimeout(8000);
        cn.setRequestProperty("Accept", "application/json");
        cn.setRequestProperty("User-Agent", "HubWidget-Android/1.0 (" + Cfg.APP + ")");
        try {
            int code = cn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            InputStream in = cn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            // The size is checked after each chunk, so the body can pass 256 KiB by up to one 8
            // KiB buffer before reading stops, and a cut-off body then fails JSON parsing in
            // refresh.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > 256 * 1024) break; }
            return out.toString("UTF-8");
        } finally { cn.disconnect(); }
    }

    // ---- rendering -----------------------------------------------------

    static void renderAll(Context c, Class<?> cls, String variant) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // Only instances registered to the given provider class are drawn, so each widget class
        // renders from its own cache.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(c, cls));
        for (int id : ids) render(c, mgr, id, variant);
    }

    static void render(Context c, AppWidgetManager mgr, int id, String variant) {
        JSONObject json = null;
        try {
            // A missing or unparsable cache leaves json null, which build shows as the loading
            // state.
            String s = prefs(c).getString("json_" + variant, null);
            if (s != null) json = new JSONObject(s);
        } catch (Throwable ignored) { }

        RemoteViews views;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Responsive: the launcher picks the layout that fits the real cell size.
            Map<SizeF, RemoteViews> sizes = new HashMap<>();
            // Both layouts are built up front; the small one gets small=true, so wide-only views
            // are never touched in it.
            sizes.put(new SizeF(110f, 110f), build(c, R.layout.widget_small, json, variant, id, true));
            sizes.put(new SizeF(220f, 100f), build(c, R.layout.widget_wide,  json, variant, id, false));
            views = new RemoteViews(sizes);
        } else {
            Bundle opts = mgr.getAppWidgetOptions(id);
            // Older launchers get one layout chosen by minimum width in dp, with 250 when options
            // are missing; for example, 180 gives the small layout and 250 the wide one.
            int w = opts != null ? opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250) : 250;
            int layout = w < 200 ? R.layout.widget_small : R.layout.widget_wide;
            views = build(c, layout, json, variant, id, w < 200);
        }
        mgr.updateAppWidget(id, views);
    }

    static PendingIntent open(Context c, String url, int req) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent settings(Context c, int req) {
        Intent i = new Intent(c, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** json == null → loading state. */
    static RemoteViews build(Context c, int layout, JSONObject json, String variant, int id, boolean small) {
        RemoteViews v = new RemoteViews(c.getPackageName(), layout);
        boolean fr = "fr".equals(lang());
        // Request codes per instance: id 7 gives 71 for the small layout and 72 for the wide one,
        // and the wide CTA adds 5 for 77, so no two PendingIntents of one instance share a code.
        int reqBase = id * 10 + (small ? 1 : 2);

        v.setTextViewText(R.id.name, Cfg.NAME);            // app name

        // Loading state: only the name, a title, a tap target to the public site and, on the wide
        // layout, hidden badge and CTA are set.
        if (json == null) {
            v.setTextViewText(R.id.title, fr ? "Chargement…" : "Загрузка…");
            v.setViewVisibility(R.id.line, android.view.View.GONE);
            v.setOnClickPendingIntent(R.id.root, open(c, Cfg.URL, reqBase));
            if (!small) {
                v.setViewVisibility(R.id.badge, android.view.View.GONE);
                v.setViewVisibility(R.id.cta, android.view.View.GONE);
            }
            return v;
        }

        // Missing keys read as empty strings, while url falls back to the site and ctaUrl to the
        // tip URL.
        String mode = json.optString("mode");
        String tipUrl = json.optString("url", Cfg.URL);
        String title, line;
        String cta = json.optString("cta");
        String ctaUrl = json.optString("ctaUrl", tipUrl);
        boolean isSub = "subscriber".equals(mode);
        String badge = json.optString("label");
        JSONObject sub = json.optJSONObject("sub");
        JSONObject client = json.optJSONObject("client");

        if (!small) {
            v.setTextViewText(R.id.badge, badge);
            v.setViewVisibility(R.id.badge, android.view.View.VISIBLE);
        }

        // Subscriber mode needs the sub object; without it, control reaches the free branch below.
        if (isSub && sub != null) {
            title = sub.optString("title");
            line  = sub.optString("line");
            // The wide layout appends the tip under the subscriber line as tipLabel: tip, or shows
            // the tip alone when the line is empty.
            if (!small) { if (line.length() > 0) line += "\n" + json.optString("tipLabel") + ": " + json.optString("tip"); else line = json.optString("tip"); }
            String st = sub.optString("state");
            // Without a usable token, the whole widget opens settings and the CTA text asks the
            // user to paste one.
            if ("no-token".equals(st) || "invalid".equals(st)) {
                v.setOnClickPendingIntent(R.id.root, settings(c, reqBase));
                cta = fr ? "Coller le jeton" : "Вставить токен";
            } else {
                v.setOnClickPendingIntent(R.id.root, open(c, sub.optString("actionUrl", tipUrl), reqBase));
            }
            // Only the active state paints the title in the accent color.
            v.setTextColor(R.id.title, c.getResources().getColor("active".equals(st) ? R.color.w_acc : R.color.w_text));
        } else if ("client".equals(mode) && client != null) {
            String cur = client.optString("current", "");
            // The literal text null counts as empty, falling back to the tip of the day.
            title = cur.length() > 0 && !"null".equals(cur) ? cur : json.optString("tip");
            JSONObject nc = client.optJSONObject("nextClosed");
            line  = nc != null ? nc.optString("text") : "";
            v.setOnClickPendingIntent(R.id.root, open(c, client.optString("accountUrl", tipUrl), reqBase));
            v.setTextColor(R.id.title, c.getResources().getColor(R.color.w_text));
        } else {
            title = json.optString("tip");                 // tip of the day
            line  = json.optString("upgrade", "");
            // The upgrade line appears only on the wide layout and only when it holds real text.
            if (small || line.length() <= 0 || "null".equals(line)) line = "";
            v.setOnClickPendingIntent(R.id.root, open(c, tipUrl, reqBase));
            v.setTextColor(R.id.title, c.getResources().getColor(R.color.w_text));
        }

        v.setTextViewText(R.id.title, title);
        v.setTextViewText(R.id.line, line);
        v.setViewVisibility(R.id.line, line.length() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);

        if (!small) {
            v.setTextViewText(R.id.cta, "→ " + cta);
            v.setViewVisibility(R.id.cta, android.view.View.VISIBLE);
            // CTA: for a subscriber without a valid token open settings; else open the CTA link.
            if (isSub && (sub == null || "no-token".equals(sub.optString("state"))
                          || "invalid".equals(sub.optString("state")))) {
                // This test also covers subscriber mode with no sub object, which shows the free
                // content but still sends the CTA to settings.
                v.setOnClickPendingIntent(R.id.cta, settings(c, reqBase + 5));
            } else {
                v.setOnClickPendingIntent(R.id.cta, open(c, ctaUrl, reqBase + 5));
            }
        }
        return v;
    }
}

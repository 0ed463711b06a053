/*
 * Fixed product settings: APP names the product in hub API paths, URL is the fallback target for
 * taps, HUB is the hub's address unless the system property hub gives another, and SECOND names
 * a variant.
 */
package fr.zenlerex.widget.prestigium;

final class Cfg {
    static final String APP    = "prestigium";             // product id for the hub API
    static final String NAME   = "Prestigium";             // display name shown in the widget
    static final String URL    = "https://client-site.example/"; // public site
    static final String HUB    = System.getProperty("hub", "https://widgets-hub.example/"); // hub, or property hub
    static final String SECOND  = "client";                // variant of the second widget
}

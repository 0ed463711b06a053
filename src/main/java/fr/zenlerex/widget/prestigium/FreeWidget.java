/*
 * Free provider: its empty variant gives the plain API URL and cache key json_.
 */
package fr.zenlerex.widget.prestigium;

/** Widget #1 — free variant. */
public class FreeWidget extends BaseWidget {
    @Override String variant() { return ""; }
}

/*
 * Client provider: variant client adds v=client to the API URL and caches under json_client.
 */
package fr.zenlerex.widget.prestigium;

/** Widget #2 — client variant. */
public class SecondWidget extends BaseWidget {
    @Override String variant() { return Cfg.SECOND; }
}

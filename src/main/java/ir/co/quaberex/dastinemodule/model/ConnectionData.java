/*
 * Per-connection state: an id, a Crypto, a default AppConfig, and a volatile PIN string that
 * starts empty.
 */
package ir.co.quaberex.dastinemodule.model;

import ir.co.quaberex.dastinelib.Crypto;

public class ConnectionData {
    public int id;
    public Crypto crypto;
    public AppConfig config;
    public volatile String globalPin = "";

    public ConnectionData(int id, Crypto crypto) {
        this.id = id;
        this.crypto = crypto;
        config = new AppConfig();
    }
}

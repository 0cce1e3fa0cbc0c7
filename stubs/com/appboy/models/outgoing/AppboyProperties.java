// Stand-in for the Appboy SDK (not served): com.appboy.models.outgoing.AppboyProperties, the
// properties passed with Appboy.logPurchase, which sends nothing.
package com.appboy.models.outgoing;

public class AppboyProperties {

    public AppboyProperties addProperty(String key, String value) {
        return this;
    }

    public AppboyProperties addProperty(String key, long value) {
        return this;
    }

    public AppboyProperties addProperty(String key, double value) {
        return this;
    }
}

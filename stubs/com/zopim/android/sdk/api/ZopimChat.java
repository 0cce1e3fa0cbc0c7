// Stand-in for the Zopim chat SDK (com.zopim.android.sdk.api.ZopimChat, not served): only the
// set-up the Application calls, init(accountKey).build(). It connects to nothing.
package com.zopim.android.sdk.api;

public class ZopimChat {

    public static DefaultConfig init(String accountKey) {
        return new DefaultConfig();
    }

    public static class DefaultConfig {
        DefaultConfig() {
        }

        public void build() {
        }
    }
}

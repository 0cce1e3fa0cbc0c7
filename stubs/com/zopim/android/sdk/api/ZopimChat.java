// Stand-in for the Zopim chat SDK (com.zopim.android.sdk.api.ZopimChat, not served): the set-up the
// Application calls, init(accountKey).build(), the visitor details and the chat session settings
// the screens pass to ZopimChatActivity. It connects to nothing; the visitor is kept in memory.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.PreChatForm;

import java.io.Serializable;

public class ZopimChat {

    private static VisitorInfo visitorInfo = new VisitorInfo.Builder().build();

    public static DefaultConfig init(String accountKey) {
        return new DefaultConfig();
    }

    /** The visitor the next chat is opened for; null stands for an anonymous visitor. */
    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info != null ? info : new VisitorInfo.Builder().build();
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public static class DefaultConfig {
        DefaultConfig() {
        }

        public void build() {
        }
    }

    /** Settings of one chat session: the pre-chat form to show and the department to reach. */
    public static class SessionConfig implements Serializable {

        private PreChatForm preChatForm;
        private String department;

        public SessionConfig() {
        }

        public SessionConfig preChatForm(PreChatForm preChatForm) {
            this.preChatForm = preChatForm;
            return this;
        }

        public SessionConfig department(String department) {
            this.department = department;
            return this;
        }

        public PreChatForm getPreChatForm() {
            return preChatForm;
        }

        public String getDepartment() {
            return department;
        }
    }
}

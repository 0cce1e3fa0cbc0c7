// Stand-in for the Zopim chat SDK (com.zopim.android.sdk.model.VisitorInfo, not served): the
// visitor's name, email and phone number, as the pre-chat form shows them.
package com.zopim.android.sdk.model;

public class VisitorInfo {

    private final String name;
    private final String email;
    private final String phoneNumber;

    private VisitorInfo(Builder builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static class Builder {
        private String name;
        private String email;
        private String phoneNumber;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return new VisitorInfo(this);
        }
    }
}

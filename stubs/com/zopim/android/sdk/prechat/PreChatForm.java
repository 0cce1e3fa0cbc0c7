// Stand-in for the Zopim chat SDK (com.zopim.android.sdk.prechat.PreChatForm, not served): which
// fields the pre-chat form asks for.
package com.zopim.android.sdk.prechat;

import java.io.Serializable;

public class PreChatForm implements Serializable {

    public enum Field { NOT_REQUIRED, REQUIRED }

    private final Field name;
    private final Field email;
    private final Field phoneNumber;
    private final Field department;
    private final Field message;

    private PreChatForm(Builder builder) {
        this.name = builder.name;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
        this.department = builder.department;
        this.message = builder.message;
    }

    public Field getName() {
        return name;
    }

    public Field getEmail() {
        return email;
    }

    public Field getPhoneNumber() {
        return phoneNumber;
    }

    public Field getDepartment() {
        return department;
    }

    public Field getMessage() {
        return message;
    }

    public static class Builder {
        private Field name = Field.NOT_REQUIRED;
        private Field email = Field.NOT_REQUIRED;
        private Field phoneNumber = Field.NOT_REQUIRED;
        private Field department = Field.NOT_REQUIRED;
        private Field message = Field.NOT_REQUIRED;

        public Builder() {
        }

        public Builder name(Field field) {
            this.name = field;
            return this;
        }

        public Builder email(Field field) {
            this.email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            this.phoneNumber = field;
            return this;
        }

        public Builder department(Field field) {
            this.department = field;
            return this;
        }

        public Builder message(Field field) {
            this.message = field;
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm(this);
        }
    }
}

// Stand-in for the Appboy SDK (not served): com.appboy.AppboyUser, the user returned by
// Appboy.getCurrentUser(). The attributes are not sent or stored anywhere.
package com.appboy;

public class AppboyUser {
    AppboyUser() {
    }

    public boolean setFirstName(String firstName) {
        return true;
    }

    public boolean setPhoneNumber(String phoneNumber) {
        return true;
    }

    public boolean setEmail(String email) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, long value) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, int value) {
        return true;
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return true;
    }

    public boolean setCustomUserAttributeToNow(String key) {
        return true;
    }

    public boolean incrementCustomUserAttribute(String key) {
        return true;
    }

    public boolean setCustomAttributeArray(String key, String[] values) {
        return true;
    }
}

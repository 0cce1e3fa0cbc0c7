// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.DataLayer; the served
// play-services-analytics 8.4.0 clashes with play-services-base 16). push() sends nothing;
// mapOf and listOf build the map and list the callers pass on.
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLayer {

    DataLayer() {
    }

    public void push(String key, Object value) {
    }

    /** Builds a map from alternating keys and values; the keys must be Strings. */
    public static Map<String, Object> mapOf(Object... objects) {
        if (objects.length % 2 != 0) {
            throw new IllegalArgumentException("expected an even number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < objects.length; i += 2) {
            if (!(objects[i] instanceof String)) {
                throw new IllegalArgumentException("key is not a string: " + objects[i]);
            }
            map.put((String) objects[i], objects[i + 1]);
        }
        return map;
    }

    public static List<Object> listOf(Object... objects) {
        return new ArrayList<Object>(Arrays.asList(objects));
    }
}

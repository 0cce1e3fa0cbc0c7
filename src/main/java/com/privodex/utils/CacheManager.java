package com.privodex.utils;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;

/**
 * What the app keeps on the device for the signed-in user outside its preferences: the web pages'
 * cookies (Twitter sign-in, promotions page, card gateway) and the files in its cache directory
 * (downloaded images, web caches). clear() is called on logout so the next user starts without
 * them.
 */
public class CacheManager {

    private static CacheManager instance;

    private final Context context;

    private CacheManager(Context context) {
        this.context = context;
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Removes every web cookie and every file under the cache directory. */
    public void clear() {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.createInstance(context);
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
            // No WebView provider on this device: there are no web cookies to remove.
            e.printStackTrace();
        }
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}

// Host stand-in for Robolectric, which has no WebView provider (see README).
package com.zaltatra.mbm;

import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric has no WebView provider, so WebIconDatabase.getInstance() throws
 * there. This shadow hands out a database that does nothing.
 */
@SuppressWarnings("deprecation")
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    /**
     * One shared instance whose methods all do nothing, so code that opens, closes, requests or
     * releases icons under Robolectric gets no callbacks and no errors.
     */
    private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
        @Override public void open(String path) {}
        @Override public void close() {}
        @Override public void removeAllIcons() {}
        @Override public void requestIconForPageUrl(String url, IconListener listener) {}
        // The resolver and query are ignored as well, so the listener is never called.
        @Override public void bulkRequestIconForPageUrl(android.content.ContentResolver cr, String where, IconListener listener) {}
        @Override public void retainIconForPageUrl(String url) {}
        @Override public void releaseIconForPageUrl(String url) {}
    };

    /**
     * Replaces the static getInstance for tests that use this shadow, always returning the same
     * no-op object.
     */
    @Implementation
    public static WebIconDatabase getInstance() {
        return INSTANCE;
    }
}

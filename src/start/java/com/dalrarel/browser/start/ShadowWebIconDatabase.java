package com.dalrarel.browser.start;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric has no web engine, so WebIconDatabase.getInstance() has no provider
 * to ask. This gives the icon database of an engine that keeps no icons.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
    /**
     * One shared instance; every call does nothing, so an icon listener is never called back and
     * no icon ever arrives.
     */
    private static final WebIconDatabase EMPTY = new WebIconDatabase() {
        @Override
        public void open(String path) {
        }

        @Override
        public void close() {
        }

        @Override
        public void removeAllIcons() {
        }

        @Override
        public void requestIconForPageUrl(String url, IconListener listener) {
        }

        @Override
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
        }

        @Override
        public void retainIconForPageUrl(String url) {
        }

        @Override
        public void releaseIconForPageUrl(String url) {
        }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        // Each call returns the same instance, so opening or closing it twice has no effect.
        return EMPTY;
    }
}

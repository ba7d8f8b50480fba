// Stand-in for the virtual-space host's config provider: answers a key's value from the host's
// SharedPreferences (null for an unset key).
package com.velvidex.elbetec.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Only call does work, and only for one method name; any other name gives null, while query,
 * getType, insert, delete and update do nothing.
 */
public class HostConfigProvider extends ContentProvider {

    public static final String AUTHORITY = "org.torbenix.game.config";
    public static final String PREFS_NAME = "host_config";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"_RX_|_getSharedPreferences_".equals(method)) {
            return null;
        }
        Bundle result = new Bundle();
        result.putString("_RX_|_data_", getContext().getSharedPreferences(PREFS_NAME, 0)
                .getString(extras.getString("_RX_|_Key_"), null));
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

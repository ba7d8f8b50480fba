// Stand-in for the virtual-space host's UI kit: reads the host app's <meta-data> values.
package org.torbenix.game.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class VUiKit {

    public static String getMetaDataValue(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

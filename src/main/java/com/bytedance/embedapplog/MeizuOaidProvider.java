/*
 * Reads an OAID from a vendor content provider. isSupported asks a CachedCheck whether the
 * platform can resolve that provider's authority. fetchId queries the provider and reads the
 * "value" column of the first row. Failures in either path are swallowed: isSupported yields false
 * and fetchId returns null.
 */
package com.bytedance.embedapplog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

final class MeizuOaidProvider implements IdProvider {

    private CachedCheck<Boolean> meizuOaidQuery = new CachedCheck<Boolean>() {
        @Override
        protected Boolean compute(Object... args) {
            try {
                Context context = (Context) args[0];
                PackageManager pkgManager = context.getPackageManager();
                if (pkgManager != null) {
                    String permissin = "com.meizu.flyme.openidsdk";
                    // resolveContentProvider returns null when no provider with this authority is
                    // installed.
                    ProviderInfo info = pkgManager.resolveContentProvider(permissin, 0);
                    return info != null;
                }
            } catch (Exception ignored) {
            }
            return Boolean.FALSE;
        }
    };

    private String readOaidValue(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        if (cursor.isClosed()) {
            return null;
        }
        cursor.moveToFirst();
        String id = null;
        // getColumnIndex gives -1 when the column is missing, leaving id null.
        int colIdx = cursor.getColumnIndex("value");
        if (colIdx >= 0) {
            id = cursor.getString(colIdx);
        }
        return id;
    }

    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            return false;
        }
        return meizuOaidQuery.get(context);
    }

    @Override
    public IdResult fetchId(Context context) {
        Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        try {
            // "oaid" is passed as the only selection argument, with a null selection.
            cursor = cr.query(uri, null, null, new String[]{"oaid"}, null);
            if (cursor == null) {
                return null;
            }

            // A non-null cursor yields a result even when id is null, so callers must check id.
            IdResult result = new IdResult();
            result.id = readOaidValue(cursor);
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early return and the exception return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}

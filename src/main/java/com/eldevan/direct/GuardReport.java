/*
 * Builds one diagnostic text and logs it as a single info entry: the reason, build version, device
 * model and display build, SDK tag, the low-end flag, the active device profile with its origin,
 * and the home-screen table. It also reads an asset file whole into a string. Neither helper keeps
 * any state.
 */
package com.eldevan.direct;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 报告：把版本、机型、设备档案和首页表写进日志（tag FamilyReport）；也负责读 assets。
 */
public final class GuardReport {

    /**
     * The config test finds the report by reading the first log entry under this tag.
     */
    static final String TAG = "FamilyReport";

    private GuardReport() {}

    /** assets 里文件的全部文本（UTF-8）。 */
    static String readAsset(Context context, String name) throws IOException {
        // Try-with-resources closes the asset stream even when reading fails, and any IOException
        // from open or read reaches the caller.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Copies the asset in 4096-byte chunks into memory until read stops returning bytes.
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            // The bytes are decoded only after all of them are read, so a multi-byte UTF-8
            // character split across two chunks still decodes correctly.
            return bo.toString("UTF-8");
        }
    }

    static void dump(Context context, String reason) {
        StringBuilder sb = new StringBuilder()
                .append("reason=").append(reason).append('\n')
                .append("version=").append(BuildConfig.VERSION_NAME)
                .append(" (").append(BuildConfig.VERSION_CODE).append(")\n")
                .append("model=").append(Build.MODEL).append(" build=").append(Build.DISPLAY).append('\n')
                .append("sdk=").append(StockHomes.sdkTag())
                .append(" lowEnd=").append(DeviceCompat.lowEnd(context)).append('\n')
                .append("profile=").append(DeviceProfile.origin(context)).append(' ')
                .append(DeviceProfile.current(context).toEntryJson()).append('\n')
                .append("homes:\n").append(StockHomes.describe(context));
        // One log call keeps the whole report in one entry, and ConfigTest reads it back as entry
        // 0.
        Log.i(TAG, sb.toString());
    }
}

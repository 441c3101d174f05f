/*
 * Reads the app's own package metadata through PackageManager. Both methods swallow
 * NameNotFoundException and return a fallback, false for debuggability and the empty string for
 * the version name, so neither method throws for a missing package.
 */
package com.beldetix.mirror.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DeployUtil {

    /**
     * 当アプリケーションがDebuggableかチェック
     * @param context はContextクラスか、又はその子コンテキストクラスを指定
     * @return Debuggable :true
     */
    public static boolean isDebuggable(Context context){
        boolean isDebuggable = false;

        final PackageManager packageManager = context.getPackageManager();

        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Tests only the FLAG_DEBUGGABLE bit of the flags mask. A null appInfo, left when the
        // lookup failed, yields false.
        if ((appInfo != null) && ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)) {
            isDebuggable = true;
        }

        return isDebuggable;
    }
   
    /**
     * 当アプリケーションのバージョン名を取得
     * @param context はContextクラスか、又はその子コンテキストクラスを指定
     * @return バージョン名文字列  取得失敗の場合""
     */
    public static String getVersionName(Context context) {
        String version = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // Flags value 0 requests no optional sections, which is enough to read versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

}

package com.ixlelix.lagunikeardilaoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at classIndex in activity_000_classes, or the app's label when there
     * is none.
     */
    static String getTitle(Context context, int classIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (classIndex >= 0 && classIndex < classNames.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[classIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}

package com.mellator.safeture.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * A phone maker's battery optimizer screen, which may stop the app from running in the
 * background, with the texts of the dialog that offers to open it.
 */
public class BatteryOptimizeInfo {

    private final Context context;
    private final Intent intent;
    private final String title;
    private final String info;
    private final String button;
    private final boolean exportedOnly;

    /**
     * @param relativeClassName the activity's class name is relative to the package
     * @param exportedOnly the screen counts only when its activity is exported to other apps
     */
    public BatteryOptimizeInfo(Context context, String packageName, String activityClassName, String title,
            String info, String button, boolean relativeClassName, boolean exportedOnly) {
        this.context = context;
        this.title = title;
        this.info = info;
        this.button = button;
        this.exportedOnly = exportedOnly;
        intent = new Intent();
        intent.setComponent(new ComponentName(packageName,
                relativeClassName ? packageName + "." + activityClassName : activityClassName));
    }

    /**
     * Whether the screen is on this phone and can be started.
     */
    public boolean isCallable() {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo activity : activities) {
            if (!exportedOnly || activity.activityInfo.exported) {
                return true;
            }
        }
        return false;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getButton() {
        return button;
    }

    public void startActivity() {
        context.startActivity(intent);
    }
}

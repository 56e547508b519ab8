/*
 * Keeps a static stack of the app's live activities, with any LaunchPad placed at the bottom. It
 * also handles two callbacks that BaseActivity forwards: an activity result that installs a
 * downloaded APK, and a permission result that is reported back to the LaunchPad.
 */
package com.zalvitia.fgv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.Stack;

public class AppManager {

    /**
     * Bottom entry is the LaunchPad when one exists; the top is the last other activity added.
     */
    private static Stack<Activity> activityStack = new Stack<>();
    private static final String TAG = "AppManager";

    /**
     * 添加Activity到堆栈
     * 把LaunchPad放到放在堆栈底部
     */
    public static void addActivity(Activity activity) {
        if (activity instanceof LaunchPad) {
            activityStack.add(0, activity);
        } else {
            activityStack.add(activity);
        }
    }

    /**
     * 获取当前Activity（堆栈中最后一个压入的）
     */
    public static Activity currentActivity() {
        // Throws NoSuchElementException when the stack is empty.
        return activityStack.lastElement();
    }

    public static boolean hasLaunchPad() {
        return size() > 0 && activityStack.firstElement() instanceof LaunchPad;
    }

    public static LaunchPad launchPad() {
        // Callers check hasLaunchPad first, as onRequestPermissionsResult does.
        return (LaunchPad) activityStack.firstElement();
    }

    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(Util.SPN_APK, Context.MODE_PRIVATE);
                // The file name is stored under sp_apk; nothing is installed when none is stored.
                String fileName = sharedPreferences.getString("sp_apk", null);
                if (fileName != null) {
                    UpdateService.install(fileName);
                }
            }
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 136) {
            // An empty result array counts as denied; the LaunchPad is notified either way.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Util.toast2(R.string.permission_deny);
            }
            if (AppManager.hasLaunchPad()) {
                AppManager.launchPad().m_us.afterRequestSP();
            }
        }
    }

    /**
     * 从堆栈中删除Activity
     */
    public static void removeActivity(Activity activity) {
        // An activity not in the stack is ignored.
        activityStack.remove(activity);
    }

    public static int size() {
        return activityStack.size();
    }
}

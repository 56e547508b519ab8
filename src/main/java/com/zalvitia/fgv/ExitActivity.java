package com.zalvitia.fgv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started in a cleared task, so every other screen of the app, LaunchPad included, is destroyed;
 * then it closes itself.
 */
public class ExitActivity extends Activity {

    /**
     * NEW_TASK is needed because the context may not be an activity.
     */
    static void exitApplication(Context context) {
        context.startActivity(new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Util.V5P holds, the task is removed as well. Otherwise the activity only finishes.
        if (Util.V5P) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }
}

// Stand-in for the rater library's AppRater: opens store pages or web addresses, and shows the
// exit popup (rate, more apps, exit, stay).
package org.ringtone.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.ringtone.apprater.model.RaterModel;

public class AppRater {
    /** Sent through the model context's sendBroadcast when the user stays in the app. */
    private static final String ACTION_CLOSE_WAIT = "CLOSE_WAIT";
    private static final String EXTRA_SHOW_RATER = "showRater";
    private static final String PREF_DONT_SHOW_AGAIN = "dontshowagain";

    private static final String TAG = "AppRater";
    private static final String STORE_PAGE = "market://details?id=";

    private static final int CHOICE_RATE = 0;
    private static final int CHOICE_MORE_APPS = 1;
    private static final int CHOICE_EXIT = 2;
    private static final int CHOICE_STAY = 3;

    private final RaterModel model;

    private AppRater(RaterModel model) {
        this.model = model;
    }

    public static AppRater newAppRate(RaterModel model) {
        return new AppRater(model);
    }

    /**
     * Opens an address starting with "http" as is, anything else as a package's store page.
     * Does nothing when no app can open it.
     */
    public static void openById(Context context, String id) {
        if (context == null || id == null || id.trim().isEmpty()) {
            return;
        }
        String target = id.trim();
        Uri uri = Uri.parse(target.startsWith("http") ? target : STORE_PAGE + target);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app can open " + uri, e);
        }
    }

    /**
     * Shows the exit popup on the model's activity. Choosing Rate or More apps opens the store
     * and keeps the app running; Exit finishes the activity; Stay, or cancelling the popup, sends
     * the CLOSE_WAIT broadcast.
     */
    public void showPopupExit() {
        final Activity activity = (Activity) model.getContext();
        CharSequence[] choices = {"Rate this app", "More apps", "Exit", "Stay"};
        new AlertDialog.Builder(activity)
                .setTitle("Before you go")
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onChoice(activity, which);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        sendCloseWait(activity);
                    }
                })
                .show();
    }

    private void onChoice(Activity activity, int which) {
        switch (which) {
            case CHOICE_RATE:
                openById(activity, activity.getPackageName());
                SharedPreferences preferences = model.getSharedPreferences();
                if (preferences != null) {
                    preferences.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).apply();
                }
                break;
            case CHOICE_MORE_APPS:
                openById(activity, model.getMoreAppUrl());
                break;
            case CHOICE_EXIT:
                activity.finish();
                break;
            case CHOICE_STAY:
            default:
                sendCloseWait(activity);
                break;
        }
    }

    private static void sendCloseWait(Context context) {
        context.sendBroadcast(new Intent(ACTION_CLOSE_WAIT).putExtra(EXTRA_SHOW_RATER, true));
    }
}

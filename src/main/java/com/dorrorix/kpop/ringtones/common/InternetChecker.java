/*
 * Checks connectivity through ConnectivityManager and, when asked, tells the user that internet is
 * needed. The first five prompts open DialogRequireInternet, and later prompts fall back to a
 * Toast, counted across the whole process.
 */
package com.dorrorix.kpop.ringtones.common;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.widget.Toast;

import com.dorrorix.kpop.ringtones.DialogRequireInternet;
import com.dorrorix.kpop.ringtones.R;

public class InternetChecker {

    /**
     * Static, so the limit of five dialogs applies to the whole process and is never reset here.
     */
    private static int dialogShownCount = 0;

    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(context, false);
    }

    /**
     * Connected means an active network that is connected or connecting; any exception, such as a
     * missing service, yields false and shows no dialog.
     */
    public static boolean isNetworkConnected(final Context context, boolean showDialog) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean result = true;
            if (cm.getActiveNetworkInfo() != null
                    && cm.getActiveNetworkInfo().isConnectedOrConnecting()) {
                result = true;
            } else {
                result = false;
            }
            if (!result && showDialog) {
                showDialogTurnOnNetWork(context);
            }
            return result;
        } catch (Exception e) {
            Commons.LOG(e);
        }
        return false;
    }

    private static void showDialogTurnOnNetWork(final Context context) {
        // The Handler is created on the caller's looper, so the dialog or Toast runs on that
        // thread after the current work finishes.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // For example, the sixth offline prompt no longer opens the activity and shows
                // only the Toast.
                if (dialogShownCount < 5) {
                    ++dialogShownCount;
            Commons.LOG("dialogShownCount = " + dialogShownCount);
                    try {
                        Intent intent = new Intent(context, DialogRequireInternet.class);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(intent);
                    } catch (Exception e) {
                        Commons.LOG(e);
                        // If the activity can't be started, the user still gets the Toast message.
                        Toast.makeText(context, context.getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(context, context.getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}

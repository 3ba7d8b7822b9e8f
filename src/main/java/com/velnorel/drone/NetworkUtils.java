/*
 * Checks whether the active network is Wi-Fi and, if it isn't, shows a dialog. OK only closes the
 * dialog; the other button opens the system Wi-Fi settings. A finishing activity gets no dialog at
 * all.
 */
package com.velnorel.drone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtils {

    /** Asks the user to join the drone's Wi-Fi when the phone isn't on Wi-Fi. */
    public static void checkIfNeedShowDialog(final Activity activity) {
        // A finishing activity is skipped so that no dialog opens on a screen that is already
        // going away.
        if (activity.isFinishing() || isWifiConnected(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wifi_check_title)
                .setMessage(R.string.wifi_check_message)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.wifi_check_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            // No settings app (e.g. a test host): nothing to open
                        }
                    }
                })
                .show();
    }

    @SuppressWarnings("deprecation")
    private static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, a network that isn't connected, or an active network of another type
        // such as mobile data all count as not on Wi-Fi, so the dialog is shown.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

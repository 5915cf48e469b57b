/*
 * Closes dialog 3 on the activity and shows a long toast with the unable_to_get_track_info string.
 * It holds only the activity, with no item.
 */
package com.syderio.aldkerapp;

import android.widget.Toast;

final class Audioplayer_1584559524_5dac4214db_UnableToGetInfoRunnable implements Runnable {

    final Audioplayer_1584559523_acecdda3d3 activity;

    Audioplayer_1584559524_5dac4214db_UnableToGetInfoRunnable(Audioplayer_1584559523_acecdda3d3 activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Closes the loading dialog (id 3) and shows a long toast saying the track info could not be
 * obtained.
 */
package com.syderio.aldkerapp;

import android.widget.Toast;

final class Audioplayer_1584559525_de612fd6ab_UnableToGetInfoRunnable implements Runnable
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    Audioplayer_1584559525_de612fd6ab_UnableToGetInfoRunnable(Audioplayer_1584559523_acecdda3d3 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

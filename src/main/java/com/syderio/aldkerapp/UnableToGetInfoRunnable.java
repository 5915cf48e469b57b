/*
 * A runnable that closes dialog 3 on the owner activity and shows a long toast saying the track
 * info could not be obtained.
 */
package com.syderio.aldkerapp;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    UnableToGetInfoRunnable(Audioplayer_1584559523_acecdda3d3 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

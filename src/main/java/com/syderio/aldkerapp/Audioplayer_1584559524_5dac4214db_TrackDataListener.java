/*
 * Passes TrackDataLoader results for one AudioItem on to the activity. Track data goes to
 * onTrackDataLoaded together with the item it was requested for, and status callbacks may record a
 * file name in the activity's errorFilename.
 */
package com.syderio.aldkerapp;

final class Audioplayer_1584559524_5dac4214db_TrackDataListener implements TrackDataLoader.ResultListener {

    final Audioplayer_1584559523_acecdda3d3 activity;

    final AudioItem item;

    Audioplayer_1584559524_5dac4214db_TrackDataListener(Audioplayer_1584559523_acecdda3d3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.syderio.aldkerapp.TrackDataLoader.ResultListener
    public void onTrackData(TrackData trackData) {
        // The stored item is passed along, which ties the data to the request that produced it.
        activity.onTrackDataLoaded(item, trackData);
    }

    @Override // com.syderio.aldkerapp.TrackDataLoader.ResultListener
    public void onStatus(String filename, int status) {
        // Only codes -3 and -1 store the file name in errorFilename. Code -2 and any other code are
        // ignored.
        switch (status) {
            case -3:
            case -1:
                activity.errorFilename = filename;
                return;
            case -2:
            default:
                return;
        }
    }
}

package com.syderio.aldkerapp;

/**
 * The download result is forwarded to the owner together with the item captured at creation.
 */
final class Audioplayer_1584559525_de612fd6ab_TrackDataListener implements TrackDataLoader.ResultListener
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    final AudioItem item;

    Audioplayer_1584559525_de612fd6ab_TrackDataListener(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackData(TrackData trackData) {
        owner.onTrackDataLoaded(item, trackData);
    }

    @Override
    public final void onStatus(String filename, int status) {
        // Only the codes -3 and -1 store the file name on the owner. Other codes are dropped.
        if (status == -3 || status == -1)
        {
            this.owner.errorFilename = filename;
        }
    }
}

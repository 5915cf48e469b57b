package com.syderio.aldkerapp;

/**
 * The download result is forwarded to the owner together with the item captured at creation.
 */
final class Audioplayer_1584559525_de612fd6ab$16 implements TrackDataLoader.ResultListener
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    final AudioItem val$audioItem;

    Audioplayer_1584559525_de612fd6ab$16(Audioplayer_1584559523_acecdda3d3 audioplayer_1584559525_de612fd6ab, AudioItem audioItem) {
        super();
        this.owner = audioplayer_1584559525_de612fd6ab;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackData(TrackData loadResult) {
        owner.onTrackDataLoaded(this.val$audioItem, loadResult);
    }

    @Override
    public final void onStatus(String error, int resId) {
        // Only the codes -3 and -1 store the file name on the owner. Other codes are dropped.
        if (resId == -3 || resId == -1)
        {
            this.owner.errorFilename = error;
        }
    }
}

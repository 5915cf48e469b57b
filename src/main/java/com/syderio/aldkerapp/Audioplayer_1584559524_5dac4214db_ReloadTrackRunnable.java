package com.syderio.aldkerapp;

/**
 * Same result as the info callback with no track info: empty text fields plus the item's path and
 * type.
 */
final class Audioplayer_1584559524_5dac4214db_ReloadTrackRunnable implements Runnable {

    final Audioplayer_1584559523_acecdda3d3 activity;

    final AudioItem item;

    Audioplayer_1584559524_5dac4214db_ReloadTrackRunnable(Audioplayer_1584559523_acecdda3d3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        // Unlike the info callback, resetTrackInfoDialog runs here before the info fields are set
        // and before showingTrackInfo becomes true.
        activity.resetTrackInfoDialog();
        activity.infoPath = item.path;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDetails = "";
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

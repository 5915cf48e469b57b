package com.syderio.aldkerapp;

/**
 * Same result as the info callback with no track info: empty text fields plus the item's path and
 * type.
 */
final class Audioplayer_1584559524_5dac4214db$18 implements Runnable {

    final Audioplayer_1584559524_5dac4214db activity;

    final AudioItem item;

    Audioplayer_1584559524_5dac4214db$18(Audioplayer_1584559524_5dac4214db activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public void run() {
        activity.removeDialog(3);
        activity.resetTrackState();
        // Unlike the info callback, refreshDisplay runs here before the info fields are set and
        // before infoReady becomes true.
        activity.refreshDisplay();
        activity.infoPath = item.path;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoType = item.type;
        activity.updateTrackView();
        activity.infoReady = true;
        activity.showDialog(2);
    }
}

/*
 * Takes the track info for one AudioItem, closes dialog 3 and stops the info task. It then fills
 * the activity's info fields from the result, or blanks them, and shows dialog 2.
 */
package com.syderio.aldkerapp;

final class Audioplayer_1584559524_5dac4214db_TrackInfoCallback implements InfoCallback {

    final Audioplayer_1584559523_acecdda3d3 activity;

    final AudioItem item;

    Audioplayer_1584559524_5dac4214db_TrackInfoCallback(Audioplayer_1584559523_acecdda3d3 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.syderio.aldkerapp.InfoCallback
    public void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoTask();
        activity.infoPath = item.path;
        // A null result still opens the dialog, with empty title, artist and album.
        if (trackInfo != null) {
            activity.infoTitle = trackInfo.title;
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
        } else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        // Comment and details are always cleared, since only title, artist and album come from
        // TrackInfo.
        activity.infoComment = "";
        activity.infoDetails = "";
        activity.updateTrackInfo();
        // showingTrackInfo is set after the fields are filled and before resetTrackInfoDialog and
        // showDialog(2) read them.
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
}

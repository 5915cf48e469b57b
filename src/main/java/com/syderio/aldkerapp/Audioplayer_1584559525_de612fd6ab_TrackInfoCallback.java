package com.syderio.aldkerapp;

final class Audioplayer_1584559525_de612fd6ab_TrackInfoCallback implements InfoCallback
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    final AudioItem item;

    Audioplayer_1584559525_de612fd6ab_TrackInfoCallback(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every track field is filled and
     * showingTrackInfo is set.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.infoTitle = item.title;
        // A null info blanks artist, album and comment instead of leaving earlier values. Details
        // are always cleared.
        if (info != null)
        {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoComment = info.comment;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
        }
        owner.infoDetails = "";
        owner.infoPath = item.path;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}

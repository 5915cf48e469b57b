/*
 * Fills the owner's track info fields from a lookup result for one item and opens the info dialog.
 */
package com.syderio.aldkerapp;

final class TrackInfoCallback implements InfoCallback
{
    final AudioItem item;
    final Audioplayer_1584559523_acecdda3d3 owner;

    TrackInfoCallback(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and comment left empty and only
        // the title and path filled.
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoComment = trackInfo.comment;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
        }

        // Details are always cleared, since the lookup result carries none.
        owner.infoDetails = "";
        owner.infoPath = item.path;
        owner.updateTrackInfo();

        owner.showingTrackInfo = true;
        // The dialog is reset after the fields are updated, then shown with showDialog(2).
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}

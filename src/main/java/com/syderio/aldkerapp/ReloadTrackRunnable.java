/*
 * A runnable that reopens the owner's track info dialog for one item, filling in only its title
 * and path.
 */
package com.syderio.aldkerapp;

final class ReloadTrackRunnable implements Runnable
{
    final AudioItem item;
    final Audioplayer_1584559523_acecdda3d3 owner;

    ReloadTrackRunnable(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Stops any running info lookup before the fields are replaced, and empties artist, album,
        // comment and details so old values don't show.
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoDetails = "";
        owner.infoPath = item.path;
        owner.updateTrackInfo();
        // The flag is set before showDialog(2) opens the dialog.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

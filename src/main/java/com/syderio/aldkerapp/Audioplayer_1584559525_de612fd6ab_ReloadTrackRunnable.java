/*
 * Fallback for when a track's tags could not be read: it closes the loading dialog, stops any tag
 * read, and shows dialog 2 with the item's title and path and blank artist, album, comment and
 * details.
 */
package com.syderio.aldkerapp;

final class Audioplayer_1584559525_de612fd6ab_ReloadTrackRunnable implements Runnable
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    final AudioItem item;

    Audioplayer_1584559525_de612fd6ab_ReloadTrackRunnable(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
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
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

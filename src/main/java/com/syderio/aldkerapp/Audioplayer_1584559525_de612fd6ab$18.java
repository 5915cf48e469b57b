package com.syderio.aldkerapp;

final class Audioplayer_1584559525_de612fd6ab$18 implements Runnable
{
    final Audioplayer_1584559523_acecdda3d3 owner;

    final AudioItem val$audioItem;

    Audioplayer_1584559525_de612fd6ab$18(Audioplayer_1584559523_acecdda3d3 owner, AudioItem audioItem) {
        super();
        this.owner = owner;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoTask();
        owner.resetTrackInfoDialog();
        owner.infoTitle = this.val$audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoDetails = "";
        owner.infoPath = this.val$audioItem.path;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

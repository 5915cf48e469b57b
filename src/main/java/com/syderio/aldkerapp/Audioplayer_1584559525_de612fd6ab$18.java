package com.syderio.aldkerapp;

final class Audioplayer_1584559525_de612fd6ab$18 implements Runnable
{
    final Audioplayer_1584559525_de612fd6ab owner;

    final AudioItem val$audioItem;

    Audioplayer_1584559525_de612fd6ab$18(Audioplayer_1584559525_de612fd6ab owner, AudioItem audioItem) {
        super();
        this.owner = owner;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1584559525_de612fd6ab.access$5300(owner);
        Audioplayer_1584559525_de612fd6ab.access$5500(owner);
        owner.trackTitle = this.val$audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackComment = "";
        owner.trackNotes = "";
        owner.trackDescription = this.val$audioItem.description;
        Audioplayer_1584559525_de612fd6ab.access$5100(owner);
        owner.trackInfoLoaded = true;
        owner.showDialog(2);
    }
}

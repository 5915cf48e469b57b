package com.syderio.aldkerapp;

final class Audioplayer_1584559525_de612fd6ab$17 implements DialogCallback
{
    final Audioplayer_1584559525_de612fd6ab owner;

    final AudioItem val$audioItem;

    Audioplayer_1584559525_de612fd6ab$17(Audioplayer_1584559525_de612fd6ab audioplayer_1584559525_de612fd6ab, AudioItem audioItem) {
        super();
        this.owner = audioplayer_1584559525_de612fd6ab;
        this.val$audioItem = audioItem;
    }

    /**
     * Dialog 3 is removed first, and dialog 2 is shown only after every track field is filled and
     * trackInfoLoaded is set.
     */
    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audioplayer_1584559525_de612fd6ab.access$5300(owner);
        owner.trackTitle = this.val$audioItem.title;
        // A null info blanks artist, album and comment instead of leaving earlier values. Notes
        // are always cleared.
        if (info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackComment = info.comment;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackComment = "";
        }
        owner.trackNotes = "";
        owner.trackDescription = this.val$audioItem.description;
        Audioplayer_1584559525_de612fd6ab.access$5100(owner);
        owner.trackInfoLoaded = true;
        Audioplayer_1584559525_de612fd6ab.access$5500(owner);
        owner.showDialog(2);
    }
}

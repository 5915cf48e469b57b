package com.syderio.aldkerapp;

/**
 * Passes the result of loading a track's data on to the player activity.
 */
final class TrackDataListener implements TrackDataLoader.ResultListener
{
    /**
     * The item which corresponds to the track whose data was retrieved.
     */
    final AudioItem item;

    /**
     * The containing Activity that the listener needs.
     */
    final Audioplayer_1584559523_acecdda3d3 owner;

    TrackDataListener(Audioplayer_1584559523_acecdda3d3 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The item is passed back so the owner can match the result to the track it was requested for.
     */
    @Override
    public final void onTrackData(TrackData result)
    {
        owner.onTrackDataLoaded(item, result);
    }

    @Override
    public final void onStatus(String filename, int status)
    {
        // remember the file for these two failure statuses
        if(status == -3 || status == -1)
        {
            // Other statuses leave errorFilename unchanged, so it keeps the last failing file.
            owner.errorFilename = filename;
        }
    }
}

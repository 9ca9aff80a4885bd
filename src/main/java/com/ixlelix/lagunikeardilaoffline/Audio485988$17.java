package com.ixlelix.lagunikeardilaoffline;

final class Audio485988$17 implements MetadataCallback {
    final    Audio485988 owner;
    final AudioItem item;
    
     Audio485988$17(Audio485988 audio, AudioItem audioitem)  {
        super();
        owner=audio;
        item= audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata MediaMetadata)  {
        // Dialog 3 is removed before track fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackTitle = item.title;
        // Null metadata blanks artist, album and year, so values from the previously shown track
        // do not remain.
        if (MediaMetadata != null) {
            owner.trackArtist = MediaMetadata.artist;
            owner.trackAlbum = MediaMetadata.album;
            owner.trackYear = MediaMetadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.refreshAdapter();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}

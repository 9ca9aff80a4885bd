package com.ixlelix.lagunikeardilaoffline;

final class Audio485988$18 implements Runnable {
    final    Audio485988 owner;
    final AudioItem item;
    
     Audio485988$18(Audio485988 audio, AudioItem audioitem)  {
        super();
        owner=audio;
        item= audioitem;
    }

    @Override
    public final void run()  {
        // This path runs when metadata cannot be read. Only the title and description come from
        // the item, and the other fields are cleared.
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.refreshAdapter();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.startRefreshAnimation();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

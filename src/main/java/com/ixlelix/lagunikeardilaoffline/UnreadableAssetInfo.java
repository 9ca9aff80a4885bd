/*
 * Shows the track-info dialog for an item using only its title and description, clearing artist,
 * album, year and Shoutcast. It matches TrackMetadataCallback's null-metadata path, except that it
 * refreshes the adapter before setting the fields and logs an AssetFileDescriptor error label.
 */
package com.ixlelix.lagunikeardilaoffline;

final class UnreadableAssetInfo implements Runnable {
    final Audio485988 owner;
    final AudioItem item;
    
    UnreadableAssetInfo(Audio485988 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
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

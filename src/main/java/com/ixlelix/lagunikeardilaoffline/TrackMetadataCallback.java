/*
 * Fills the owner's track-info fields when metadata arrives for an item and shows the track-info
 * dialog. Title and description come from the item. Artist, album and year come from the metadata,
 * or become empty strings when it is null. The Shoutcast field is cleared in every case.
 */
package com.ixlelix.lagunikeardilaoffline;

final class TrackMetadataCallback implements MetadataCallback {
    final Audio485988 owner;
    final AudioItem item;
    
    TrackMetadataCallback(Audio485988 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackTitle = item.title;
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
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

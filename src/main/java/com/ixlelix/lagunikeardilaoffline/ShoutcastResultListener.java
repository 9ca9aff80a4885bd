package com.ixlelix.lagunikeardilaoffline;

final class ShoutcastResultListener implements PlaybackResolver.ResultListener {
    final Audio485988 owner;
    final AudioItem item;
    
    ShoutcastResultListener(Audio485988 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onPath(String url, int code) {
        // Only codes -3 and -1 record the URL as lastBadHtml. Every other code is ignored.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
        }
    }
}

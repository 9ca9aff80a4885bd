package com.ixlelix.lagunikeardilaoffline;

final class Audio485988$16 implements PlaybackResolver.ResultListener {
    final    Audio485988 owner;
    final AudioItem item;
    
     Audio485988$16(Audio485988 audio, AudioItem audioitem)  {
        super();
        owner=audio;
        item= audioitem;
    }

    @Override
    public final void onResult(TrackInfo PlaybackResult)  {
    	owner.showTrackInfo(item, PlaybackResult);
    }

    @Override
    public final void onPath(String s, int i)  {
        // Only codes -3 and -1 record the path as lastBadHtml. Every other code is ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}

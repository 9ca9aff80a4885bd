package com.ixlelix.lagunikeardilaoffline;

import android.widget.Toast;

final class Audio485988$19 implements Runnable {
    final Audio485988 owner;
    
     Audio485988$19(Audio485988 audio)  {
        super();
        owner=audio;
    }

    @Override
    public final void run()   {
    	owner.removeDialog(3);
        // The 1 here is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}

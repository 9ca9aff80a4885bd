/*
 * A Runnable for the owning screen that closes its dialog 3 and shows a long toast saying track
 * info could not be got.
 */
package com.ixlelix.lagunikeardilaoffline;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio485988 owner;
    
    TrackInfoErrorToast(Audio485988 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

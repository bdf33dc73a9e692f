/*
 * Reports that track info could not be obtained. It removes dialog 3 and shows a long toast,
 * without touching any track info field.
 */
package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189202TrackInfoErrorRunnable
    implements Runnable
{

    final Radio189202 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio189202TrackInfoErrorRunnable(Radio189202 radio)
    {
        this.radio = radio;
    }
}

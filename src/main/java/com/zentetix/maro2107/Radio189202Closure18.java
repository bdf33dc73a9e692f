package com.zentetix.maro2107;

import android.widget.Toast;

final class Radio189202Closure18
    implements Runnable
{

    final Radio189202 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio189202Closure18(Radio189202 radio189202)
    {
        radio = radio189202;
    }
}

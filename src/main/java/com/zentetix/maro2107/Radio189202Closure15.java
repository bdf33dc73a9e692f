package com.zentetix.maro2107;

final class Radio189202Closure15
    implements ItemInfoTask.TrackInfoCallback
{

    final Radio189202 radio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolveresult)
    {
        Radio189202.access$2800(radio, item, resolveresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            break;

        case -1:
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    Radio189202Closure15(Radio189202 radio189202, AudioItem audioitem)
    {
        radio = radio189202;
        item = audioitem;
    }
}

/*
 * Relays the outcome of a stream-info load for one item to Radio249563, which shows it through
 * showTrackInfo.
 */
package com.QuariRio.RadioPlayer;

final class Radio249563StreamInfoCallback
    implements ItemLoadListener.Callback
{

    Radio249563StreamInfoCallback(Radio249563 radio249563, AudioItem audioitem)
    {
        super();
        radio = radio249563;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo trackresult)
    {
        // The test compares by reference, so only the StreamInfo.empty() instance records the item
        // URL in lastBadHtml.
        if (trackresult == StreamInfo.empty()) radio.lastBadHtml = item.url;
        radio.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any code other than -1 or -3 returns without effect.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    final Radio249563 radio;
    final AudioItem item;
}

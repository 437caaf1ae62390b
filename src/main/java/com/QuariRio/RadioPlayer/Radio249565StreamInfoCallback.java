/*
 * Passes one item's stream-info result straight to Radio249565.showTrackInfo; an error is recorded
 * only for code -1 or -3, and its contents go to lastBadHtml.
 */
package com.QuariRio.RadioPlayer;

final class Radio249565StreamInfoCallback implements ItemLoadListener.Callback {
	
	Radio249565StreamInfoCallback(final Radio249565 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onResult(final StreamInfo menu)
    {
    	radio.showTrackInfo(item, menu);
    }

    @Override
    public final void onError(String html, final int httpStatus)
    {
    	// Other codes are dropped.
    	if(httpStatus != -1 && httpStatus != -3)
    	{
    		return;
    	}
    	radio.lastBadHtml = html;
    }
    
    private final Radio249565 radio;
    private final AudioItem item;

}

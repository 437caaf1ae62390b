package com.QuariRio.RadioPlayer;

/** Screen 71's jobs, through the screen as the launcher opens it, with the station stand-in. */
public class Radio249571Test extends Radio249571And249572Jobs<Radio249571> {
	public Radio249571Test() {
		super(Radio249571.class, 249571);
	}

	@Override
	String trackInfoDescription(Radio249571 screen) {
		return screen.trackInfoDescription;
	}

	@Override
	void setLastBadHtml(Radio249571 screen, String url) {
		screen.lastBadHtml = url;
	}
}

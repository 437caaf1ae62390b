package com.QuariRio.RadioPlayer;

/** Screen 72's jobs, through the screen as the launcher opens it, with the station stand-in. */
public class Radio249572Test extends Radio249571And249572Jobs<Radio249572> {
	public Radio249572Test() {
		super(Radio249572.class, 249572);
	}

	@Override
	String trackInfoDescription(Radio249572 screen) {
		return screen.trackInfoDescription;
	}

	@Override
	void setLastBadHtml(Radio249572 screen, String url) {
		screen.lastBadHtml = url;
	}
}

package com.QuariRio.RadioPlayer;

/** Station screen 66's jobs, through the real screen, its services and the station stand-in. */
public class Radio249566Test extends Radio249565And249566Jobs<Radio249566> {
	public Radio249566Test() {
		super(Radio249566.class, 249566, 8);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249566 screen) {
		return Radio249566_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249566 screen) {
		return screen.pendingTrackItem;
	}

	@Override
	void setPendingItem(Radio249566 screen, AudioItem item) {
		screen.pendingTrackItem = item;
	}
}

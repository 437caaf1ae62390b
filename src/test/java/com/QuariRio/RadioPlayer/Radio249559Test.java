package com.QuariRio.RadioPlayer;

/** Station screen 59's jobs, through the real screen, its services and the station stand-in. */
public class Radio249559Test extends Radio249559And249560Jobs<Radio249559> {
	public Radio249559Test() {
		super(Radio249559.class, 249559, 1);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249559 screen) {
		return Radio249559_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249559 screen) {
		return screen.trackInfoItem;
	}

	@Override
	void setPendingItem(Radio249559 screen, AudioItem item) {
		screen.trackInfoItem = item;
	}
}

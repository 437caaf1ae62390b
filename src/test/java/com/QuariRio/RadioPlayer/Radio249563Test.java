package com.QuariRio.RadioPlayer;

/** Station screen 63's jobs, through the real screen, its services and the station stand-in. */
public class Radio249563Test extends Radio249563And249564Jobs<Radio249563> {
	public Radio249563Test() {
		super(Radio249563.class, 249563, 5);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249563 screen) {
		return Radio249563_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249563 screen) {
		return screen.trackInfoItem;
	}

	@Override
	void setPendingItem(Radio249563 screen, AudioItem item) {
		screen.trackInfoItem = item;
	}
}

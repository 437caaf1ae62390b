package com.QuariRio.RadioPlayer;

/** Station screen 65's jobs, through the real screen, its services and the station stand-in. */
public class Radio249565Test extends Radio249565And249566Jobs<Radio249565> {
	public Radio249565Test() {
		super(Radio249565.class, 249565, 7);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249565 screen) {
		return Radio249565_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249565 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249565 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

package com.QuariRio.RadioPlayer;

/** Station screen 74's jobs, through the real screen, its services and the station stand-in. */
public class Radio249574Test extends Radio249573And249574Jobs<Radio249574> {
	public Radio249574Test() {
		super(Radio249574.class, 249574, 16);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249574 screen) {
		return Radio249574_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249574 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249574 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

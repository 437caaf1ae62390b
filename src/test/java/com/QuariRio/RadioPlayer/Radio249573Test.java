package com.QuariRio.RadioPlayer;

/** Station screen 73's jobs, through the real screen, its services and the station stand-in. */
public class Radio249573Test extends Radio249573And249574Jobs<Radio249573> {
	public Radio249573Test() {
		super(Radio249573.class, 249573, 15);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249573 screen) {
		return Radio249573_PlaylistManager.getStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249573 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249573 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

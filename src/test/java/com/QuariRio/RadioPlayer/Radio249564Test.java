package com.QuariRio.RadioPlayer;

/** Station screen 64's jobs, through the real screen, its services and the station stand-in. */
public class Radio249564Test extends Radio249563And249564Jobs<Radio249564> {
	public Radio249564Test() {
		super(Radio249564.class, 249564, 6);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249564 screen) {
		return Radio249564_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249564 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249564 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

package com.QuariRio.RadioPlayer;

/** Station screen 61's jobs, through the real screen, its services and the station stand-in. */
public class Radio249561Test extends Radio249561And249562Jobs<Radio249561> {
	public Radio249561Test() {
		super(Radio249561.class, 249561, 3);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249561 screen) {
		return Radio249561_PlaylistManager.getStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249561 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249561 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

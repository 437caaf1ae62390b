package com.QuariRio.RadioPlayer;

/** Station screen 62's jobs, through the real screen, its services and the station stand-in. */
public class Radio249562Test extends Radio249561And249562Jobs<Radio249562> {
	public Radio249562Test() {
		super(Radio249562.class, 249562, 4);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249562 screen) {
		return Radio249562_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249562 screen) {
		return screen.pendingItem;
	}

	@Override
	void setPendingItem(Radio249562 screen, AudioItem item) {
		screen.pendingItem = item;
	}
}

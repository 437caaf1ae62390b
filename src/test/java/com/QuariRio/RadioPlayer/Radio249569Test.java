package com.QuariRio.RadioPlayer;

/** Station screen 69's jobs, through the real screen, its services and the station stand-in. */
public class Radio249569Test extends Radio249569And249570Jobs<Radio249569> {
	public Radio249569Test() {
		super(Radio249569.class, 249569, 11);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249569 screen) {
		return Radio249569_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249569 screen) {
		return screen.pendingTrackItem;
	}

	@Override
	void setPendingItem(Radio249569 screen, AudioItem item) {
		screen.pendingTrackItem = item;
	}
}

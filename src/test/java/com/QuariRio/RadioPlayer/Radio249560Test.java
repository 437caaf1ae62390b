package com.QuariRio.RadioPlayer;

/** Station screen 60's jobs, through the real screen, its services and the station stand-in. */
public class Radio249560Test extends Radio249559And249560Jobs<Radio249560> {
	public Radio249560Test() {
		super(Radio249560.class, 249560, 2);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249560 screen) {
		return Radio249560_PlaylistManager.getStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249560 screen) {
		return screen.pendingTrackItem;
	}

	@Override
	void setPendingItem(Radio249560 screen, AudioItem item) {
		screen.pendingTrackItem = item;
	}
}

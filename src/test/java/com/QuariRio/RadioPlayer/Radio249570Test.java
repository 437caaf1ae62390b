package com.QuariRio.RadioPlayer;

/** Station screen 70's jobs, through the real screen, its services and the station stand-in. */
public class Radio249570Test extends Radio249569And249570Jobs<Radio249570> {
	public Radio249570Test() {
		super(Radio249570.class, 249570, 12);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249570 screen) {
		return Radio249570_PlaylistManager.getStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249570 screen) {
		return screen.pendingTrackInfoItem;
	}

	@Override
	void setPendingItem(Radio249570 screen, AudioItem item) {
		screen.pendingTrackInfoItem = item;
	}
}

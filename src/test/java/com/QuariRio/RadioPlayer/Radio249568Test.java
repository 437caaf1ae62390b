package com.QuariRio.RadioPlayer;

/** Station screen 68's jobs, through the real screen, its services and the station stand-in. */
public class Radio249568Test extends Radio249567And249568Jobs<Radio249568> {
	public Radio249568Test() {
		super(Radio249568.class, 249568, 10, R.string.Radio249568_activity_title);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249568 screen) {
		return Radio249568_PlaylistManager.readStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249568 screen) {
		return screen.pendingTrack;
	}
}

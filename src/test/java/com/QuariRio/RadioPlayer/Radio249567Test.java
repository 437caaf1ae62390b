package com.QuariRio.RadioPlayer;

/** Station screen 67's jobs, through the real screen, its services and the station stand-in. */
public class Radio249567Test extends Radio249567And249568Jobs<Radio249567> {
	public Radio249567Test() {
		super(Radio249567.class, 249567, 9, R.string.Radio249567_activity_title);
	}

	@Override
	PlaylistStatus playlistStatus(Radio249567 screen) {
		return Radio249567_PlaylistManager.getStatus(screen);
	}

	@Override
	AudioItem pendingItem(Radio249567 screen) {
		return screen.pendingTrackInfoItem;
	}
}

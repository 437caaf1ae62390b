/*
 * Exercises Playlist's stepping rules without Android: a helper builds a list of n tracks named
 * track0.mp3 onward, and each test sets the public repeat and play-order fields directly, then
 * checks the current index after advance and previous. One test walks sequential order under each
 * repeat mode; the other checks that shuffle reaches every track once before ending, and that with
 * repeat all it starts a new round.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.QuariRio.RadioPlayer.Playlist.AdvanceReason;
import com.QuariRio.RadioPlayer.Playlist.PlayOrder;
import com.QuariRio.RadioPlayer.Playlist.RepeatMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlaylistTest {

	/**
	 * The same names serve as urls, titles and descriptions, and the type array is empty; the path
	 * "folder/name" gives the folder "folder" asserted later.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".mp3";
		}
		return new Playlist.PlaylistBuilder("id", "folder/name").addTracks(files, files, files, new String[0]).build();
	}

	@Test
	public void sequentialAdvanceFollowsTheRepeatMode() {
		Playlist list = playlist(3);
		list.setCurrentIndex(2);
		assertFalse(list.advance(AdvanceReason.AUTOMATIC)); // repeat off: the list ends
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.advance(AdvanceReason.MANUAL)); // the user's Next starts it again
		assertEquals(0, list.getCurrentIndex());

		// Repeat one holds an automatic advance on index 0, but a manual Next still moves to 1.
		list.repeatMode = RepeatMode.ONE_TRACK;
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.advance(AdvanceReason.MANUAL));
		assertEquals(1, list.getCurrentIndex());

		list.repeatMode = RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		// With repeat all, an automatic advance wraps 2 to 0 and previous wraps 0 back to 2.
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		assertEquals("folder", list.folder);
	}

	@Test
	public void shufflePlaysEachTrackOnceThenEndsOrRepeats() {
		Playlist list = playlist(5);
		list.playOrder = PlayOrder.SHUFFLE;
		// Set.add returns false on a repeat, so each index an automatic advance reaches must be
		// new; the loop ends when advance returns false, by then after all five.
		Set<Integer> played = new HashSet<Integer>();
		played.add(list.getCurrentIndex());
		while (list.advance(AdvanceReason.AUTOMATIC)) {
			assertTrue(played.add(list.getCurrentIndex()));
		}
		assertEquals(5, played.size());

		int last = list.getCurrentIndex();
		// A new round under repeat all must not start with the track that just ended.
		list.repeatMode = RepeatMode.ALL_TRACKS;
		assertTrue(list.advance(AdvanceReason.AUTOMATIC));
		assertTrue(list.getCurrentIndex() != last);
		int next = list.getCurrentIndex();
		// A manual Next followed by previous must land back on the index played before it, not on
		// a neighbour by position.
		assertTrue(list.advance(AdvanceReason.MANUAL));
		assertTrue(list.previous());
		assertEquals(next, list.getCurrentIndex());
	}
}

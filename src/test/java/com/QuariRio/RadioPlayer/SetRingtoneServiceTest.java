/*
 * Calls SetRingtoneService's onHandleIntent on the test thread, first with a live stream and then
 * with a WAV file served by a local StationServer. It records the action of each local broadcast
 * the service sends. The stream must bring an error broadcast and leave the alarm sound unset. The
 * file must bring a ringtone-set broadcast and make the alarm uri open to the same bytes as
 * stubs/tone.wav.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	@Test
	public void setsADownloadedTrackAndRefusesALiveStream() throws Exception {
		Host.resetLocalBroadcasts();
		SetRingtoneService service = Robolectric.buildIntentService(SetRingtoneService.class).create().get();
		final List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		// A filter must list every category an intent carries, so adding the default category lets
		// broadcasts that carry it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);

		// Closed by try-with-resources; url() gives the addresses that the items below use on this
		// server.
		try (StationServer server = StationServer.start()) {
			Intent live = new Intent(service, SetRingtoneService.class)
					.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Live", "", server.url("/stream"), AudioItem.Type.STREAM))
					.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			service.onHandleIntent(live);
			// LocalBroadcastManager delivers through the main looper, so the looper is idled
			// before the results list is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SetRingtoneService.BROADCAST_ERROR, results.get(0));
			// A refused stream leaves no alarm sound set.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));

			Intent track = new Intent(service, SetRingtoneService.class)
					.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem("Tone", "", server.url("/tone.wav"), AudioItem.Type.REMOTE))
					.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
			service.onHandleIntent(track);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(1));
			Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
			// The content behind the new alarm uri must match the file on disk byte for byte.
			try (InputStream in = service.getContentResolver().openInputStream(alarm)) {
				assertArrayEquals(Files.readAllBytes(Paths.get("stubs/tone.wav")), in.readAllBytes());
			}
		}
	}
}

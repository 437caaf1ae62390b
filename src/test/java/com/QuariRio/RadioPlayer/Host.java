package com.QuariRio.RadioPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does the Android host's part for the app under Robolectric, and no more: runs the services that
 * the app starts and binds (Robolectric only records those calls), and tells Robolectric's
 * MediaPlayer what a data source holds by looking at it (an http url that answers, a file that
 * exists).
 */
final class Host {
	/** The actions with which the screens bind their services. */
	private static final String[] BIND_ACTIONS = {
		null,
		"com.QuariRio.RadioPlayer.audio.action.START",
		"com.QuariRio.RadioPlayer.audio.action.PLAY",
	};

	private final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	Host(Application app) {
		this.app = app;
		resetLocalBroadcasts();
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		try {
			ServiceInfo[] infos = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
			for (ServiceInfo info : infos == null ? new ServiceInfo[0] : infos) {
				Class<?> type = load(info.name);
				if (type != null && !IntentService.class.isAssignableFrom(type)) {
					bindable(type);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives the test a LocalBroadcastManager of its own: the support library keeps one in a static
	 * field, which outlives a test, with the receivers of that test's services still registered.
	 */
	static void resetLocalBroadcasts() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) controller(type).get();
	}

	/** Runs the main looper and hands each started service its intent until nothing is left. */
	void pump() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<?> type = load(intent.getComponent().getClassName());
			// Robolectric lists bindService's intents with the started ones; a bind starts nothing
			if (type != null && (intent.getAction() != null || IntentService.class.isAssignableFrom(type))) {
				controller(type).withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	/** Destroys the services that ran, so that their receivers are gone before the next test. */
	void close() {
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * Waits for background work (network, worker threads) for about millis, pumping meanwhile, and
	 * longer (up to 20 s) while an AsyncTask or a started IntentService is still at work, as on a
	 * busy machine.
	 */
	void waitFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		long limit = System.currentTimeMillis() + 20000;
		do {
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end || (busy() && System.currentTimeMillis() < limit));
		pump();
	}

	private boolean busy() {
		if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			return true;
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			if (controller.get() instanceof IntentService) {
				try {
					Field field = IntentService.class.getDeclaredField("mServiceLooper");
					field.setAccessible(true);
					Looper looper = (Looper) field.get(controller.get());
					if (looper != null && !shadowOf(looper).isIdle()) {
						return true;
					}
				} catch (ReflectiveOperationException e) {
					return false;
				}
			}
		}
		return false;
	}

	private void bindable(Class<?> type) {
		ComponentName name = new ComponentName(app, type);
		for (String action : BIND_ACTIONS) {
			Intent intent = new Intent(action, null, app, type);
			IBinder binder = controller(type).get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		}
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(Class<?> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService((Class<? extends Service>) type).create();
			services.put(type.getName(), controller);
		}
		return controller;
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** What a data source holds: a url that answers, or a file that exists, plays; else nothing. */
	private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String location = location(source);
		if (location.startsWith("http")) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				int code = connection.getResponseCode();
				long length = connection.getContentLengthLong();
				connection.disconnect();
				if (code / 100 != 2) {
					return null;
				}
				// A stream has no length: it plays for an hour here.
				return new ShadowMediaPlayer.MediaInfo(length < 0 ? 3600000 : millisAt128k(length), 0);
			} catch (Exception e) {
				return null;
			}
		}
		File file = new File(location);
		if (file.isFile()) {
			return new ShadowMediaPlayer.MediaInfo(millisAt128k(file.length()), 0);
		}
		// A file descriptor, such as a bundled asset's.
		return location.isEmpty() || location.startsWith("/") ? null : new ShadowMediaPlayer.MediaInfo(30000, 0);
	}

	private static int millisAt128k(long bytes) {
		return (int) Math.max(1000, bytes * 8 / 128);
	}

	private static String location(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return String.valueOf(field.get(source));
		} catch (ReflectiveOperationException e) {
			return "";
		}
	}
}

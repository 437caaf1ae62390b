/*
 * Launches the app's launcher activity under Robolectric and replays the user actions given in the
 * actions system property, printing what the screen shows after each. A stack of
 * ActivityControllers mirrors the task's back stack. open pushes a screen after pausing and
 * stopping the one below. settle, run after every action, follows started intents, clear-top
 * returns and finished screens. show prints the screen's texts, showing dialogs, a new toast,
 * active notifications and any intent started outside the app's screens, then draws the front
 * dialog or screen to a numbered PNG. ManagedDialogs replaces Activity's managed dialog handling
 * during the run.
 */
package com.QuariRio.RadioPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start: launches the manifest's launcher under Robolectric and plays the user.
 * Actions, separated by ';', come in the system property {@code actions}:
 * <ul>
 * <li>{@code tap:TEXT} taps the view (list row, button) showing TEXT;</li>
 * <li>{@code id:NAME} taps the view with id NAME;</li>
 * <li>{@code menu:NAME} picks the options menu item with id NAME or title NAME;</li>
 * <li>{@code context:ROW:TITLE} long-presses list row ROW and picks TITLE from its context menu;</li>
 * <li>{@code dialog:TEXT} taps the showing dialog's button TEXT;</li>
 * <li>{@code back}, {@code up}; {@code wait:MILLIS} lets background work and broadcasts run, then
 * passes MILLIS on the app's clock.</li>
 * </ul>
 * After each it prints what the screen shows, and an activity started that no screen takes (a
 * share), and writes target/start/NN.png.
 * With -Dlog=true the app's log goes to the output too.
 * Run: {@code mvn -q test -Dtest=Start -Dactions="tap:Radio 249558;id:play;wait:2000"}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.ManagedDialogs.class)
public class Start {
	/**
	 * The top of the deque is the screen in front; lower entries are stopped screens waiting for
	 * back or up.
	 */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
	private Host host;
	/**
	 * The latest toast text stays until another toast appears, so only a text that differs from
	 * the last one printed is printed.
	 */
	private String lastToast;
	/** An activity that the app started and that none of its screens takes, such as a share. */
	private String startedElsewhere;
	/**
	 * Numbers both the printed header and the PNG, starting at 00 for the launcher's first screen.
	 */
	private int step;

	@Test
	public void start() throws Exception {
		// The station stand-in on the port that the station urls name.
		try (StationServer server = StationServer.start(8765)) {
			// Boolean.getBoolean reads the system property log, so -Dlog=true sends the app's log
			// to standard output.
			if (Boolean.getBoolean("log")) {
				ShadowLog.stream = System.out;
			}
			Application app = RuntimeEnvironment.getApplication();
			host = new Host(app);
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			open(launch);
			show("start");
			String actions = System.getProperty("actions", "");
			// Blank actions are skipped, so a trailing separator or doubled separators do no harm.
			for (String action : actions.split(";")) {
				if (!action.trim().isEmpty()) {
					perform(action.trim());
					show(action.trim());
				}
			}
		}
	}

	private Activity current() {
		return screens.peek().get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws ClassNotFoundException {
		// The screen being covered is paused and stopped but kept on the stack, as Android keeps
		// it for back.
		if (!screens.isEmpty()) {
			screens.peek().pause().stop();
		}
		// The class named by the intent's component is loaded and built with the intent, so the
		// new screen sees its extras.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		screens.push(Robolectric.buildActivity(type, intent).setup());
		host.pump();
	}

	private void perform(String action) throws Exception {
		// Limit 3 keeps the context title whole: "context:2:Share" gives "context", "2" and
		// "Share".
		String[] parts = action.split(":", 3);
		Activity activity = current();
		switch (parts[0]) {
			case "tap":
				View shown = find(activity.getWindow().getDecorView(), parts[1]);
				// A view showing the text wins; only without one are list rows searched, and if
				// neither matches, click(null) reports the missing view.
				if (shown == null && tapListItem(activity.getWindow().getDecorView(), parts[1])) {
					break;
				}
				click(shown);
				break;
			case "id":
				click(activity.findViewById(id(parts[1])));
				break;
			case "menu":
				pickMenu(activity, parts[1]);
				break;
			case "context":
				pickContext(activity, Integer.parseInt(parts[1]), parts[2]);
				break;
			case "dialog":
				Dialog dialog = showingDialog();
				click(find(dialog.getWindow().getDecorView(), parts[1]));
				break;
			case "back":
				Dialog showing = showingDialog();
				// Back goes to a showing dialog first, as a dialog takes the key before its
				// activity.
				if (showing != null) {
					showing.onBackPressed();
				} else {
					activity.onBackPressed();
				}
				break;
			case "up":
				shadowOf(activity).clickMenuItem(android.R.id.home);
				break;
			case "wait":
				// First lets background work and broadcasts run, then advances the app's clock by
				// the same amount.
				host.waitFor(Long.parseLong(parts[1]));
				passTime(Long.parseLong(parts[1]));
				break;
			default:
				throw new IllegalArgumentException("unknown action " + action);
		}
		settle();
	}

	/**
	 * Passes millis on the app's clock (Robolectric's, which stands still otherwise) in steps of a
	 * tenth of a second, running what falls due and what that starts, as time passes on a phone.
	 */
	private void passTime(long millis) {
		for (long passed = 0; passed < millis; passed += 100) {
			// Steps of 100 ms, with a pump after each, let work set off by one callback run before
			// the next falls due; for example, wait:250 passes 100, 100 and 50.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - passed)));
			host.pump();
		}
	}

	/** Runs what the action set off, and follows the user to a screen started or finished. */
	private void settle() throws ClassNotFoundException {
		host.pump();
		// Robolectric hands out each started intent once, so an intent is followed or reported
		// only on the step that started it.
		Intent next = shadowOf(current()).getNextStartedActivity();
		if (next != null && next.getComponent() != null) {
			// For a clear-top intent, screens above the target are destroyed; the bottom screen is
			// never popped here.
			if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				while (screens.size() > 1 && !screens.peek().get().getClass().getName()
						.equals(next.getComponent().getClassName())) {
					screens.pop().pause().stop().destroy();
				}
				if (screens.peek().get().getClass().getName().equals(next.getComponent().getClassName())) {
					// The target was already on the stack, so it is brought back rather than built
					// again.
					screens.peek().restart().start().resume();
					host.pump();
					return;
				}
			}
			// No screen of that class remained, or the intent had no clear-top flag, so a new
			// screen is pushed.
			open(next);
		} else if (next != null) {
			// An intent without a component, such as a share, goes to no screen; its action and
			// text are printed by the next show.
			startedElsewhere = next.getAction() + " " + next.getStringExtra(Intent.EXTRA_TEXT);
		} else if (current().isFinishing() && screens.size() > 1) {
			screens.pop().pause().stop().destroy();
			screens.peek().restart().start().resume();
			host.pump();
		}
	}

	private void click(View view) {
		if (view == null) {
			throw new IllegalStateException("no such view on the screen");
		}
		// Walks from the view up through its parents, so tapping a label taps the clickable button
		// or list row that holds it.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// A list row is tapped through its list, so the item click listener gets the row's
			// position and id.
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			if (v.isClickable()) {
				v.performClick();
				return;
			}
		}
		// Nothing up the chain is clickable or in a list, so the view's own click handling is
		// tried.
		view.performClick();
	}

	/** Taps a list's row that is scrolled out of sight, as the user scrolls to it first. */
	private static boolean tapListItem(View view, String text) {
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				// Compares the text with each adapter item's string form, so it also finds rows
				// that are not on screen; setSelection scrolls to the row first.
				if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
					list.setSelection(i);
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (tapListItem(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private void pickMenu(Activity activity, String name) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		// No menu exists until the activity has created it; invalidating and pumping makes the
		// activity create it.
		if (menu == null) {
			activity.invalidateOptionsMenu();
			host.pump();
			menu = shadowOf(activity).getOptionsMenu();
		}
		MenuItem item = byIdOrTitle(menu, name);
		if (item == null) {
			throw new IllegalStateException("no menu item " + name);
		}
		activity.onOptionsItemSelected(item);
	}

	private void pickContext(Activity activity, int row, String title) {
		// Takes the first RecyclerView found depth first; it is scrolled and pumped so the row's
		// view exists before its menu is built.
		RecyclerView list = findRecycler(activity.getWindow().getDecorView());
		list.scrollToPosition(row);
		host.pump();
		View rowView = list.getLayoutManager().findViewByPosition(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rowView.createContextMenu(menu);
		MenuItem item = byIdOrTitle(menu, title);
		if (item == null) {
			throw new IllegalStateException("no context menu item " + title);
		}
		activity.onContextItemSelected(item);
	}

	private MenuItem byIdOrTitle(Menu menu, String name) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Ids from resources have a nonzero top byte and a name; ids set in code, such as 0 or
			// 1, have none, so only the title can match them.
			String idName = item.getItemId() >>> 24 != 0 ? entryName(item.getItemId()) : "";
			if (name.equals(idName) || (item.getTitle() != null && name.contentEquals(item.getTitle()))) {
				return item;
			}
			// Submenus are searched depth first, and the first match in menu order wins.
			if (item.hasSubMenu()) {
				MenuItem sub = byIdOrTitle(item.getSubMenu(), name);
				if (sub != null) {
					return sub;
				}
			}
		}
		return null;
	}

	private String entryName(int id) {
		try {
			// getResourceEntryName throws for an id with no resource; such ids fall back to an
			// empty name.
			return current().getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private int id(String name) {
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		// getIdentifier returns 0 for an unknown name, so framework ids such as home or list are
		// looked up in the android package next.
		return id != 0 ? id : current().getResources().getIdentifier(name, "id", "android");
	}

	private static View find(View view, String text) {
		// Hidden or gone views, and everything inside them, are skipped, since the user cannot see
		// them.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matches a TextView's text or, failing that, any view's content description; the first
		// match depth first is returned.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static RecyclerView findRecycler(View view) {
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				RecyclerView found = findRecycler(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Dialog showingDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Searched from the end, so the most recently shown dialog that still shows is returned;
		// null when none shows.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private void show(String action) throws IOException {
		Activity activity = current();
		StringBuilder out = new StringBuilder();
		out.append(String.format("== %02d %s%n", step, action));
		out.append("screen: ").append(activity.getClass().getSimpleName())
				.append(" | title: ").append(activity.getTitle()).append('\n');
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		out.append("shows: ").append(String.join(" | ", texts)).append('\n');
		// The set drops repeats of a dialog shown more than once while keeping first-shown order.
		for (Dialog shown : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
			if (shown.isShowing()) {
				List<String> dialogTexts = new ArrayList<>();
				collect(shown.getWindow().getDecorView(), dialogTexts);
				out.append("dialog: ").append(String.join(" | ", dialogTexts)).append('\n');
			}
		}
		// Taken here so the picture is of the front dialog when one is up, and of the screen
		// otherwise.
		Dialog dialog = showingDialog();
		if (startedElsewhere != null) {
			out.append("started: ").append(startedElsewhere).append('\n');
			// Cleared so each outside start is printed once.
			startedElsewhere = null;
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			out.append("toast: ").append(toast).append('\n');
			lastToast = toast;
		}
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// All active notifications print at every step, with their title, text and action titles.
		for (StatusBarNotification status : notifications.getActiveNotifications()) {
			Notification n = status.getNotification();
			StringBuilder line = new StringBuilder("notification: ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
			if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
				line.append(" - ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			if (n.actions != null) {
				for (Notification.Action a : n.actions) {
					line.append(" [").append(a.title).append(']');
				}
			}
			out.append(line).append('\n');
		}
		System.out.print(out);
		write(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
		// Incremented after writing, so the PNG number matches the header just printed.
		step++;
	}

	private static void collect(View view, List<String> texts) {
		// Texts are gathered depth first from visible views only; empty texts are skipped, and a
		// non-text view with a content description shows it in brackets.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		} else if (view.getContentDescription() != null) {
			texts.add("[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private void write(View root) throws IOException {
		// A view that is not laid out has zero size and cannot back a bitmap, so no picture is
		// written.
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing gives real pixels because the class runs with native graphics.
		root.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		// Files are named by step, for example 03.png, so a later run overwrites them.
		try (FileOutputStream png = new FileOutputStream(new File(dir, String.format("%02d.png", step)))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	/**
	 * Keeps an activity's managed dialogs as Android does, where Robolectric's shadow does less:
	 * showDialog prepares the dialog each time it shows it, and removeDialog dismisses it.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * There is one shadow per activity, so each activity keeps its own dialogs by id for reuse
		 * across shows.
		 */
		private final Map<Integer, Dialog> dialogs = new HashMap<>();

		@Override
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// onCreateDialog is protected, so it is called by reflection, and only the first
				// time an id is shown.
				dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (dialog == null) {
					// An id that the activity does not create returns false and is not remembered.
					return false;
				}
				dialogs.put(id, dialog);
			}
			// The dialog is prepared on every show, as Android does, so a reused dialog passes
			// through the activity's onPrepareDialog each time.
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}

		@Override
		@Implementation
		protected void dismissDialog(int id) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// As in Android, dismissing an id that was never shown is an error.
				throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
			}
			dialog.dismiss();
		}

		@Override
		@Implementation
		protected void removeDialog(int id) {
			// Forgets the dialog as well, so the next showDialog of that id creates it afresh.
			Dialog dialog = dialogs.remove(id);
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}

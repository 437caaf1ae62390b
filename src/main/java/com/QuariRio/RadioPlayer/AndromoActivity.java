package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import stubs.Analytics;

/**
 * The base of every screen: sets the screen's layout, its action bar title and Up to the parent
 * screen, reports the screen to analytics and asks for the ad once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** How long after the screen starts the ad is loaded. */
	private static final long AD_LOAD_DELAY_MILLIS = 500;

	private final Handler handler = new Handler();

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Finds the first of a screen's parent classes that this app holds. */
	public static class ParentChecker {
		public boolean isReachable(Context context, String theme) {
			return parentClass(context) != null;
		}

		Class<?> parentClass(Context context) {
			if (!(context instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) context).getParentClassNamesArray();
			if (names == null) {
				return null;
			}
			for (String name : names) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// not in this app: try the next one
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.screenView(getActivityTitleForAnalytics(), getActivityTypeForAnalytics());
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	@Override
	protected void onStop() {
		handler.removeCallbacks(delayedAdLoad);
		super.onStop();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** Finishes the menu that a screen has filled; usedSubMenu tells whether it added a submenu. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean usedSubMenu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Class<?> parent = new ParentChecker().parentClass(this);
			Intent intent = new Intent(this, parent);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called a moment after the screen starts, when its ad is to be loaded. */
	public void onDelayedAdLoad() {
	}

	/** Called with the colours of a toolbar image's swatch; the screens have none by default. */
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}
}

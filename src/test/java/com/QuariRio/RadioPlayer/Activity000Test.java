/*
 * Starts the launcher screen and checks that its list holds 17 stations, with Radio 249560 at
 * position 2. It then taps that row and checks the class of the started activity.
 */
package com.QuariRio.RadioPlayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	@Test
	public void listsTheStationsAndOpensTheOneTapped() {
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		assertEquals(17, list.getCount());
		assertEquals("Radio 249560", list.getItemAtPosition(2));

		// Under Robolectric the click does not launch anything; it records the started intent,
		// which getNextStartedActivity then returns.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.QuariRio.RadioPlayer.Radio249560", next.getComponent().getClassName());
	}
}

/*
 * Checks the Start menu. It reads lifetime distance, obstacles passed and high score from the
 * stats preferences and shows them rounded in the info text. It centres its texts on screens under
 * 7 inches diagonal. Each button finishes the menu and starts its screen. The large-screen test
 * sets a 1280x800 dp configuration through Robolectric qualifiers.
 */
package com.ixdator.catmouse;

import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void menuShowsStoredStatsRounded() {
		// 12.5 shows as 13 and 99.4 as 99, so halves round up.
		preferences(R.string.shared_preferences_stats).edit()
			.putFloat("lifetimeDistance", 12.5f).putInt("lifetimeObstacles", 7).putFloat("highScore", 99.4f).commit();

		Start start = Robolectric.setupActivity(Start.class);

		TextView info = start.findViewById(R.id.infotext);
		TextView social = start.findViewById(R.id.socialText);
		assertEquals("Lifetime distance: 13\nObstacles passed: 7\nHigh score: 99", info.getText().toString());
		assertEquals("Offline", social.getText().toString());
		// The default screen is well under 7 in, so both texts are centred.
		assertEquals(Gravity.CENTER_HORIZONTAL, info.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.CENTER_HORIZONTAL, social.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void largeScreenKeepsTheLaidOutGravity() {
		Start start = Robolectric.setupActivity(Start.class);

		// At 1280x800 dp, Globals.DIAGONAL_INCHES reaches 7, so the layout's gravity is kept
		// rather than centred.
		assertTrue(Globals.DIAGONAL_INCHES >= 7.0);
		assertNotEquals(Gravity.CENTER_HORIZONTAL, ((TextView) start.findViewById(R.id.infotext)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void eachMenuButtonFinishesTheMenuAndOpensItsScreen() {
		String[] buttons = { "Play", "Credits", "Settings" };
		Class<?>[] screens = { Game.class, Credits.class, Settings.class };
		for (int i = 0; i < buttons.length; i++) {
			Start start = Robolectric.setupActivity(Start.class);
			click(start, buttons[i]);
			assertTrue(start.isFinishing());
			// Compares only the class named in the next started intent; the screen itself is not
			// launched.
			assertEquals(screens[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void creditsShowTheirTextAndBackOpensTheMenu() {
		Start start = Robolectric.setupActivity(Start.class);
		click(start, "Credits");
		Activity credits = next(start);

		// The credits layout's first child under the content frame is the TextView that holds the
		// credits.
		TextView text = (TextView) ((ViewGroup) credits.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("com.ixdator.catmouse"));
		press(credits, KeyEvent.KEYCODE_BACK);
		assertTrue(credits.isFinishing());
		// Back finishes Credits and starts Start afresh, which next() opens.
		assertTrue(next(credits) instanceof Start);
	}
}

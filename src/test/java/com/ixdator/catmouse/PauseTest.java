/*
 * Checks how the game pauses and resumes. Back, a volume key, losing window focus and a ringing
 * call each set getPause and show the buttons wrapper. Resume or Space hides the buttons and runs
 * a countdown on real-time timers, which waitFor lets pass. Escape exits to Start only while
 * paused with no countdown, and Exit, or Back after a hit, also opens Start. ring() sets the call
 * state through the TelephonyManager shadow and idles the looper so the change is delivered.
 */
package com.ixdator.catmouse;

import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseTest {

	private static int visibility(Game game, int id) {
		return game.findViewById(id).getVisibility();
	}

	private static void ring(Game game) {
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle(0);
	}

	@Test
	public void backPausesAndResumeCountsDownThenTheRunGoesOn() throws InterruptedException {
		Game game = play();
		frame(game);
		press(game, KeyEvent.KEYCODE_BACK);
		assertTrue(game.getPause());
		assertEquals(View.VISIBLE, visibility(game, R.id.buttonswrapper));
		// The first frame after pausing may still move; from then on, a frame adds no distance.
		frame(game);
		float distance = Globals.LIFETIME_DISTANCE;
		frame(game);
		assertEquals(distance, Globals.LIFETIME_DISTANCE, 0);

		click(game, "Resume");
		TextView countdown = game.findViewById(R.id.countdown);
		assertEquals(View.GONE, visibility(game, R.id.buttonswrapper));
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals("3", countdown.getText().toString());
		// The countdown shows 3 at once, 2 after 1.5 s, and is gone by 3.5 s.
		waitFor(1500);
		assertEquals("2", countdown.getText().toString());
		// Escape does nothing while the countdown runs.
		press(game, KeyEvent.KEYCODE_ESCAPE);
		assertFalse(game.isFinishing());

		waitFor(2000);
		assertEquals(View.GONE, countdown.getVisibility());
		assertFalse(game.getPause());
		frame(game);
		assertTrue(Globals.LIFETIME_DISTANCE > distance);
	}

	@Test
	public void aVolumeKeyPausesThenGoesToTheSystemAndSpaceOrEscapeAct() {
		Game game = play();
		frame(game);
		// The first volume press is consumed and pauses the game.
		assertTrue(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(game.getPause());
		assertEquals(View.VISIBLE, visibility(game, R.id.buttonswrapper));
		// Once the game is paused, a volume key is not handled, so the system gets it.
		assertFalse(key(game, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		frame(game);

		// Space acts like Resume and starts the countdown.
		press(game, KeyEvent.KEYCODE_SPACE);
		assertEquals(View.VISIBLE, visibility(game, R.id.countdown));
		// Back pauses again and drops the countdown, so Escape exits to the menu.
		press(game, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, visibility(game, R.id.countdown));
		press(game, KeyEvent.KEYCODE_ESCAPE);
		assertTrue(game.isFinishing());
		assertTrue(next(game) instanceof Start);
	}

	@Test
	public void losingFocusOrARingingCallPausesAndExitOpensTheMenu() {
		Game game = play();
		frame(game);
		game.onWindowFocusChanged(false);
		assertTrue(game.getPause());
		frame(game);
		click(game, "Exit");
		assertTrue(game.isFinishing());
		assertTrue(next(game) instanceof Start);

		game = play();
		frame(game);
		ring(game);
		assertTrue(game.getPause());
		assertEquals(View.VISIBLE, visibility(game, R.id.buttonswrapper));
	}

	@Test
	public void aGameLeftAndDestroyedNoLongerHearsCalls() {
		registerSounds();
		Start start = Robolectric.setupActivity(Start.class);
		click(start, "Play");
		// Builds Game through a controller so the test can pause, stop and destroy it; after that,
		// a ring must not pause it.
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class, shadowOf(start).getNextStartedActivity()).setup();
		Game game = controller.get();
		press(game, KeyEvent.KEYCODE_BACK);
		click(game, "Exit");
		controller.pause().stop().destroy();
		ring(game);
		assertFalse(game.getPause());
	}

	@Test
	public void afterAHitNothingPausesAndBackOpensTheMenu() {
		Game game = play();
		runUntilHit(game, 3000);
		// After a hit, neither focus loss nor a call shows the pause buttons.
		game.onWindowFocusChanged(false);
		ring(game);
		assertEquals(View.GONE, visibility(game, R.id.buttonswrapper));

		press(game, KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
		assertTrue(next(game) instanceof Start);
	}
}

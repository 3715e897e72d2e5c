/*
 * Checks the key-code cheat on a running game. The ten-key sequence turns on super mode, which
 * shows through getSuperMode, a figure drawn in TINT, and hits that add at least 20 points without
 * setting getCollision. Super mode is timed in real milliseconds, so the first test measures from
 * System.currentTimeMillis right after the last key. The second test shows that a touch or an
 * out-of-order key throws away the keys entered so far.
 */
package com.ixdator.catmouse;

import static android.view.KeyEvent.*;
import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheatTest {

	static final int TINT = 0xFFCC4C33;

	@Test
	public void theCodeGivesATintedSuperModeThatScoresHitsForTenSeconds() throws InterruptedException {
		Game game = play();
		frame(game);
		press(game, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_B, KEYCODE_A);
		// Timed right after the last key, so the later wait lands just past the ten seconds.
		long start = System.currentTimeMillis();
		assertTrue(game.getSuperMode());
		frame(game);
		assertNotEquals(-1, figureTop(TINT));

		// A hit obstacle is removed and gives 20 points instead of ending the run.
		boolean hit = false;
		// Draws frames for up to 8 s of real time, safely inside the mode. A single-frame rise of
		// 20 or more is read as a hit, and no frame may set collision meanwhile.
		while (!hit && System.currentTimeMillis() - start < 8000) {
			int before = score();
			frame(game);
			hit = score() - before >= 20;
			assertFalse(game.getCollision());
		}
		assertTrue(hit);

		// Sleeps out the rest of 10.2 s; for example, 6000 ms already spent means a 4200 ms sleep.
		waitFor(10200 - (System.currentTimeMillis() - start));
		assertFalse(game.getSuperMode());
	}

	@Test
	public void aTouchOrAWrongKeyStartsTheCodeOver() {
		Game game = play();
		frame(game);
		press(game, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
		// The touch falls between DOWN DOWN and the second half, so the completed keys don't
		// count.
		touch(game, MotionEvent.ACTION_DOWN);
		press(game, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_B, KEYCODE_A);
		assertFalse(game.getSuperMode());

		// A LEFT in place of the second DOWN breaks the code, and the keys after it don't begin a
		// new match with UP.
		press(game, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_B, KEYCODE_A);
		assertFalse(game.getSuperMode());

		// The full code right after two failures still works, so a failure leaves no partial
		// progress behind.
		press(game, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_RIGHT, KEYCODE_B, KEYCODE_A);
		assertTrue(game.getSuperMode());
	}
}

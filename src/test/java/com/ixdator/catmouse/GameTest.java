/*
 * Plays whole runs on the game screen and checks them through the drawn frames and the stored
 * stats. The colour constants must match pixels exactly: FIGURE for the figure while running or
 * jumping, HIT_FIGURE after a hit, and RETRY at one point near the centre after a hit. figureTop
 * measures jumps, and a smaller row means higher. After a hit, the stats in Globals are compared
 * with the stats and backup preference files.
 */
package com.ixdator.catmouse;

import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	static final int FIGURE = 0xFF1E63C8, HIT_FIGURE = 0xFFD32F2F, RETRY = 0xFF1565C0;

	@Test
	public void runMovesAndScoresUntilAHitThenStoresTheStats() {
		Game game = play();
		frame(game);
		// Each frame makes a new bitmap, so this reference keeps the first picture for the later
		// comparison.
		Bitmap first = screen;
		int firstScore = score();
		// Forty frames must raise the score and change the picture.
		for (int i = 0; i < 40; i++) {
			frame(game);
		}
		assertTrue(score() > firstScore);
		assertFalse(screen.sameAs(first));

		runUntilHit(game, 3000);
		assertTrue(game.getCollision());
		int height = screen.getHeight();
		// After a hit, the second text drawn is the obstacles line.
		assertTrue(texts.get(1).matches("Obstacles passed: \\d+"));
		assertNotEquals(-1, figureTop(HIT_FIGURE));
		// On a 1080x1920 frame the point is x = 540 - 135 + 2 = 407 and y = 960 - 108 + 2 = 854.
		assertEquals(RETRY, screen.getPixel(screen.getWidth() / 2 - screen.getWidth() / 8 + 2, height / 2 - screen.getWidth() / 10 + 2));

		SharedPreferences stats = preferences(R.string.shared_preferences_stats);
		assertEquals(Globals.HIGH_SCORE, stats.getFloat("highScore", 0), 0);
		// The last drawn score, rounded, equals the stored high score, so this run set it.
		assertEquals(score(), Math.round(Globals.HIGH_SCORE));
		assertEquals(Globals.LIFETIME_DISTANCE, stats.getFloat("lifetimeDistance", 0), 0);
		assertTrue(Globals.LIFETIME_DISTANCE > 0);
		assertEquals(Globals.LIFETIME_OBSTACLES, stats.getInt("lifetimeObstacles", -1));
		SharedPreferences backup = preferences(R.string.shared_preferences_backup);
		assertTrue(backup.contains("score") && backup.contains("distance") && backup.contains("obstacles"));
		// The default is the opposite of the expected value, so a missing key fails the check.
		assertEquals(Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP, backup.getBoolean("firstObstacle", !Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP));
		assertEquals(Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP, backup.getBoolean("flyingObstacle", !Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP));
	}

	@Test
	public void aHighScoreThatIsNotBeatenStaysStored() {
		// The stored high score is set above what the run reaches, so it must survive while
		// lifetime distance still grows.
		preferences(R.string.shared_preferences_stats).edit().putFloat("highScore", 1000000).commit();
		Game game = play();
		runUntilHit(game, 3000);

		SharedPreferences stats = preferences(R.string.shared_preferences_stats);
		assertEquals(1000000, stats.getFloat("highScore", 0), 0);
		assertTrue(stats.getFloat("lifetimeDistance", 0) > 0);
	}

	@Test
	public void aTouchOrAnUpReleaseAfterAHitStartsANewRun() {
		Game game = play();
		runUntilHit(game, 3000);
		frame(game);
		assertTrue(game.getCollision());

		// The restart shows up only after frames are drawn, so two are drawn before the check.
		touch(game, MotionEvent.ACTION_DOWN);
		touch(game, MotionEvent.ACTION_UP);
		frame(game);
		frame(game);
		assertFalse(game.getCollision());
		assertEquals(0, score());

		runUntilHit(game, 3000);
		frame(game);
		// A release of W alone, with no down before it, also starts a new run.
		key(game, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W);
		frame(game);
		frame(game);
		assertFalse(game.getCollision());
		assertEquals(0, score());
	}

	@Test
	public void aTapJumpsOnce() {
		Game game = play();
		frame(game);
		int ground = figureTop(FIGURE);

		touch(game, MotionEvent.ACTION_DOWN);
		touch(game, MotionEvent.ACTION_UP);
		frame(game);
		assertTrue(figureTop(FIGURE) < ground);
		int frames = 0;
		// Counts the frames spent above ground; more than ten in the air and then ten on the
		// ground means one tap gives a single long jump.
		while (figureTop(FIGURE) < ground) {
			frame(game);
			frames++;
		}
		for (int i = 0; i < 10; i++) {
			frame(game);
			assertEquals(ground, figureTop(FIGURE));
		}
		assertTrue(frames > 10);
	}

	@Test
	public void holdingOver300msJumpsBeforeTheRelease() throws InterruptedException {
		Game game = play();
		frame(game);
		int ground = figureTop(FIGURE);

		// While the touch is held, two quick frames stay on the ground; after 310 ms of real time
		// the jump starts with no ACTION_UP.
		touch(game, MotionEvent.ACTION_DOWN);
		frame(game);
		frame(game);
		assertEquals(ground, figureTop(FIGURE));
		Thread.sleep(310);
		frame(game);
		frame(game);
		assertTrue(figureTop(FIGURE) < ground);
	}

	@Test
	public void upAndWJump() {
		Game game = play();
		frame(game);
		int ground = figureTop(FIGURE);

		press(game, KeyEvent.KEYCODE_DPAD_UP);
		frame(game);
		assertTrue(figureTop(FIGURE) < ground);
		while (figureTop(FIGURE) < ground) {
			frame(game);
		}

		press(game, KeyEvent.KEYCODE_W);
		frame(game);
		assertTrue(figureTop(FIGURE) < ground);
	}

	@Test
	public void theColouredBackgroundIsDrawnOnlyWhenSet() {
		Game game = play();
		frame(game);
		// Alpha 0 at the centre means nothing is painted there without the setting.
		assertEquals(0, Color.alpha(screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2)));

		preferences(R.string.shared_preferences_general).edit().putBoolean("coloredBackground", true).commit();
		// play() opens Start again, which reads the changed preference.
		game = play();
		frame(game);
		int background = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
		assertEquals(255, Color.alpha(background));
		// The red channel is checked within 180 to 220 rather than for an exact colour.
		assertTrue(Color.red(background) >= 180 && Color.red(background) <= 220);
	}

	@Test
	public void aHarderDifficultyRunsFaster() {
		float[] distances = new float[2];
		// Globals.LIFETIME_DISTANCE is read after 40 frames, first at difficulty 0 and then at 1.
		for (int difficulty = 0; difficulty < 2; difficulty++) {
			preferences(R.string.shared_preferences_general).edit().putInt("difficulty", difficulty).commit();
			Game game = play();
			for (int i = 0; i < 40; i++) {
				frame(game);
			}
			distances[difficulty] = Globals.LIFETIME_DISTANCE;
		}
		assertTrue(distances[1] > distances[0]);
	}
}

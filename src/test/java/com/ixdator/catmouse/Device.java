/*
 * Drives the app's screens for the tests. play() registers the two sounds with the MediaPlayer
 * shadow, opens Start, clicks Play and builds Game from the intent that Start fired. frame() draws
 * the game view into a fresh bitmap while recording every drawText call, then advances the main
 * looper a few milliseconds so the game's posted redraw runs. screen and texts hold that last
 * frame for figureTop and score. Keys go out as down/up pairs and touches at a fixed point, and
 * waitFor sleeps in real time for timers that run on the wall clock.
 */
package com.ixdator.catmouse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part in the tests: opens the screens the app starts, clicks, sends keys and
 * touches, and draws the game's frames.
 */
final class Device {

	/** What the last frame drew: the picture and its texts. */
	static Bitmap screen;
	/**
	 * Cleared at every frame and filled in draw order, so index 0 is the first text drawn; score()
	 * depends on that.
	 */
	static final List<String> texts = new ArrayList<>();

	/**
	 * Opens the preferences file whose name is the given string resource, in private mode, the
	 * same file the app reads by that name.
	 */
	static SharedPreferences preferences(int name) {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(name), Context.MODE_PRIVATE);
	}

	/** The data source that MediaPlayer.create gives a raw resource. */
	static DataSource sound(int id) {
		return DataSource.toDataSource("android.resource://com.ixdator.catmouse/" + id);
	}

	/** The device's media decoder knows the game's two sounds. */
	static void registerSounds() {
		for (int id : new int[] { R.raw.backgroundv4, R.raw.collisioncoursev2 }) {
			// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so players
			// for these sources prepare at once.
			ShadowMediaPlayer.addMediaInfo(sound(id), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** Opens the screen that the given one started last. */
	static Activity next(Activity from) {
		// If the screen started nothing, the intent is null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			// Loads the class named in the intent's component and runs it through setup (create,
			// start, resume, visible) with that same intent, so its extras reach the new screen.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(screen, intent).setup().get();
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void click(Activity activity, String text) {
		// Buttons are TextViews, so this finds a button by its label anywhere in the window.
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view shows " + text);
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		// Depth-first, children in order; the first TextView whose text equals the string wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Launches the menu, presses Play and opens the game. */
	static Game play() {
		// Must come before the game is created, or its players have no media info to load.
		registerSounds();
		Start start = Robolectric.setupActivity(Start.class);
		click(start, "Play");
		return (Game) next(start);
	}

	static void touch(Activity activity, int action) {
		long now = SystemClock.uptimeMillis();
		// One pointer at (10, 10) with no meta state; down and event time are both now.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	static boolean key(Activity activity, int action, int keyCode) {
		// Returns whether the screen handled the key; PauseTest checks this for volume keys.
		return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	static void press(Activity activity, int... keyCodes) {
		for (int keyCode : keyCodes) {
			key(activity, KeyEvent.ACTION_DOWN, keyCode);
			key(activity, KeyEvent.ACTION_UP, keyCode);
		}
	}

	/** One frame: draws the game view, then runs the redraw it posts. */
	static void frame(Game game) {
		View view = game.findViewById(R.id.game_view);
		// A new bitmap every frame, sized to the laid-out view; a view with zero width or height
		// makes createBitmap throw.
		screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		texts.clear();
		// Only this drawText overload is recorded, and the text still gets drawn.
		view.draw(new Canvas(screen) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		});
		// 5 ms of looper time lets the redraw that the game posted run before the next frame.
		idle(5);
	}

	/** Draws frames until the run ends in a hit, at most the given number. */
	static void runUntilHit(Game game, int frames) {
		// Stops at the first frame that sets collision, or at the limit; callers assert which one
		// happened.
		for (int i = 0; i < frames && !game.getCollision(); i++) {
			frame(game);
		}
	}

	/** The top row of the figure in the last frame, drawn in the given colour; -1 where it isn't. */
	static int figureTop(int color) {
		// Scans one column, a tenth of the width plus one, from the top down; on a 1080-wide frame
		// that is column 109. The first pixel of exactly this colour gives the row.
		int x = screen.getWidth() / 10 + 1;
		for (int y = 0; y < screen.getHeight(); y++) {
			if (screen.getPixel(x, y) == color) {
				return y;
			}
		}
		return -1;
	}

	/** The score drawn at the top right in the last frame. */
	static int score() {
		// The first drawn text is the score, with any " HI" suffix removed; any other text makes
		// parseInt throw.
		return Integer.parseInt(texts.get(0).replace(" HI", ""));
	}

	static void idle(long millis) {
		// Moves the looper's clock forward and runs every message that falls due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits in real time for the game's timers, then runs what they posted. */
	static void waitFor(long millis) throws InterruptedException {
		Thread.sleep(millis);
		// idle(0) runs only what is already due after the sleep.
		idle(0);
	}
}

/*
 * Checks the game's audio through Robolectric's MediaPlayer shadow. Device.play registers the two
 * raw sounds so the shadow can create players for them. Each test then reads the current player
 * from getCatmouseBeat and checks its data source and its playing and looping flags. The player is
 * fetched again after each step because the collision sound comes back as a different player.
 * Audio is switched through the general preferences before play(), and music from another app is
 * faked through the AudioManager shadow.
 */
package com.ixdator.catmouse;

import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioTest {

	@Test
	public void theMusicLoopsDuringARunAndTheCollisionSoundReplacesIt() {
		Game game = play();
		MediaPlayer music = game.getCatmouseBeat();
		assertEquals(sound(R.raw.backgroundv4), shadowOf(music).getDataSource());
		assertTrue(music.isPlaying());
		assertTrue(music.isLooping());

		// A hit swaps the looping music for a collision player that plays once.
		runUntilHit(game, 3000);
		MediaPlayer collision = game.getCatmouseBeat();
		assertEquals(sound(R.raw.collisioncoursev2), shadowOf(collision).getDataSource());
		assertTrue(collision.isPlaying());
		assertFalse(collision.isLooping());
	}

	@Test
	public void theMusicPausesAndRestartsWithTheGame() throws InterruptedException {
		Game game = play();
		frame(game);
		press(game, KeyEvent.KEYCODE_BACK);
		frame(game);
		assertFalse(game.getCatmouseBeat().isPlaying());

		click(game, "Resume");
		// Sleeps in real time past the three-second resume countdown; PauseTest shows the
		// countdown is gone by 3.5 s.
		waitFor(3500);
		assertTrue(game.getCatmouseBeat().isPlaying());
	}

	@Test
	public void noGameAudioWhenItIsOffOrOtherMusicPlays() throws InterruptedException {
		preferences(R.string.shared_preferences_general).edit().putBoolean("audio", false).commit();
		Game game = play();
		runUntilHit(game, 3000);
		// With audio off no player exists at all, even after a hit.
		assertNull(game.getCatmouseBeat());

		preferences(R.string.shared_preferences_general).edit().putBoolean("audio", true).commit();
		game = play();
		frame(game);
		press(game, KeyEvent.KEYCODE_BACK);
		frame(game);
		// Another app's music counts as active before Resume, so after the countdown the game
		// turns Globals.AUDIO off and leaves its player stopped.
		shadowOf((AudioManager) game.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		click(game, "Resume");
		waitFor(3500);
		assertFalse(Globals.AUDIO);
		assertFalse(game.getCatmouseBeat().isPlaying());
	}
}

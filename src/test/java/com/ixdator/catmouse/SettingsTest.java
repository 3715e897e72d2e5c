/*
 * Drives the Settings screen, opened with Start's Settings button. Buttons are clicked by their
 * label text and read back by id. Each click stores the new value in the general preferences at
 * once, but Globals take the stored values only when Start is created again. Difficulty cycles
 * easy, hardcore, xtreme, then back to easy.
 */
package com.ixdator.catmouse;

import static com.ixdator.catmouse.Device.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static SharedPreferences general() {
		return preferences(R.string.shared_preferences_general);
	}

	private static Settings openSettings() {
		Start start = Robolectric.setupActivity(Start.class);
		click(start, "Settings");
		return (Settings) next(start);
	}

	private static String text(Settings settings, int id) {
		return ((Button) settings.findViewById(id)).getText().toString();
	}

	@Test
	public void buttonsToggleAndStoreTheSettingsThatTheNextStartReads() {
		Settings settings = openSettings();
		// These are the labels when the preferences are empty.
		assertEquals("Coloured background: off", text(settings, R.id.togglecoloredbackgroundbutton));
		assertEquals("Audio: on", text(settings, R.id.toggleaudio));
		assertEquals("Difficulty: easy", text(settings, R.id.difficulty));

		// Clicks by exact label, so each click also checks the label shown before it.
		click(settings, "Coloured background: off");
		click(settings, "Audio: on");
		click(settings, "Difficulty: easy");
		assertEquals("Coloured background: on", text(settings, R.id.togglecoloredbackgroundbutton));
		assertEquals("Audio: off", text(settings, R.id.toggleaudio));
		assertEquals("Difficulty: hardcore", text(settings, R.id.difficulty));
		assertTrue(general().getBoolean("coloredBackground", false));
		assertFalse(general().getBoolean("audio", true));
		assertEquals(Globals.DIFFICULTY_HARDCORE, general().getInt("difficulty", -1));

		// Leaving opens the menu, which reads the stored values again.
		press(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(settings.isFinishing());
		// Sets Globals by hand to the opposite values, so the checks below pass only if the new
		// Start reloads them from the preferences.
		Globals.COLORED_BACKGROUND = false;
		Globals.AUDIO = true;
		Globals.DIFFICULTY = Globals.DIFFICULTY_EASY;
		assertTrue(next(settings) instanceof Start);
		assertTrue(Globals.COLORED_BACKGROUND);
		assertFalse(Globals.AUDIO);
		assertEquals(Globals.DIFFICULTY_HARDCORE, Globals.DIFFICULTY);
	}

	@Test
	public void difficultyCyclesAndAStoredValueOutOfRangeWrapsToEasy() {
		Settings settings = openSettings();
		click(settings, "Difficulty: easy");
		click(settings, "Difficulty: hardcore");
		assertEquals("Difficulty: xtreme", text(settings, R.id.difficulty));
		click(settings, "Difficulty: xtreme");
		assertEquals("Difficulty: easy", text(settings, R.id.difficulty));

		// With 5 stored, out of range, the button shows an empty label.
		general().edit().putInt("difficulty", 5).commit();
		settings = openSettings();
		assertEquals("", text(settings, R.id.difficulty));
		// With no label to match, the click goes by id; it wraps to easy and stores that value.
		settings.findViewById(R.id.difficulty).performClick();
		assertEquals("Difficulty: easy", text(settings, R.id.difficulty));
		assertEquals(Globals.DIFFICULTY_EASY, general().getInt("difficulty", -1));
	}
}

/*
 * Settings screen that flips the colored-background and audio flags in Globals and cycles the
 * difficulty. Each new value is written to the general preferences under the keys Start reads, and
 * the matching button is relabeled. The labels come from Globals as Start loaded them.
 */
package com.ixdator.catmouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Changes states for app settings (e.g. value for colored background)
 * Class Settings extends android.app.Activity
 */

public class Settings extends Activity {
	
	private Button toggleColoredBackground, toggleAudio, setDifficulty;
	private SharedPreferences.Editor generalEditor;
	
	@Override
	/** onCreate */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		
		SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.shared_preferences_general), Context.MODE_PRIVATE);
		// All three handlers reuse this one editor. apply() writes asynchronously, but Globals
		// changes at once, so labels and play see the new value immediately.
		generalEditor = settings.edit();
		
		toggleColoredBackground = (Button)findViewById(R.id.togglecoloredbackgroundbutton);
		toggleAudio = (Button)findViewById(R.id.toggleaudio);
		setDifficulty = (Button)findViewById(R.id.difficulty);
		
		// Labels are set from Globals so they match the saved state on entry.
		setColoredBackgroundButtonText();
		setAudioButtonText();
		setDifficultyStateText();
	}
	
	public void changeColorBackgroundState(View view) {
		Globals.COLORED_BACKGROUND = !Globals.COLORED_BACKGROUND;
		generalEditor.putBoolean("coloredBackground", Globals.COLORED_BACKGROUND);
		generalEditor.apply();
		setColoredBackgroundButtonText();
	}
	
	public void setColoredBackgroundButtonText() {
		if(Globals.COLORED_BACKGROUND) {
			toggleColoredBackground.setText(R.string.settings_color_background_on);
		}
		else {
			toggleColoredBackground.setText(R.string.settings_color_background_off);
		}
	}
	
	public void changeAudioState(View view) {
		Globals.AUDIO = !Globals.AUDIO;
		generalEditor.putBoolean("audio", Globals.AUDIO);
		generalEditor.apply();
		setAudioButtonText();
	}
	
	public void setAudioButtonText() {
		if(Globals.AUDIO) {
			toggleAudio.setText(R.string.settings_audio_on);
		}
		else {
			toggleAudio.setText(R.string.settings_audio_off);
		}
	}
	
	public void changeDifficultyState(View view) {
		
		// Cycles 0, 1, 2, then 0: from XTREME (2) the increment gives 3, which reaches
		// DIFFICULTY_MAXSTATE and wraps to EASY.
		Globals.DIFFICULTY++;
		
		if(Globals.DIFFICULTY >= Globals.DIFFICULTY_MAXSTATE) {
			Globals.DIFFICULTY = Globals.DIFFICULTY_EASY;
		}
		
		generalEditor.putInt("difficulty", Globals.DIFFICULTY);
		generalEditor.apply();
		setDifficultyStateText();
	}
	
	public void setDifficultyStateText() {
		// A value outside 0 to 2 leaves the label unchanged.
		if(Globals.DIFFICULTY == Globals.DIFFICULTY_EASY) {
			setDifficulty.setText(R.string.settings_difficulty_easy);
		}
		else if(Globals.DIFFICULTY == Globals.DIFFICULTY_HARDCORE) {
			setDifficulty.setText(R.string.settings_difficulty_hardcore);
		}
		else if(Globals.DIFFICULTY == Globals.DIFFICULTY_XTREME) {
			setDifficulty.setText(R.string.settings_difficulty_xtreme);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Start finished itself when it opened this screen, so back starts a new one.
		finish();
        startActivity(new Intent(this, Start.class));
	}
}

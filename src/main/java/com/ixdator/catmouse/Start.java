/*
 * Menu screen that, on each creation, measures the display diagonal and loads settings, stats and
 * achievement backups from three preference files into Globals. It then shows the stats line. Its
 * button handlers finish it and open the game, credits or settings.
 */
package com.ixdator.catmouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Activity holding information, menu buttons and high score
 * Class Start extends android.app.Activity
 */

public class Start extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_start);
	    
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    
	    // Pixels divided by dots per inch give each side in inches. For example, 1080 x 1920 at
	    // 420 dpi is 2.57 by 4.57 in, a diagonal of about 5.24 in.
	    double yInches= displayMetrics.heightPixels/displayMetrics.ydpi;
	    double xInches= displayMetrics.widthPixels/displayMetrics.xdpi;
	    Globals.DIAGONAL_INCHES = Math.sqrt(xInches*xInches + yInches*yInches);
	    
	   	SharedPreferences general = getSharedPreferences(this.getResources().getString(R.string.shared_preferences_general), Context.MODE_PRIVATE);
   		// Defaults on first run are background off, audio on and easy. Stats and backups start at
   		// zero or false.
   		Globals.COLORED_BACKGROUND = general.getBoolean("coloredBackground", false);
   		Globals.AUDIO = general.getBoolean("audio", true);
   		Globals.DIFFICULTY = general.getInt("difficulty", Globals.DIFFICULTY_EASY);
        
		SharedPreferences stats = getSharedPreferences(this.getResources().getString(R.string.shared_preferences_stats), Context.MODE_PRIVATE);
		Globals.HIGH_SCORE = stats.getFloat("highScore", 0);
		Globals.LIFETIME_DISTANCE = stats.getFloat("lifetimeDistance", 0);
		Globals.LIFETIME_OBSTACLES = stats.getInt("lifetimeObstacles", 0);
        
        SharedPreferences achievements = getSharedPreferences(getResources().getString(R.string.shared_preferences_backup), Context.MODE_PRIVATE);
		Globals.SCORE_ACHIEVEMENTS_BACKUP = achievements.getInt("score", 0);
		Globals.DISTANCE_ACHIEVEMENTS_BACKUP = achievements.getInt("distance", 0);
		Globals.FIRST_OBSTACLE_ACHIEVEMENT_BACKUP = achievements.getBoolean("firstObstacle", false);
		Globals.FLYING_OBSTACLE_ACHIEVEMENT_BACKUP = achievements.getBoolean("flyingObstacle", false);
    
	   	setTexts();
	}
	
	public void setTexts() {
		
        TextView infoText = (TextView) findViewById(R.id.infotext);
        TextView socialText = (TextView) findViewById(R.id.socialText);
        
        // Screens under 7 in diagonal center both texts horizontally; the 5.24 in example would.
        if(Globals.DIAGONAL_INCHES < 7.0) {
        	infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        	socialText.setGravity(Gravity.CENTER_HORIZONTAL);
        }

    	// Rounded to whole numbers for the stats string, so 1234.6 shows as 1235.
    	int lifeDistance = Math.round(Globals.LIFETIME_DISTANCE);
    	int score = Math.round(Globals.HIGH_SCORE);
    	
        infoText.setText(getResources().getString(R.string.stats, lifeDistance, Globals.LIFETIME_OBSTACLES, score));
        
        socialText.setText(R.string.gpg_connection_state_offline);
	}
	
	public void startGame(View w) {
        // Finishing first removes the menu, so the next screen must start Start again to return.
        finish();
        startActivity(new Intent(this, Game.class));
    }
    
    public void startCredits(View w) {
        finish();
        startActivity(new Intent(this, Credits.class));
    }
    
    public void startSettings(View w) {
        finish();
        startActivity(new Intent(this, Settings.class));
    }
}

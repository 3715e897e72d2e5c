/*
 * Runs the play screen: it adds a GameCanvas beneath the layout's pause buttons and countdown, and
 * keeps the flags for pause, collision, isValid, superMode and action, with the press and release
 * times, behind public accessors. While play runs, touch and key input turn presses into the
 * action string "down" and "up" with timestamps. Once play stops, the same input drives resume,
 * exit and a cheat key sequence. Focus loss, a ringing call, back or a volume key pauses play, and
 * resuming runs a three-step countdown on a Timer whose ticks are posted to the UI thread. The
 * cheat's delayed tasks share that timer field, so pausing cancels whichever is pending.
 */
package com.ixdator.catmouse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class Game extends android.app.Activity
 */

public class Game extends Activity {

	/**
	 * pause stops input from changing action. While collision is set, back exits to Start and a
	 * release clears pause instead. isValid is a one-shot permit: each resume or restart that uses
	 * it sets it false.
	 */
	private boolean isValid, superMode, collision, pause;
	private TextView countdownView;
	private MediaPlayer catmouseBeat;
	/**
	 * Set to "down" on a press and "up" on the release. A press is taken only from "up" or "none",
	 * so holding or repeating keeps the first actionDownTime.
	 */
	private String action;
	private long actionDownTime, actionUpTime;
	private Timer timer;
	/**
	 * 4 means no countdown is running. resumeGame steps it through 3, 2, 1 and 0 on one-second
	 * ticks, then sets it back to 4. The cheat steps require 4.
	 */
	private int timerRun = 4;
	private SharedPreferences.Editor statsEditor, backupEditor;
	private LinearLayout buttonsWrapperView;
	private ColorFilter superModeFilter;
	private View gameView;
	private PhoneStateListener phoneStateListener;
	
	// states
	private final int stateBackground = 1, stateBackPressed = 2, stateCall = 3, stateVolumePressed = 4;
	
	// "UP,UP,DOWN,DOWN,LEFT,RIGHT,LEFT,RIGHT,B,A" for superMode 
	private int konamiState = 0;
	
	// setters and getters
	
	public void setValid(boolean value) { isValid = value; }
	
	/**
	 * MediaPlayer.create returns null when it fails, which the null checks before start, pause and
	 * release allow for.
	 */
	public void setCatmouseBeat(int resource) { catmouseBeat = MediaPlayer.create(this, resource); }
	
	public void setSuperMode(boolean value) { superMode = value; }
	
	public void setAction(String value) { action = value; }
	
	public void setCollision(boolean value) { collision = value; }
	
	public void setPause(boolean value) { pause = value; }
	
	public boolean getValid() { return isValid; }
	
	public MediaPlayer getCatmouseBeat() { return catmouseBeat; }
	
	public boolean getSuperMode() { return superMode; }
	
	/**
	 * Non-null only during the first 9 s of the cheat; pauseGame clears it.
	 */
	public ColorFilter getSuperModeFilter() { return superModeFilter; }
	
	public String getAction() { return action; }
	
	public long getActionDownTime() { return actionDownTime; }
	
	public long getActionUpTime() { return actionUpTime; }
	
	public boolean getCollision() { return collision; }
	
	public boolean getPause() { return pause; }
	
	/**
	 * Checks for any audio stream that's playing and acts accordingly
	 */
	public void avoidAudioConflicts() {
		
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		// Music already active when this runs turns the game's audio off in Globals only. Nothing
		// is written to preferences, so Start restores the saved value the next time it is
		// created.
		if(audioManager.isMusicActive()) {

			if(Globals.AUDIO) {
				Globals.AUDIO = false;
			}		
		}
	}
	
	public SharedPreferences.Editor getStatsEditor() { return statsEditor; }
	
	public SharedPreferences.Editor getBackupEditor() { return backupEditor; }
	
	/** onCreate */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gaming_view);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		avoidAudioConflicts();
		
		// Both editors are made once here and handed out by the getters below.
		SharedPreferences stats = getSharedPreferences(getResources().getString(R.string.shared_preferences_stats), Context.MODE_PRIVATE);
		statsEditor = stats.edit();
        
		SharedPreferences achievements = getSharedPreferences(getResources().getString(R.string.shared_preferences_backup), Context.MODE_PRIVATE);
		backupEditor = achievements.edit();
			
		RelativeLayout baseLayout = (RelativeLayout) findViewById(R.id.game_layout);
		
		GameCanvas gameCanvas = new GameCanvas(this, null);
		gameCanvas.setId(R.id.game_view);
		gameCanvas.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Index 0 puts the canvas first among the RelativeLayout's children, so the pause buttons
		// and countdown from the layout draw above it.
		baseLayout.addView(gameCanvas, 0);
		
		gameView = findViewById(R.id.game_view);
		buttonsWrapperView = (LinearLayout) findViewById(R.id.buttonswrapper);
		countdownView = (TextView) findViewById(R.id.countdown);

		phoneStateListener = new PhoneStateListener() {
			
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Only ringing pauses. Answering or ending a call leaves the state alone, and
				// nothing is paused once a collision is set.
				if(state == TelephonyManager.CALL_STATE_RINGING) {
					if(!collision) {
						pauseGame(stateCall);
					}
				}
				super.onCallStateChanged(state, incomingNumber);
			}
			
		};
		
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Stays registered until onDestroy sets LISTEN_NONE.
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    // Losing focus while playing counts as a background pause, which also turns superMode on.
	    if (hasFocus == false && !collision) {
	    	pauseGame(stateBackground);
	    }
	}
	
	@Override
	public void onDestroy() {
		pause = false;
		if(catmouseBeat != null) {
			catmouseBeat.release();
			catmouseBeat = null;
		}
		// Left registered, the listener would still pause this activity on a call. Left running,
		// the timer would keep its thread and run pending cheat steps after the activity is gone.
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Click handler shared by the resume and exit buttons, told apart by view id. Resume goes
	 * through only while isValid is set and clears it, so a second tap cannot start another
	 * countdown.
	 */
	public void buttonActions(View view) { 
		switch(view.getId()) {
			case R.id.resume:
				if(isValid) {
					isValid = false;
					resumeGame();
				}
				break;
			case R.id.exit:
				finish();
		        startActivity(new Intent(this, Start.class));
				break;
		}
	}
	
	public void resumeGame() {
		
		buttonsWrapperView.setVisibility(View.GONE);
		countdownView.setVisibility(View.VISIBLE);
		// timerRun is 4 here, so 3 shows at once.
		countdownView.setText(Integer.toString(timerRun - 1));
		
		timer = new Timer();
		
		// Trace: after 1 s timerRun is 3 and 2 shows, then 2 and 1 shows. At 1 the countdown
		// hides, play unpauses, music starts if audio is on and the canvas redraws. At 0 superMode
		// clears, timerRun resets to 4 and the task stops. Play thus resumes 3 s after the tap,
		// and superMode, if pauseGame set it, lasts 1 s more.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	timerRun--;
				    	if(timerRun == 0) {
				    		superMode = false;
				    		timerRun = 4;
				    		// This cancel() resolves to the enclosing TimerTask and stops further
				    		// ticks. The Timer itself is cancelled later by pauseGame or the
				    		// cheat.
				    		cancel();
				    	}
				    	else if(timerRun == 1) {
				    		countdownView.setVisibility(View.GONE);
				    		pause = false;
				    		if(Globals.AUDIO) {
				    			if(catmouseBeat != null)
				    				catmouseBeat.start();
				    		}		
				    		gameView.invalidate();
				    	}
				    	else {
				    		countdownView.setText(Integer.toString(timerRun - 1));				    			
				    	}
				    }
				});	
			}
		}, 1000, 1000);
		
		// Checked again because another app may have started music during the pause.
		avoidAudioConflicts();
	}
	
	public void pauseGame(int state) {
			
		superModeFilter = null;
		
		// Background and call pauses set superMode, while back and volume clear it. Either way the
		// countdown's last tick clears it after resume.
		if(state != stateBackPressed && state != stateVolumePressed) {
			superMode = true;	
		}
		else {
			superMode = false;
		}
		
		// Cancelling stops a running countdown or the pending cheat tasks. timerRun goes back to 4
		// so the next resume shows 3 and the cheat checks see no countdown.
		if(timer != null) {
			countdownView.setVisibility(View.GONE);
			timerRun = 4;
			timer.cancel();
		}

		if(catmouseBeat != null) {
			if(catmouseBeat.isPlaying() == true) {	
		    	catmouseBeat.pause();
			}
		}
			
    	pause = true;
    	buttonsWrapperView.setVisibility(View.VISIBLE);
	}
	
	@Override
	/** Click action */	
	public boolean onTouchEvent(MotionEvent event) {
		
		// Any touch breaks the cheat sequence.
		konamiState = 0;
		
		switch(event.getAction()) {
		
	        case MotionEvent.ACTION_DOWN:
	        	
	        	if(!pause) {
			    	if(action.equals("up") || action.equals("none")) {
						action = "down";
						actionDownTime = System.currentTimeMillis();
					}
	        	}
				break;
	        	
	        case MotionEvent.ACTION_UP:
	        	
	        	// After a collision, a release clears pause and, if isValid allows, uses it up to
	        	// redraw. The action string is left untouched.
	        	if(collision) {
	        		pause = false;

	    			if(isValid) {
						isValid = false;
						gameView.invalidate();
					}
	    			
	        		break;
				}	
				
			    if(!pause) {		
			    	if(action.equals("down")) {
						action = "up";
						actionUpTime = System.currentTimeMillis();
					}
			    }
			    
				break;
		} 
		return true;
	}
	
	@Override
	/** Volume, up, W, space, back button, escape actions */
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Returning true consumes the key. Only volume keys while paused or collided return false,
		// so the system still changes the volume then. Every ACTION_DOWN branch ends in break or
		// return, so none falls into ACTION_UP.
		int keyCode = event.getKeyCode();
		
	    switch (event.getAction()) {
	        case KeyEvent.ACTION_DOWN:
	        	
	        	if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_W) {
	        		
			    	if(!pause) {
				    	if(action.equals("up") || action.equals("none")) {
							action = "down";
							actionDownTime = System.currentTimeMillis();
						}
			    	}
			    	
			    	// W gives the same action as up, but only DPAD_UP advances the cheat, and only
			    	// from states 0 and 1. An up at any later state neither advances nor resets
			    	// it.
			    	if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			    		if(!pause) {
				    		if(konamiState >= 0 && konamiState <= 1) {
				        	    konamiState++;
				    		}
				    	}
			    	}	
			    	
			    	break;
	        	}
	        	
	        	else if(((keyCode == KeyEvent.KEYCODE_DPAD_DOWN && konamiState >= 2 && konamiState <= 3) ||
	        					(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && (konamiState == 4 || konamiState == 6)) ||
	        						(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && (konamiState == 5 || konamiState == 7)) ||
	        							(keyCode == KeyEvent.KEYCODE_B && konamiState == 8)) &&
	        								!pause && !collision && timerRun == 4) {
	        		// Down at 2 and 3, left at 4 and 6, right at 5 and 7, and B at 8 each advance
	        		// by one. A wrong key at any state falls to the last else and resets to 0.
	        		konamiState++;
	        		break;
	        	}
	        	
	        	else if(keyCode == KeyEvent.KEYCODE_A && konamiState == 9 && !pause &&
	        			!collision && timerRun == 4) {
	        		konamiState++;
	        		// Completion leaves konamiState at 10, so no step matches until the 10 s task
	        		// resets it. The filter goes after 9 s and superMode after 10 s, both on the UI
	        		// thread. A timer left from an earlier countdown or cheat is cancelled first.
	        		superMode = true;
	        		// SRC_IN keeps each drawn pixel's alpha and replaces its color with this one.
	        		superModeFilter = new PorterDuffColorFilter(Color.parseColor("#CC4C33"), PorterDuff.Mode.SRC_IN);
    				if(timer != null) {
    					timer.cancel();
    				}
    				timer = new Timer();
    				timer.schedule(new TimerTask() {
    					@Override
    					public void run() {
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								superModeFilter = null;
    							}
    						});
    				    }
    				}, 9000);
    				timer.schedule(new TimerTask() {
    					@Override
    					public void run() {
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								konamiState = 0;
    								superMode = false;
    							}
    						});
    				    }
    				}, 10000);
    				break;
	        	}
	        	
	        	else if(keyCode == KeyEvent.KEYCODE_BACK) {
	        		// After a collision, back leaves for Start. Otherwise it pauses with superMode
	        		// off.
	        		if(collision) {
		        		finish();
				        startActivity(new Intent(this, Start.class));
	        		}
	        		else {
	        			pauseGame(stateBackPressed);
	        		}
	        		konamiState = 0;
	        		break;
	        	}
	        	
	        	else if((pause || collision) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
	        		return false;
	        	}
	        	
	        	else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
	        		// During play a volume key pauses the game and is consumed, so the volume does
	        		// not change.
	        		pauseGame(stateVolumePressed);
	        		break;
	        	}
	        	
	        	else {
	        		konamiState = 0;
	        		break;
	        	}
	        	
	        case KeyEvent.ACTION_UP:
	        	
			    if(keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_W) {
			   
				    // Releasing up or W after a collision clears pause and the cheat state, and
				    // uses isValid, if set, to redraw.
				    if(collision) {
						konamiState = 0;
		        		pause = false;
		        		if(isValid) {
							isValid = false;
							gameView.invalidate();
						}
		        		break;
					}
			    	
			    	if(!pause) {
				    	if(action.equals("down")) {
							action = "up";
							actionUpTime = System.currentTimeMillis();
						}
			    	}
			    	
				    break;
			    }
			    else if((pause || collision) && keyCode == KeyEvent.KEYCODE_SPACE && isValid) {
					isValid = false;

					if(collision) {
						pause = false;
						konamiState = 0;
						break;
					}
					else {
						resumeGame();
						break;
					}
			    }
		    	else if(pause || collision) {
		    		// Escape exits only when no countdown is running.
		    		if(keyCode == KeyEvent.KEYCODE_ESCAPE && timerRun == 4) {
		        		finish();
				        startActivity(new Intent(this, Start.class));
		        	}
		    	}
		} 
		return true;
	} 
}

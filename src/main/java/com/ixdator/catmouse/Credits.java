/*
 * Shows the credits layout, and on Back finishes itself and starts the Start menu as a new screen
 * rather than returning through the back stack.
 */
package com.ixdator.catmouse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows the credits text
 * Class Credits extends android.app.Activity
 */

public class Credits extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credits);
	}
	
	@Override
	public void onBackPressed() {
		// Start finished itself when opening the credits, so it is relaunched rather than returned
		// to.
		finish();
		startActivity(new Intent(this, Start.class));
	}
}

package com.ixdator.catmouse;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void menuShowsStoredStatsRounded() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.shared_preferences_stats), Context.MODE_PRIVATE).edit()
			.putFloat("lifetimeDistance", 12.5f).putInt("lifetimeObstacles", 7).putFloat("highScore", 99.4f).commit();

		Start start = Robolectric.setupActivity(Start.class);

		TextView info = start.findViewById(R.id.infotext);
		TextView social = start.findViewById(R.id.socialText);
		assertEquals("Lifetime distance: 13\nObstacles passed: 7\nHigh score: 99", info.getText().toString());
		assertEquals("Offline", social.getText().toString());
		// The default screen is well under 7 in, so both texts are centred.
		assertEquals(Gravity.CENTER_HORIZONTAL, info.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Gravity.CENTER_HORIZONTAL, social.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}
}

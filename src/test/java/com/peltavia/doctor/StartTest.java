/*
 * Checks that the app runs as MyApplication, that the package's launcher entry points to
 * WelcomeActivity, and that the welcome screen shows the app name.
 */
package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherStartsWelcomeScreenInMyApplication() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.peltavia.doctor");
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The splash text is read as the first child of the content view's first child, so this
		// depends on how the welcome layout nests its views.
		TextView splash = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(activity.getString(R.string.app_name), splash.getText().toString());
	}
}

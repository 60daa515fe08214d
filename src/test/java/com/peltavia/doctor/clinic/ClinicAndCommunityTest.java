/*
 * Robolectric tests that open the main screen as a stored doctor on one bottom tab and check what
 * that tab's views do. mainOnTab stores the user, sets up MainActivity, clicks the tab and waits
 * for a view that belongs to that tab, so both tests start from a screen whose content is already
 * there; each test gets a fresh stub server from the rule.
 */
package com.peltavia.doctor.clinic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.peltavia.doctor.MainActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.Screens;
import com.peltavia.doctor.StubServerRule;
import com.peltavia.doctor.WelcomeActivityTest;
import com.peltavia.doctor.circle.PublishPriceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClinicAndCommunityTest {
	@Rule
	public StubServerRule server = new StubServerRule();

	static MainActivity mainOnTab(int tab, int viewOnTab) {
		WelcomeActivityTest.storeUser("seed-token-1", "1", "张明");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, tab);
		// The wait is polled because the tab's view may be absent right after the click; callers
		// can then look up viewOnTab without a null check.
		StubServerRule.waitUntil(() -> main.findViewById(viewOnTab) != null);
		return main;
	}
	@Test
	public void clinicTabSwitchesTabsAndOpensClinicAndAddClinic() {
		MainActivity main = mainOnTab(R.id.main_radio_clinic, R.id.clinic_list);
		ListView list = (ListView) main.findViewById(R.id.clinic_list);
		// Two rows are expected from the stub server's data, and the unfinished filter is the one
		// selected when the tab opens.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(main.findViewById(R.id.clinic_unfinished_text).isSelected());
		Screens.click(main, R.id.clinic_finished_text);
		assertTrue(main.findViewById(R.id.clinic_finished_text).isSelected());
		assertFalse(main.findViewById(R.id.clinic_unfinished_text).isSelected());

		// Row 1 of the list opens a ClinicActivity, and that activity's add button starts
		// AddClinicActivity.
		Screens.clickItem(list, 1);
		Screens.opened(main, ClinicActivity.class);
		Screens.click(main, R.id.clinic_add_btn);
		Screens.opened(main, AddClinicActivity.class);
	}

	@Test
	public void communityTabOpensPublishing() {
		MainActivity main = mainOnTab(R.id.main_radio_comm, R.id.community_publish);
		Screens.click(main, R.id.community_publish);
		assertFalse(Screens.opened(main, PublishPriceActivity.class).isFinishing());
	}
}

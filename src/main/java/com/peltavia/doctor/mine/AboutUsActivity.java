/*
 * Shows the activity_about_us layout once BaseActivity's onCreate has run; nothing here wires up,
 * reads or fills any of its views.
 */
package com.peltavia.doctor.mine;

import android.os.Bundle;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;

/**
 * @Description: 关于我们
 */
public class AboutUsActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
	}
}

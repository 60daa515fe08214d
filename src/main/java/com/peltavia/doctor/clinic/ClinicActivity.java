/*
 * Shows the activity_clinic layout once BaseActivity's onCreate has run; nothing here wires up,
 * reads or fills any of its views.
 */
package com.peltavia.doctor.clinic;

import android.os.Bundle;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;

/**
 * @Description: 诊所详情
 */
public class ClinicActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic);
	}
}

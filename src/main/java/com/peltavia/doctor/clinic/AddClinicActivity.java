/*
 * Shows the activity_add_clinic layout once BaseActivity's onCreate has run; nothing here wires
 * up, reads or fills any of its views.
 */
package com.peltavia.doctor.clinic;

import android.os.Bundle;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;

/**
 * @Description: 添加诊所
 */
public class AddClinicActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_clinic);
	}
}

package com.peltavia.doctor.clinic;

import android.os.Bundle;
import android.view.View;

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
		findViewById(R.id.clinic_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

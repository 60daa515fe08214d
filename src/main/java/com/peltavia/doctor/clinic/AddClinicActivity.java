package com.peltavia.doctor.clinic;

import android.os.Bundle;
import android.view.View;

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
		findViewById(R.id.add_clinic_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}

/*
 * Screen whose onCreate only inflates activity_publish_price; no views are looked up or wired
 * here, so the layout alone defines what it shows.
 */
package com.peltavia.doctor.circle;

import android.os.Bundle;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;

/**
 * @Description: 发表行情
 */
public class PublishPriceActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_price);
	}
}

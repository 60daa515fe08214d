/*
 * Community tab. The inflated layout has one publish button, which opens PublishPriceActivity; no
 * other views are wired.
 */
package com.peltavia.doctor.community;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltavia.doctor.R;
import com.peltavia.doctor.circle.PublishPriceActivity;

/**
 * @Description: 交流社区
 */
public class CommunityFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_community, container, false);
		view.findViewById(R.id.community_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PublishPriceActivity.class));
			}
		});
		return view;
	}
}

/*
 * Fragment that inflates fragment_personal_dotor and does nothing else; onActivityCreated only
 * calls the superclass, so no views are looked up, no listeners are set and no data is loaded,
 * leaving the layout alone to define the screen.
 */
package com.peltavia.doctor.clinic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peltavia.doctor.R;

/**
 * @Description: 私人医生
 */
public class PersonalDoctorFragment extends Fragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal_dotor, container, false);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}

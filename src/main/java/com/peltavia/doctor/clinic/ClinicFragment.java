/*
 * Shows a two-row clinic list under an unfinished/finished tab pair, plus an add button.
 * onCreateView only inflates the layout; lookup and wiring wait for onActivityCreated, because
 * initView reads getView() and needs the activity for the inflater and intents. Both tabs and the
 * add button share one click listener: tabs flip each other's selected state, which here changes
 * only their look and does not reload the list. Tapping any row opens ClinicActivity, and the add
 * button opens AddClinicActivity.
 */
package com.peltavia.doctor.clinic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltavia.doctor.R;
import com.peltavia.doctor.view.FullListView;

/**
 * @Description: 诊所管理
 */
public class ClinicFragment extends Fragment{
	/**
	 * Set at the start of initView, before the adapter is attached, so MyAdapter.getView always
	 * finds it non-null when inflating rows.
	 */
	private LayoutInflater inflater;
	private TextView mFinished, mUnfinished;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_clinic, container, false);
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initView();
	}
	
	private void initView(){
		inflater = LayoutInflater.from(getActivity());
		
		View root = getView();
		mUnfinished = (TextView)root.findViewById(R.id.clinic_unfinished_text);
		// Unfinished starts selected, so exactly one tab is selected from the first frame,
		// matching the listener's toggle.
		mUnfinished.setSelected(true);
		mFinished = (TextView)root.findViewById(R.id.clinic_finished_text);
		FullListView mList = (FullListView)root.findViewById(R.id.clinic_list);
		mList.setAdapter(new MyAdapter());
		
		MyListener listener = new MyListener();
		mUnfinished.setOnClickListener(listener);
		mFinished.setOnClickListener(listener);
		root.findViewById(R.id.clinic_add_btn).setOnClickListener(listener);
		
		// Every row opens the same ClinicActivity with no extras, so the tapped position is not
		// passed on.
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(getActivity(), ClinicActivity.class));
			}
		});
	}
	
	private class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Tabs are matched by object identity and the add button by id; each tab click selects
			// it and deselects the other, keeping exactly one selected.
			if(v == mUnfinished){
				mUnfinished.setSelected(true);
				mFinished.setSelected(false);
			}else if(v == mFinished){
				mFinished.setSelected(true);
				mUnfinished.setSelected(false);
			}else if(v.getId() == R.id.clinic_add_btn){
				startActivity(new Intent(getActivity(), AddClinicActivity.class));
			}
		}
	}
	
	private class MyAdapter extends BaseAdapter{
		

		@Override
		public int getCount() {
			// Fixed at two rows; getView reuses or inflates item_clinic and binds no data, so both
			// rows show the layout's defaults.
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_clinic, parent, false);
			}
			
			return convertView;
		}

	}
}

/*
 * Lets the user pick one item from a list loaded from the server and returns it to the caller. The
 * intent extra "position" chooses the list: 1 loads titles, and 2 loads the departments of the
 * hospital whose id is in the extra "id". Both loaders store the result in data and then call
 * initList, which builds the adapter and the click handler. A tap returns that entry as the
 * Serializable extra "data" with RESULT_OK.
 */
package com.peltavia.doctor.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;
import com.peltavia.doctor.entity.IdAndNameSelect;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpInterface.RequestMethod;
import com.peltavia.doctor.util.HttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择医院Activity
 */
public class SelectHospitalActivity extends BaseActivity{

	private List<IdAndName> data;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_hospital);
  	
	    	Intent intent=getIntent();
	      if (intent!=null){
	    	   	// Any position other than 1 or 2 loads nothing, so only the back button works.
	    	   	int position=intent.getIntExtra("position", -1);
	    	   	TextView mTitle=(TextView)findViewById(R.id.reg3_hos_title);
	    	   	
	    	   	if (position==1){
	    	   		mTitle.setText("选择职称");
	    	   		getData();
	    	   	}else if (position==2){
	    	   		mTitle.setText("选择科室");
	    	   		int id=intent.getIntExtra("id", -1);
	    	   		getData(id);
	    	   	}
	      }
		
	    	findViewById(R.id.reg3_hos_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
	    	
	}


	private void getData(){
		HttpInterface.post(this, RequestMethod.commonQuery_findDoctorTitle, null, 
				new HttpResponseHandler(this, RequestMethod.commonQuery_findDoctorTitle.toString()){
					@Override
					public void onSuccessOk(JSONObject jo) throws JSONException {
						super.onSuccessOk(jo);
                  		 List<IdAndNameSelect> titles=JSON.parseArray(jo.getString("value"), IdAndNameSelect.class);
                  		 // A null or empty response returns before data is set, so no list is
                  		 // built.
                  		 if (titles==null||titles.isEmpty())return;
                  		 
                  		data=new ArrayList<IdAndName>();
                  		for (IdAndNameSelect title:titles){
                  			// Entries whose id is -1 are dropped, and only the data part of each
                  			// entry is kept.
                  			if (title.data.id!=-1)
                  				data.add(title.data);
                  		}
                  		
                  		initList();
					}
				});
	}
	
	private void getData(int id){
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("hospitalId", id);
		
		HttpInterface.post(this, RequestMethod.hospitalQuery_findHospitalDepartments, params, 
				new HttpResponseHandler(this, RequestMethod.hospitalQuery_findHospitalDepartments.toString()){
					@Override
					public void onSuccessOk(JSONObject jo) throws JSONException {
						super.onSuccessOk(jo);
                  		 
                  		// No filtering happens here, and a null parse result makes initList return
                  		// early.
                  		data=JSON.parseArray(jo.getString("value"), IdAndName.class);
                  		
                  		initList();
					}
				});
	}
	
	private void initList(){
		// data stays null until one of the requests succeeds.
		if (data==null)return;
		ListView mList=(ListView) findViewById(R.id.reg3_hos_list);
		// android.R.color.white is a resource id, so TextAdapter applies it with
		// setBackgroundResource to row 0, its default selection.
		TextAdapter adapter=new TextAdapter(this, data, android.R.color.white);
		mList.setAdapter(adapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				Bundle bundle = new Bundle();
		        // This is a plain ListView with no header added, so position indexes data
		        // directly.
		        bundle.putSerializable("data", data.get(position));
		        intent.putExtras(bundle);
		        SelectHospitalActivity.this.setResult(RESULT_OK, intent);
		        SelectHospitalActivity.this.finish();
				}
			});
	}

	

}

/*
 * Shows a paged list of hospitals filtered by location and returns the one tapped to the caller. A
 * drop-down panel holds two lists: the left shows the location tree's top entries, and the right
 * shows the children of the entry picked on the left. The fields cityId and page are the state
 * getHospital reads. Picking a location sets cityId, resets page to 0 and reloads; pull-down also
 * resets page, while pull-up advances it. Tapping a hospital puts it in the Serializable extra
 * "data" with RESULT_OK and finishes the screen.
 */
package com.peltavia.doctor.register;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择城市Activity
 */
public class SelectCityActivity extends BaseActivity{

	private XListView mList;
	private TextView mCity;
	private View mPullLayout;

	private Animation animationDown,animationUp;
	private TextSelectAdapter adapterRight,adapterLeft;
	private TextAdapter adapter;


	private List<IdAndNameSelect> listCity;
	private List<IdAndName> hospitals;
	/**
	 * cityId starts at -1, and left row 0 puts it back there; page counts 20-row pages from 0.
	 */
	private int cityId=-1,page=0;
	/**
	 * Time the last hospital load finished, shown as the refresh time on the next pull-down.
	 */
	private long lastRefreshTimeMillis;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_city);
		// initView must run first, because both requests' handlers write into the adapters and
		// list it creates.
		initView();
		getCity();
		getHospital();
	}

	/**
	 * 获取城市列表
	 */
	private void getCity(){
	    	HttpInterface.post(this, RequestMethod.commonQuery_findClinicLocation, null, 
				new HttpResponseHandler(this, RequestMethod.commonQuery_findClinicLocation.toString()){
					@Override
					public void onSuccessJSON(JSONObject jo) throws JSONException {
						super.onSuccessJSON(jo);
						
						String value=jo.getString("value");
						// An empty or literal "null" value returns here and leaves both location
						// lists empty.
						if(TextUtils.isEmpty(value)||"null".equals(value))return;
						listCity=JSON.parseArray(value, IdAndNameSelect.class);
						adapterLeft.refresh(listCity);
						// The right list starts on the first entry's children, which matches the
						// left adapter's default selection of row 0.
						adapterRight.refresh(listCity.get(0).children);
					}
				});
		}
	
	
    
    private void initView(){
    	mPullLayout=findViewById(R.id.reg3_city_layout);
      	mCity=(TextView)findViewById(R.id.reg3_city);
        mList=(XListView)findViewById(R.id.reg3_city_list);
        // A selected background of 0 means TextAdapter never sets a highlight resource on hospital
        // rows.
        adapter=new TextAdapter(this, null, 0);
        mList.setAdapter(adapter);
        // Load-more stays off until a response returns a full page of 20 rows.
        mList.setPullLoadEnable(false);
   
        //获取控件的点击事件
        MyListener listener=new MyListener();
        mCity.setOnClickListener(listener);
        
        //设置动画效果
        animationUp=AnimationUtils.loadAnimation(this, R.anim.toup_gone);
        animationDown=AnimationUtils.loadAnimation(this, R.anim.todown_show);

        
        // Holds every loaded page in order; a tap on mList at position - 1 indexes into it.
        hospitals=new ArrayList<IdAndName>();
        
        // Stamped here so the first pull-down shows the screen's creation time.
        lastRefreshTimeMillis=System.currentTimeMillis();
        
      
        ListView mLeft=(ListView)findViewById(R.id.reg3_city_listLeft);
        ListView mRight=(ListView)findViewById(R.id.reg3_city_listRight);
        // TextSelectAdapter passes this color to setBackgroundColor. The selected right-hand row
        // below stays transparent.
        adapterLeft=new TextSelectAdapter(this, null, Color.WHITE);
        mLeft.setAdapter(adapterLeft);
        
        adapterRight=new TextSelectAdapter(this, null,Color.TRANSPARENT);
        mRight.setAdapter(adapterRight);
        
        
        MyItemClickListener itemClick=new MyItemClickListener();
        mLeft.setOnItemClickListener(itemClick);
        mRight.setOnItemClickListener(itemClick);
        // The three lists share one listener, which tells them apart by the parent view.
        mList.setOnItemClickListener(itemClick);
        
        mList.setXListViewListener(new XListView.IXListViewListener() {
					
				@Override
				public void onRefresh() {
					// The label shows when the previous load finished, set before this load
					// starts.
					mList.setRefreshTime(Util.millisecond2String(lastRefreshTimeMillis));
					page=0;
					getHospital();
				}
					
				@Override
				public void onLoadMore() {
					page++;
					getHospital();
				}
			});
        
        
    	findViewById(R.id.reg3_city_back).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
    }
    
    private void getHospital(){
    	Map<String, Object> params=new HashMap<String, Object>();
    	params.put("locationId", cityId);
    	// firstResult is the row offset, so page 2 asks for rows 40 to 59.
    	params.put("firstResult", page*20);
    	params.put("maxResults", 20);
    	
    	HttpInterface.post(this, RequestMethod.hospitalQuery_findHospitalByLocation, params, 
    			new HttpResponseHandler(this, RequestMethod.hospitalQuery_findHospitalByLocation.toString()){
    				@Override
    				public void onSuccessOk(JSONObject jo) throws JSONException {
    					super.onSuccessOk(jo);
    					
    					// Page 0 replaces the list, and later pages append to it.
    					if (page==0){
    						hospitals.clear();
    					}
    					String value=jo.getString("value");
    					List<IdAndName>list=JSON.parseArray(value, IdAndName.class);
    					if (list!=null&&!list.isEmpty()){
    						hospitals.addAll(list);
    						
    						// A full page means more rows may follow: 20 rows enables pull-up,
    						// while 13 disables it.
    						if (list.size()>=20){
    							mList.setPullLoadEnable(true);
    						}else{
    							mList.setPullLoadEnable(false);
    						}
    					}else{
    						mList.setPullLoadEnable(false);
    					}
    					// The adapter is handed the same list object each time, so it sees every
    					// appended page.
    					adapter.refresh(hospitals);
    					
    				}
    				@Override
    				public void onFail(int errorcode) {
    					super.onFail(errorcode);
    					// a failed later page is asked for again by the next pull-up
    					if (page > 0) page--;
    				}
    				@Override
    				public void onResult() {
    					super.onResult();
    					// Both indicators are stopped and the time is stamped, whichever kind of
    					// load this was.
    					mList.stopRefresh();
    					mList.stopLoadMore();
    					lastRefreshTimeMillis=System.currentTimeMillis();
    				}
    				
    			});
    }
    

    /**控件的点击事件监听类*/
    private class MyListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.reg3_city:
		
				// mCity's selected state tracks whether the panel is open. When it is selected,
				// this tap hides the panel with the down animation; otherwise it shows it with the
				// up animation.
				if (v.isSelected()){
					mPullLayout.startAnimation(animationDown);
					mPullLayout.setVisibility(View.GONE);
				}else{
					mPullLayout.setVisibility(View.VISIBLE);
					mPullLayout.startAnimation(animationUp);
				}
				v.setSelected(!v.isSelected());
				
				break;

			}
		}
    	
    }
    
    
    /**ListView的点击事件监听类*/
    private class MyItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A hospital tap ends the screen, while taps on the location lists only change the
			// filter.
			if (parent==mList){
				// XListView的header占用了第0个位置
				IdAndName data=hospitals.get(position-1);
				
				Intent intent=new Intent();
				Bundle bundle = new Bundle();
		        bundle.putSerializable("data", data);
		        intent.putExtras(bundle);
		        SelectCityActivity.this.setResult(RESULT_OK, intent);
		        SelectCityActivity.this.finish();
				
			}else{
				switch (parent.getId()) {
				case R.id.reg3_city_listLeft:
					adapterLeft.setSelectPosition(position);
					// Left row 0 clears the filter: it empties the right list, resets the label
					// and cityId, closes the panel and reloads from page 0.
					if (position==0){
						adapterRight.refresh(null);
						mCity.setSelected(false);
						mCity.setText("城市");
						cityId=-1;
						mPullLayout.startAnimation(animationDown);
						mPullLayout.setVisibility(View.GONE);
						page=0;
						getHospital();
					}else{
						// Any other left row only fills the right list; nothing reloads until a
						// right row is chosen.
						List<IdAndNameSelect> city=listCity.get(position).children;
						adapterRight.refresh(city);
					}
					break;
				case R.id.reg3_city_listRight:
					IdAndName data=adapterRight.getItem(position).data;
					// The "不限" row shows the placeholder label, but its id is still sent as
					// cityId.
					if ("不限".equals(data.name)){
						mCity.setText("城市");
					}else{
						mCity.setText(data.name);
					}
					// Deselecting mCity keeps its state in step with the now closed panel.
					mCity.setSelected(false);
					mPullLayout.startAnimation(animationDown);
					mPullLayout.setVisibility(View.GONE);
					
					cityId=data.id;
					page=0;
					getHospital();
					break;
				}
				
				
			}
			
		}
    	
    }

}

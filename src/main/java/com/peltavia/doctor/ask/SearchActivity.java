/*
 * Lets the user type a patient name and offers earlier searches, kept in a private preferences
 * file, as suggestions. The right-hand button saves a new non-empty keyword to that history and
 * returns the typed text to the caller as the patientName result. The clear button wipes the
 * history. Each entry is stored as a value under a key made from the current time in milliseconds.
 */
package com.peltavia.doctor.ask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.view.TextAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchActivity extends BaseActivity{
	
	private EditText mEdit;
	private TextView mCancle;
	private View mBottomLayout;
	
	private TextAdapter textAdapter;
	private SharedPreferences sharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initView();
	}
	
	private void initView(){
		mBottomLayout = findViewById(R.id.search_bottom_layout);
		// Each stored value is one past keyword; the keys only keep entries distinct.
		sharedPreferences = getSharedPreferences("ask_search_history", Context.MODE_PRIVATE);
		textAdapter = new TextAdapter(this, null);
		setTextData();
		mEdit = (EditText)findViewById(R.id.search_edit);
		mCancle = (TextView)findViewById(R.id.search_cancle);
		ListView mTextList = (ListView)findViewById(R.id.search_text_list);
		mTextList.setAdapter(textAdapter);
		mTextList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a suggestion only fills the box; the user still has to press the button
				// to search.
				mEdit.setText(textAdapter.getItem(position));
			}
		});
		MyListener listener = new MyListener();
		mEdit.setOnClickListener(listener);
		mCancle.setOnClickListener(listener);
		findViewById(R.id.search_clear).setOnClickListener(listener);
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// The label reads search when the trimmed text is non-empty and cancel otherwise;
				// both labels lead to the same click case.
				if(mEdit.getText().toString().trim().length() > 0){
					mCancle.setText("搜索");
				}else {
					mCancle.setText("取消");
				}
			}
		});
	}
	
	private void finishSearch(String patientName){
		Intent intent = new Intent();
		intent.putExtra("patientName", mEdit.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_cancle://取消，搜索
				mBottomLayout.setVisibility(View.GONE);
				Map<String, ?> all = sharedPreferences.getAll();
				boolean isHave = false;
				String keyWord = mEdit.getText().toString().trim();
				if(!TextUtils.isEmpty(keyWord)){
					for (String key : all.keySet()) {
						// A keyword already stored as any value is not saved again, so searching
						// the same name twice keeps a single entry.
						if(!TextUtils.isEmpty(keyWord) && keyWord.equals(all.get(key))){
							isHave = true;
							break;
						}
					}
					if(!isHave){
						// The current time as key gives each new keyword its own entry, and apply
						// writes it in the background.
						sharedPreferences.edit().putString(String.valueOf(System.currentTimeMillis()), keyWord).apply();
					}
				}
				
				// Returns RESULT_OK even when the box is empty, passing the untrimmed text as
				// patientName.
				finishSearch(mEdit.getText().toString());
				break;
			case R.id.search_clear://清除搜索历史
				sharedPreferences.edit().clear().apply();
				textAdapter.refresh(null);
				mBottomLayout.setVisibility(View.GONE);
				break;
			case R.id.search_edit:
				// Tapping an empty box reloads the suggestions from storage.
				if(mEdit.getText().toString().trim().length() <= 0){
					setTextData();
				}
				break;
			}
		}
	}
	
	/**
	 * Adds each non-empty stored value in the order getAll yields them and shows the suggestion
	 * area. With no history, the adapter and the area's visibility are left as they were.
	 */
	private void setTextData(){
		Map<String, ?> all = sharedPreferences.getAll();
		if(all != null && !all.isEmpty()){
			List<String> temp = new ArrayList<String>();
			for (String key : all.keySet()) {
				if(!TextUtils.isEmpty(String.valueOf(all.get(key)))){
					temp.add(String.valueOf(all.get(key)));
				}
			}
			textAdapter.refresh(temp);
			mBottomLayout.setVisibility(View.VISIBLE);
		}
	}
}

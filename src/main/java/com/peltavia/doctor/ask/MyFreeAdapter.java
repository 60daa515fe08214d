/*
 * Turns each plan into a list row showing its date and time, with controls chosen by its state.
 * State 0 shows an edit button that opens AddAskActivity for that plan, and state 1 shows an
 * in-progress marker. State 2 shows a selection box when delete mode is on. The adapter holds the
 * list object the activity fills, and its isDelete flag decides whether state-2 rows show boxes.
 */
package com.peltavia.doctor.ask;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.AskFreeDiagnosis;

import java.util.List;

public class MyFreeAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<AskFreeDiagnosis> datas;
	/**
	 * refresh(list) always clears this flag, and refresh(boolean) sets it to the given value.
	 */
	public boolean isDelete = false;
	
	private LayoutInflater inflater;
	
	public MyFreeAdapter(Context context, List<AskFreeDiagnosis> datas){
		mContext = context;
		this.datas = datas;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replacing the data always leaves delete mode.
	 */
	public void refresh(List<AskFreeDiagnosis> datas){
		isDelete = false;
		this.datas = datas;
		notifyDataSetChanged();
	}
	
	public void refresh(boolean isDelete){
		this.isDelete = isDelete;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return datas == null? 0 : datas.size();
	}

	@Override
	public AskFreeDiagnosis getItem(int position) {
		return datas == null? null : datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply the positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_free_diagnosis, parent, false);
			holder.mText = (TextView)convertView.findViewById(R.id.item_free_diagnosis_text);
			holder.mEdit = convertView.findViewById(R.id.item_free_diagnosis_edit);
			holder.mIng = convertView.findViewById(R.id.item_free_diagnosis_ing);
			holder.checkBox = (TextView) convertView.findViewById(R.id.free_history_delete);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		final AskFreeDiagnosis askFreeDiagnosis = datas.get(position);
		// The item rides on the button's tag, so a recycled row opens the plan it currently shows,
		// not the one it was first bound to.
		holder.mEdit.setTag(askFreeDiagnosis);
		holder.mEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AskFreeDiagnosis askFreeDiagnosis = (AskFreeDiagnosis) v.getTag();
				Intent intent = new Intent(mContext, AddAskActivity.class);
				intent.putExtra("id", askFreeDiagnosis.id);
				intent.putExtra("date", askFreeDiagnosis.getDate());
				intent.putExtra("time", askFreeDiagnosis.getTime());
				mContext.startActivity(intent);
			}
		});
		holder.mText.setText(askFreeDiagnosis.getDate() + "　" + askFreeDiagnosis.getTime());
		// Hidden by default so that a row recycled from delete mode does not keep its box on a
		// state 0 or 1 item.
		holder.checkBox.setVisibility(View.GONE);
		if(askFreeDiagnosis.state == 0){
			holder.mEdit.setVisibility(View.VISIBLE);
			holder.mIng.setVisibility(View.GONE);
		}else if(askFreeDiagnosis.state == 1){
			holder.mEdit.setVisibility(View.GONE);
			holder.mIng.setVisibility(View.VISIBLE);
		}else if(askFreeDiagnosis.state == 2){
			holder.mEdit.setVisibility(View.GONE);
			holder.mIng.setVisibility(View.GONE);
			if(isDelete){
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setSelected(askFreeDiagnosis.isDel);
			}else {
				// Outside delete mode, each item's selection flag is cleared as it is drawn, so
				// ticks do not survive leaving delete mode.
				askFreeDiagnosis.isDel = false;
				holder.checkBox.setVisibility(View.GONE);
				holder.checkBox.setSelected(false);
			}
		}
		return convertView;
	}
	
	protected class ViewHolder {
		View mIng, mEdit;
		TextView mText,checkBox;
	}

}

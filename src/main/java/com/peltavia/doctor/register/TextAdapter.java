/*
 * Adapts a flat list of IdAndName to centered text rows, one of which is highlighted. The row at
 * selectPosition gets a background resource, and every other row is set transparent. Both refresh
 * and setSelectPosition replace their state and then notify the list to redraw.
 */
package com.peltavia.doctor.register;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;

import java.util.List;

public class TextAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<IdAndName> names;
	/**
	 * selectPosition starts at 0, so the first row is highlighted until it is changed;
	 * colorSelectedRes is a resource id, where 0 means no highlight.
	 */
	private int selectPosition=0,colorSelectedRes;
	
	
	public TextAdapter(Context context, List<IdAndName> names,int colorSelectedRes) {
		this.colorSelectedRes = colorSelectedRes;
		this.names = names;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**刷新名称集合*/
	public void refresh(List<IdAndName> names){
		this.names = names;
		notifyDataSetChanged();
	}
	
	public int getSelectPosition(){return selectPosition;}
	public void setSelectPosition(int selectPosition){
		this.selectPosition = selectPosition;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		// A missing list counts as empty, so no rows are requested.
		return names==null?0:names.size();
	}

	@Override
	public Object getItem(int position) {
		return names==null?position:names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// When a list is set, the item id is the entity's own id.
		return names==null?position:names.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView mText=null;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_text_center, parent, false);
			mText=(TextView)convertView;
		}else{
			mText=(TextView)convertView;
		}
		
		mText.setText(names.get(position).name);
		if(position==selectPosition){
			// When the value is 0, the selected row's background is left unchanged.
			if(colorSelectedRes!=0){
				mText.setBackgroundResource(colorSelectedRes);
			}
		}else{
			// Recycled rows must be reset here, or a highlight from an earlier position would
			// carry over.
			mText.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

}

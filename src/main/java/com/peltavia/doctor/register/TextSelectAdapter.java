/*
 * Adapts a list of IdAndNameSelect to text rows, showing each entry's wrapped data name. The row
 * at selectPosition is painted with a color value, and every other row is set transparent. Both
 * refresh and setSelectPosition replace their state and then notify the list to redraw.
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
import com.peltavia.doctor.entity.IdAndNameSelect;

import java.util.List;

public class TextSelectAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<IdAndNameSelect> names;
	/**
	 * selectPosition starts at 0; colorSelectedRes is a color int passed to setBackgroundColor,
	 * not a resource id as in TextAdapter.
	 */
	private int selectPosition=0,colorSelectedRes;
	
	
	public TextSelectAdapter(Context context, List<IdAndNameSelect> names,int colorSelectedRes) {
		this.colorSelectedRes = colorSelectedRes;
		this.names = names;
		this.inflater = LayoutInflater.from(context);
	}
	
	/**刷新名称集合*/
	public void refresh(List<IdAndNameSelect> names){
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
		return names==null?0:names.size();
	}

	@Override
	public IdAndNameSelect getItem(int position) {
		// Returns null when no list is set.
		return names==null?null:names.get(position);
	}

	@Override
	public long getItemId(int position) {
		// When a list is set, the item id comes from the wrapped data.
		return names==null?position:names.get(position).data.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView mText=null;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_text, parent, false);
			mText=(TextView)convertView;
		}else{
			mText=(TextView)convertView;
		}
		
		// Only the entry's own name is shown, not its children.
		mText.setText(names.get(position).data.name);
		if(position==selectPosition){
			mText.setBackgroundColor(colorSelectedRes);
		}else{
			// Recycled rows must be reset here, or an earlier highlight would carry over.
			mText.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}

}

/*
 * List adapter that pairs names[i] with icons[i]. Each row is one TextView from item_text, showing
 * the name with its icon drawn on the left. The row count comes from names, so icons needs at
 * least as many entries, or getView throws ArrayIndexOutOfBoundsException.
 */
package com.peltavia.doctor.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltavia.doctor.R;

/**
 * "我"页面的入口列表：每行一个图标和名称，行数以名称为准
 */
public class MineAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private String[] names;
	private int[] icons;

	public MineAdapter(Context context, String[] names, int[] icons) {
		this.inflater = LayoutInflater.from(context);
		this.names = names;
		this.icons = icons;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public String getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id because the rows are a fixed array.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; only its text and icon are reset. An icon value of 0
		// leaves the left side without a drawable.
		TextView text = (TextView) (convertView == null ? inflater.inflate(R.layout.item_text, parent, false) : convertView);
		text.setText(names[position]);
		text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		return text;
	}
}

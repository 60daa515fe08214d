/*
 * Shows a list of plain strings, one row each. getCount, getItem and getView all read the same
 * list. refresh swaps in a new list and calls notifyDataSetChanged so the list view asks again.
 * Each row is an inflated item_text view, reused through convertView, and getView casts its root
 * to TextView.
 */
package com.peltavia.doctor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peltavia.doctor.R;

import java.util.List;

/**
 * 文字列表
 */
public class TextAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<String> texts;

	public TextAdapter(Context context, List<String> texts) {
		this.texts = texts;
		this.inflater = LayoutInflater.from(context);
	}

	public void refresh(List<String> texts) {
		this.texts = texts;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view never calls getItem on it.
		return texts == null ? 0 : texts.size();
	}

	@Override
	public String getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_text, parent, false);
		}
		((TextView) convertView).setText(getItem(position));
		return convertView;
	}
}

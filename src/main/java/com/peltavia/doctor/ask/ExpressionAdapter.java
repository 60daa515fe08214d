/*
 * Grid adapter for emoticons. Each item is a drawable resource name, which is turned into a
 * resource id by name each time the item is displayed and shown in a square ImageView.
 */
package com.peltavia.doctor.ask;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * 表情格子，每项是表情图片的资源名
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(getContext());
			// 40 dp in pixels, for example 80 px at density 2.0. A recycled view keeps the size it
			// was given when created.
			int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
			imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		}
		// The lookup is by name, so item strings must match drawable file names exactly.
		imageView.setImageResource(getContext().getResources().getIdentifier(getItem(position), "drawable",
				getContext().getPackageName()));
		return imageView;
	}
}

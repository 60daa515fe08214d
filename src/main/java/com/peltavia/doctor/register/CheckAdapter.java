/*
 * Adapts a list of IdAndName items into rows that show the name and a check image whose selected
 * state mirrors isSelect. The constructor keeps the caller's list reference, so callers that
 * change items and call notifyDataSetChanged see the change, while refresh swaps in another list.
 * Rows are recycled through a ViewHolder stored in the row's tag.
 */
package com.peltavia.doctor.register;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;

import java.util.List;

public class CheckAdapter extends BaseAdapter {

	private List<IdAndName> names;
	private LayoutInflater inflater;

	public CheckAdapter(Context context, List<IdAndName> names) {
		this.names = names;
		inflater = LayoutInflater.from(context);
	}

	public void refresh(List<IdAndName> names) {
		this.names = names;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return names == null ? 0 : names.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list these fall back to the position itself; otherwise getItemId returns the
		// item's own id.
		return names == null ? position : names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return names == null ? position : names.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent but false takes layout params from the ListView without
			// attaching the row.
			convertView = inflater.inflate(R.layout.item_check_center, parent,
					false);
			holder = new ViewHolder();
			holder.mCheck = (ImageView) convertView
					.findViewById(R.id.item_check_check);
			holder.mText = (TextView) convertView
					.findViewById(R.id.item_check_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		IdAndName name = names.get(position);
		holder.mText.setText(name.name);
		// The check is shown through the ImageView's selected state, so its drawable must react to
		// selection.
		holder.mCheck.setSelected(name.isSelect);
		return convertView;
	}

	private class ViewHolder {
		ImageView mCheck;
		TextView mText;
	}

}

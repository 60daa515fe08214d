/*
 * Shows the doctor's notification settings and stores each choice under a "type_" + type
 * preference key. Each time the screen is shown, onResume rebuilds the master switch, the
 * do-not-disturb, voice and vibrate switches, and two list rows from those preferences. Any change
 * is routed through one path: a row click toggles a checkbox, the checkbox listener updates its
 * NotifyEntity, and setStatus persists it. Type 999 is stored only on the device, while every
 * other type is posted to the server and saved locally only after the server accepts it. The
 * master switch also enables or disables the list rows by setting isEnabled and rebinding the
 * adapter.
 */
package com.peltavia.doctor.mine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.NotifyEntity;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息通知可以见
 */

public class NotificationActivity extends BaseActivity {
    private MyAdapter mAdapter;
    private CheckBox notifi_check, darao_check, b1_check, b2_check;
    private List<NotifyEntity> notifies;
    private ListView mList;
    private SharedPreferences preferences;
    /**
     * Entities for the master switch and the three fixed switches outside the list; initData
     * replaces them on every resume, and MyChangeListener updates their isChecked in place.
     */
    private NotifyEntity allNotify, night, voice, vibrate;
    /**
     * Mirrors the master switch, and getView reads it for each row, so it must be set before
     * notifyDataSetChanged rebinds the rows.
     */
    private boolean isEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded from preferences each time the screen returns, not only when it is
        // created.
        initData();
    }

    private void initView() {
        preferences = getSharedPreferences(Util.PreferencesConstant.CONFIG,
                Context.MODE_PRIVATE);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        notifies = new ArrayList<>();
        mList = (ListView) findViewById(R.id.notifi_list);
        mAdapter = new MyAdapter();
        mList.setAdapter(mAdapter);
        notifi_check = (CheckBox) findViewById(R.id.notifi_check);
        darao_check = (CheckBox) findViewById(R.id.darao_check);
        b1_check = (CheckBox) findViewById(R.id.b1_check);
        b2_check = (CheckBox) findViewById(R.id.b2_check);
        MyChangeListener listener2 = new MyChangeListener();
        notifi_check.setOnCheckedChangeListener(listener2);
        darao_check.setOnCheckedChangeListener(listener2);
        b1_check.setOnCheckedChangeListener(listener2);
        b2_check.setOnCheckedChangeListener(listener2);
        MyListener listener = new MyListener();
        findViewById(R.id.notification).setOnClickListener(listener);
        findViewById(R.id.darao_laout).setOnClickListener(listener);
        findViewById(R.id.bottom1).setOnClickListener(listener);
        findViewById(R.id.bottom2).setOnClickListener(listener);
    }

    private void initData() {
        // The keys are "type_" plus the type number, matching the keys setStatus writes; for
        // example, type 12 uses "type_12", which defaults to false, while the other types default
        // to true.
        allNotify = new NotifyEntity(999, "新消息通知", preferences.getBoolean("type_999", true));
        night = new NotifyEntity(12, "夜间屏蔽通知", preferences.getBoolean("type_12", false));
        voice = new NotifyEntity(7, "声音", preferences.getBoolean("type_7", true));
        vibrate = new NotifyEntity(8, "震动", preferences.getBoolean("type_8", true));
        // Without clearing first, each resume would add the two rows again, giving 4, then 6, and
        // so on.
        notifies.clear();
        notifies.add(new NotifyEntity(10, "线上咨询消息推送", preferences.getBoolean("type_10", true)));
        notifies.add(new NotifyEntity(11, "业务提醒推送", preferences.getBoolean("type_11", true)));
        mAdapter.notifyDataSetChanged();
        // Runs after the adapter update so the height is measured with the rows just added.
        setListViewHeightBasedOnChildren(mList);
        // Set before the setChecked calls below, because the master switch's change listener can
        // rebind the rows as soon as its state changes.
        isEnabled = allNotify.isChecked;
        // setChecked calls the listener only when the state actually changes; in that case
        // MyChangeListener stores or posts the value again through setStatus.
        notifi_check.setChecked(allNotify.isChecked);
        darao_check.setChecked(night.isChecked);
        b1_check.setChecked(voice.isChecked);
        b2_check.setChecked(vibrate.isChecked);

    }

    private void enableRows() {
        isEnabled = true;
        mAdapter.notifyDataSetChanged();
    }

    private void disableRows() {
        isEnabled = false;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A click anywhere on a switch's row only flips its checkbox, so saving is left entirely to
     * MyChangeListener.
     */
    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.notification:
                    notifi_check.setChecked(!notifi_check.isChecked());
                    break;
                case R.id.darao_laout:
                    darao_check.setChecked(!darao_check.isChecked());
                    break;
                case R.id.bottom1:
                    b1_check.setChecked(!b1_check.isChecked());
                    break;
                case R.id.bottom2:
                    b2_check.setChecked(!b2_check.isChecked());
                    break;
            }
        }
    }

    private class MyChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.notifi_check:
                    allNotify.isChecked = isChecked;
                    setStatus(allNotify.type, isChecked);
                    // The master switch only enables or disables the list rows, and each row keeps
                    // its own stored value.
                    if (isChecked) enableRows();
                    else disableRows();
                    break;
                case R.id.darao_check:
                    night.isChecked = isChecked;
                    setStatus(night.type, isChecked);
                    break;
                case R.id.b1_check:
                    voice.isChecked = isChecked;
                    setStatus(voice.type, isChecked);
                    break;
                case R.id.b2_check:
                    vibrate.isChecked = isChecked;
                    setStatus(vibrate.type, isChecked);
                    break;
            }
        }
    }

    /**
     * Persists one notification type, where index is the type number (999, 12, 7, 8, 10 or 11) and
     * option is the new on or off state.
     */
    private void setStatus(final int index, final boolean option) {
        // The master switch (999) is never sent to the server; it only changes the local
        // preference.
        if (index == 999)
            preferences.edit().putBoolean("type_" + index, option).apply();
        else {
            Map<String, Object> params = new HashMap<>();
            params.put("doctorId", app.mUser.doctorId);
            params.put("type", index);
            // The server receives the option as 1 for on and 0 for off.
            params.put("option", option ? 1 : 0);
            HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_updateMessageSetInfo, params,
                    new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorOperator_updateMessageSetInfo.toString()){
                        @Override
                        public void onSuccessOk(JSONObject response) throws JSONException {
                            super.onSuccessOk(response);
                            // The preference is written only in the success callback, so after a
                            // failed request the old value comes back on the next resume.
                            preferences.edit().putBoolean("type_" + index, option).apply();
                        }
                    });
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notifies.size();
        }

        @Override
        public NotifyEntity getItem(int position) {
            return notifies.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The notification type is used as the row id, so 10 and 11 for the two rows.
            return notifies.get(position).type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(NotificationActivity.this)
                        .inflate(R.layout.nitifi_layout, parent, false);
                holder.item_title = (TextView) convertView.findViewById(R.id.item_message);
                holder.item_checked = (CheckBox) convertView.findViewById(R.id.item_checked);
                holder.item_layout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final NotifyEntity item = getItem(position);
            holder.item_title.setText(item.name);
            holder.item_checked.setChecked(item.isChecked);
            final ViewHolder holder1 = holder;
            // A new listener is attached on every bind, so it captures the item for the current
            // position even when the row view is recycled.
            holder.item_checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isEnabled) holder1.item_checked.setChecked(!isChecked);
                    else {
                        // Turning online consultation pushes (type 10) on or off also checks or
                        // clears the voice and vibrate switches and enables or disables them; each
                        // switch whose state changes then posts its own setStatus through
                        // MyChangeListener.
                        if (item.type == 10) {
                            b1_check.setChecked(isChecked);
                            b2_check.setChecked(isChecked);
                            b1_check.setEnabled(isChecked);
                            b2_check.setEnabled(isChecked);
                        }
                        item.isChecked = isChecked;
                        // The entity is updated before the request, so a rebind shows the new
                        // state even before the server answers.
                        setStatus(item.type, isChecked);
                    }
                }
            });
            // Rows follow the master switch; enableRows() and disableRows() rebind all rows through
            // notifyDataSetChanged.
            holder.item_checked.setEnabled(isEnabled);
            return convertView;
        }

        private class ViewHolder {
            TextView item_title;
            CheckBox item_checked;
            RelativeLayout item_layout;
        }
    }

    /**
     * 动态设置ListView的高度
     *
     * @param listView
     */
    private void setListViewHeightBasedOnChildren(ListView listView) {

        // Gives the list a fixed height equal to all of its rows, so every row is shown without
        // the list needing to scroll.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            int len = listAdapter.getCount();
            for (int i = 0; i < len; i++) {
                // Each row is inflated fresh (convertView null) only so it can be measured; the
                // result is not attached to the list.
                View listItem = listAdapter.getView(i, null, listView);

                // measure(0, 0) passes an UNSPECIFIED spec for both width and height, so each row
                // reports its natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Only the gaps between rows get a divider; for example, 2 rows of 60px with a 1px
            // divider give 120 + 1 × 1 = 121px.
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }
}

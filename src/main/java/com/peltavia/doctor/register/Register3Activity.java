/*
 * Third registration step, collecting the doctor's profile: name, hospital, title, department,
 * specialities, a department phone, years of experience and an introduction. The four list rows
 * are filled by sub-activities started for result, with the row position as request code.
 * onActivityResult writes the chosen ids into commitIds and the names into data, then refreshes
 * the adapter; the introduction uses request code 4. Years come from an in-page picker whose
 * pending value is kept in year until OK copies it to the label. commit checks the inputs, then
 * commitData posts them with the doctor id from app.mUser, opens the completion page and
 * broadcasts REGISTER_FINISH.
 */
package com.peltavia.doctor.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Register3Activity extends BaseActivity {

    private ListView mList;
    private ScrollerNumberPicker mPicker;

    private MyAdapter adapter;
    /**
     * Four rows in a fixed order (hospital, title, department, speciality); a row's index is also
     * the request code used to fill it.
     */
    private List<RegEntity> data;
    private EditText mName;
    private EditText mAreaCode;
    private EditText mTel;
    private View mPickerLayout;
    private Animation animationUp;
    private Animation animationDown;
    private String introduceText = "";
    //提交的ids
    private int[] commitIds = {-1, -1, -1, -1};
    /**
     * Pending experience as picker text from "0" to "80"; it changes whenever the wheel stops and
     * is parsed to an int on submit.
     */
    private String year = "0";
    private TextView mIntroduce;
    private TextView mYear;

    /**
     * Specialities last returned by AddSpecialityActivity; they are passed back to it when it
     * reopens and sent as ids on submit.
     */
    private List<IdAndName> speciality;

    /*====================
     * 生命周期
	 *====================*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register3);
        // initData must run first: it builds data, from which initView sizes the list, and it
        // finds mPicker, to which initView attaches a listener.
        initData();
        initView();
    }

    private void initData() {
        data = new ArrayList<>();
        data.add(new RegEntity("所在医院", ""));
        data.add(new RegEntity("职称", ""));
        data.add(new RegEntity("所在科室", ""));
        data.add(new RegEntity("专长", ""));

        animationUp = AnimationUtils.loadAnimation(this, R.anim.toup_show);
        animationDown = AnimationUtils.loadAnimation(this, R.anim.todown_gone);

        ArrayList<String> yearList = new ArrayList<>();
        // Eighty-one entries, "0" through "80", so an entry's index equals its number; the Cancel
        // handler relies on this when it passes the parsed year to setDefault.
        for (int i = 0; i <= 80; i++) {
            yearList.add(String.valueOf(i));
        }
        mPicker = (ScrollerNumberPicker) findViewById(R.id.reg3_picker);
        mPicker.setData(yearList);
        mPicker.setDefault(0);

    }

    private void initView() {
        mPickerLayout = findViewById(R.id.reg3_pickerLayout);
        mName = (EditText) findViewById(R.id.reg3_name);
        mAreaCode = (EditText) findViewById(R.id.reg3_areacode);
        mTel = (EditText) findViewById(R.id.reg3_tel);
        mYear = (TextView) findViewById(R.id.reg3_year);
        mIntroduce = (TextView) findViewById(R.id.reg3_introduce);

        mList = (ListView) findViewById(R.id.reg3_list);
        adapter = new MyAdapter();
        mList.setAdapter(adapter);

        // Sizes the list to show every row without scrolling: row 0 is measured with unspecified
        // specs (0,0) and its height is multiplied by the row count, so a 48-pixel row gives 192
        // pixels for four rows; every row is taken to be as tall as the first.
        int count = adapter.getCount();
        View itemView = adapter.getView(0, null, mList);
        itemView.measure(0,0);
        int itemHeight = itemView.getMeasuredHeight();
        int totalHeight = itemHeight * count;
        ViewGroup.LayoutParams params = mList.getLayoutParams();
        //设置高度
        params.height = totalHeight;
        mList.setLayoutParams(params);

        MyListener listener = new MyListener();
        mIntroduce.setOnClickListener(listener);
        mYear.setOnClickListener(listener);
        findViewById(R.id.reg3_back).setOnClickListener(listener);
        findViewById(R.id.reg3_cancle).setOnClickListener(listener);
        findViewById(R.id.reg3_ok).setOnClickListener(listener);
        findViewById(R.id.reg3_finish).setOnClickListener(listener);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row opens its chooser with the row position as request code; department
                // needs a hospital and speciality needs a department, and each passes that parent
                // id under "id".
                Intent intent = new Intent();
                if (position == 0) {
                    // The hospital row starts with a city chooser and sends no position extra.
                    intent.setClass(Register3Activity.this, SelectCityActivity.class);
                    startActivityForResult(intent, position);
                } else if (position == 1) {// 职称选择
                    intent.putExtra("position", position);
                    intent.setClass(Register3Activity.this, SelectHospitalActivity.class);
                    startActivityForResult(intent, position);
                } else if (position == 2) {// 科室选择
                    if (commitIds[0] == -1) {// 还没选择医院
                        toast("请先选择医院哦");
                    } else {
                        intent.putExtra("position", position);
                        intent.putExtra("id", commitIds[0]);
                        intent.setClass(Register3Activity.this, SelectHospitalActivity.class);
                        startActivityForResult(intent, position);
                    }
                } else if (position == 3) {// 专长选择
                    if (commitIds[2] == -1) {// 还没选择科室
                        toast("请先选择科室哦");
                    } else {
                        intent.setClass(Register3Activity.this, AddSpecialityActivity.class);
                        intent.putExtra("id", commitIds[2]);
                        //把之前存在的专长数据传递过去
                        if (speciality != null && !speciality.isEmpty()) {
                            intent.putExtra("speciality", (Serializable)speciality);
                        }
                        startActivityForResult(intent, position);
                    }

                }
            }
        });

        // 滚轮监听
        mPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
            @Override
            public void endSelect(ScrollerNumberPicker picker, int id, String text) {
                year = text;
            }

            @Override
            public void selecting(ScrollerNumberPicker picker, int id, String text) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.e("requestCode = " + requestCode + ", resultCode " + resultCode);
        // Only RESULT_OK results are used; a cancelled chooser leaves all selections as they were.
        if (resultCode == RESULT_OK) {

            if (requestCode >= 0 && requestCode <= 2) {// 医院，职称，科室
                if (data != null) {
                    IdAndName idAndName = (IdAndName) data.getSerializableExtra("data");
                    // Picking a different hospital, for example 7 after 5, blanks the department
                    // id and the department and speciality rows; the first pick, while
                    // commitIds[0] is still -1, clears nothing.
                    if (requestCode == 0 && commitIds[0] != -1 && commitIds[0] != idAndName.id) {
                        //设置了新的医院，要清除之前选择的科室和专长
                        commitIds[2] = -1;
                        this.data.get(2).value = "";
                        this.data.get(3).value = "";
                    }
                    // Specialities chosen for another department are chosen again.
                    if (requestCode == 2 && commitIds[2] != -1 && commitIds[2] != idAndName.id) {
                        this.data.get(3).value = "";
                    }
                    RegEntity regEntity = this.data.get(requestCode);
                    // commitIds holds, by index, the hospital, title and department ids chosen
                    // here, with -1 meaning none; slot 3 instead receives the department's
                    // realDepartmentId, which commitData sends as departmentId.
                    commitIds[requestCode] = idAndName.id;
                    if (requestCode == 2) {
                        commitIds[3] = idAndName.realDepartmentId;
                    }
                    regEntity.value = idAndName.name;
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 3) {// 专长
                if (data != null) {
                    List<IdAndName> specialities = (List<IdAndName>) data.getSerializableExtra("data");
                    // A null or empty list keeps the previous selection.
                    if (specialities != null && !specialities.isEmpty()) {
                        this.speciality = specialities;
                        StringBuilder builder = new StringBuilder();
                        for (IdAndName idAndName : specialities) {
                            // Names are joined with a trailing separator that is removed below, so
                            // [A, B] becomes A、B; the list is non-empty, so there is always a
                            // character to delete.
                            builder.append(idAndName.name).append("、");
                        }
                        //移除最后一个、
                        builder.deleteCharAt(builder.length() - 1);

                        RegEntity regEntity = this.data.get(requestCode);
                        regEntity.value = builder.toString();
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (requestCode == 4) {
                // introduceText takes whatever comes back, even empty text, while the label
                // changes only for non-empty text.
                introduceText = data.getStringExtra("introduce");
                if (!TextUtils.isEmpty(introduceText)) {
                    mIntroduce.setText(introduceText);
                }
            }
        }
    }

    /**
     * One list row: a fixed label and the chosen name, where an empty value means nothing is
     * chosen yet and blocks commit.
     */
    private class RegEntity {
        public String name;
        public String value;

        public RegEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }

    }

    /**
     * Shows the rows of data, reusing convertView through a ViewHolder tag so findViewById runs
     * only when a row is inflated.
     */
    private class MyAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MyAdapter() {
            inflater = LayoutInflater.from(Register3Activity.this);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_register3, parent, false);
                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.item_reg3_name);
                holder.mValue = (TextView) convertView.findViewById(R.id.item_reg3_value);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RegEntity regEntity = data.get(position);
            holder.mName.setText(regEntity.name);
            holder.mValue.setText(regEntity.value);

            return convertView;
        }

        private class ViewHolder {
            TextView mName;
            TextView mValue;
        }
    }

    /**
     * 填写完成
     */
    private void commit() {
        String name = mName.getText().toString();
        // The name must be non-blank after trimming; then the rows are checked in order, and the
        // first empty one is named in a toast and stops the submit.
        if (!TextUtils.isEmpty(name.trim())) {
            for (RegEntity regEntity : data) {
                if (TextUtils.isEmpty(regEntity.value)) {
                    toast("请选择" + regEntity.name);
                    return;
                }
            }

            // Area code and number are joined with a dash and not checked, so 021 and 5550100 give
            // 021-5550100, and two empty fields give just the dash.
            String areaCode = mAreaCode.getText().toString();
            String tel = mTel.getText().toString();
            commitData(name, areaCode + "-" + tel);
        } else {
            toast("请填写姓名");
        }
    }

    private void commitData(String name, String tel) {
        showPro();
        // Falls back to 1 when Register2Activity passed no sex.
        int sex = getIntent().getIntExtra("sex", 1);
        Map<String, Object> params = new HashMap<>();
        // Depends on Register1Activity having set app.mUser after registering.
        params.put("doctorId", app.mUser.doctorId);
        params.put("name", name);
        params.put("hospitalId", commitIds[0]);
        // departmentId takes slot 3, the realDepartmentId, not the selected department id in slot
        // 2.
        params.put("departmentId", commitIds[3]);
        params.put("titleId", commitIds[1]);
        params.put("departmentPhone", tel);
        params.put("sex", sex);
        params.put("description", introduceText);
        params.put("experience", Integer.parseInt(year));
        if (speciality != null && !speciality.isEmpty()) {
            List<Integer> list = new ArrayList<>();
            for (IdAndName idAndName : speciality) {
                list.add(idAndName.id);
            }
            // Specialities go as a JSON array of ids, and the key is left out when none were
            // chosen.
            params.put("specialityId", JSON.toJSON(list));
        }

        HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_updateInfo, params, new HttpResponseHandler(this,
                HttpInterface.RequestMethod.doctorOperator_updateInfo.toString(), "提交失败") {
            @Override
            public void onSuccessOk(JSONObject response) throws JSONException {
                super.onSuccessOk(response);
                Intent intent = new Intent(Register3Activity.this, RegisterCompleteActivity.class);
                intent.putExtra("result", 3);
                startActivity(intent);
                // Tells Register2Activity, still on the back stack, to finish, so Back from the
                // completion page skips the registration steps.
                sendBroadcast(new Intent(Util.Action.REGISTER_FINISH));
                finish();
            }

            @Override
            public void onResult() {
                super.onResult();
                hidePro();
            }
        });
    }

    /*====================
     * 监听器
	 *====================*/
    private class MyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.reg3_back:
                    finish();
                    break;
                case R.id.reg3_year:
                    // Shows the picker panel with the slide-up animation; year keeps changing as
                    // the wheel stops until OK or Cancel is pressed.
                    mPickerLayout.setVisibility(View.VISIBLE);
                    mPickerLayout.startAnimation(animationUp);

                    break;
                case R.id.reg3_introduce:
                    intent = new Intent(Register3Activity.this, PersonalIntroduceActivity.class);
                    intent.putExtra("introduceText", introduceText);
                    // Request code 4 keeps the introduction result apart from list rows 0 to 3;
                    // the current text is passed in for editing.
                    startActivityForResult(intent, 4);
                    break;
                case R.id.reg3_finish:
                    commit();
                    break;
                case R.id.reg3_cancle:
                    // Only OK copies year to the label; Cancel puts year and the picker back to
                    // the label's value.
                    year = mYear.getText().toString().replace("年", "");
                    // For example, a label of 12年 gives year 12 and puts the wheel back on index
                    // 12.
                    mPicker.setDefault(Integer.parseInt(year));
                    mPickerLayout.startAnimation(animationDown);
                    mPickerLayout.setVisibility(View.GONE);
                    break;
                case R.id.reg3_ok:
                    // Copies the pending year to the label with the 年 suffix and hides the panel.
                    mYear.setText(year + "年");
                    mPickerLayout.startAnimation(animationDown);
                    mPickerLayout.setVisibility(View.GONE);
                    break;
            }
        }
    }
}

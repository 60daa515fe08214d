/*
 * Loads the doctor's service summary once in onCreate and fills three sections from the "value"
 * object of the response. The paid online Q&A section shows its price, count, earnings and rating,
 * the offline clinic section its count, earnings and rating, and the free consultation section its
 * count and rating. Money fields arrive in hundredths and are divided by 100 for display.
 * onlineaskPrice stays at -1 until the data arrives, which keeps the price-edit button inactive.
 * The price dialog's callback only rewrites the displayed price text.
 */
package com.peltavia.doctor.mine;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.view.DialogEditPrice;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 咨询服务页
 */

public class SeverDetailActivity extends BaseActivity {

    private TextView mAskPrice;
    /**
     * -1 marks price data not yet loaded; setView replaces it with the whole-unit price.
     */
    private int onlineaskPrice = -1;
    private DialogEditPrice dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sever_detail);
        initView();
        getData();
    }

    private void getData() {
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("doctorId", app.mUser.doctorId);
        HttpInterface.post(this, HttpInterface.RequestMethod.treatQuery_findDoctorServiceDetail, params,
                new HttpResponseHandler(this, HttpInterface.RequestMethod.treatQuery_findDoctorServiceDetail.toString()) {
                    @Override
                    public void onSuccessOk(JSONObject response) throws JSONException {
                        super.onSuccessOk(response);
                        // The three service sections are read from the "value" object of the
                        // response.
                        setView(response.getJSONObject("value"));
                    }

                    @Override
                    public void onResult() {
                        super.onResult();
                        hidePro();
                    }
                });
    }

    private void setView(JSONObject response) throws JSONException {
        JSONObject ask = response.getJSONObject("onlineDianose");
        // Integer division drops the fraction, so an onlineaskPrice of 1250 becomes 12 and is
        // shown as ¥12.00.
        onlineaskPrice = ask.getInt("onlineaskPrice") / 100;
        // Html.fromHtml is used so only the amount is colored, with the unit text after it left in
        // the default color.
        mAskPrice.setText(Html.fromHtml("<font color=\"#FFC630\">" + String.format("¥%.2f", onlineaskPrice * 1.0) + "</font>　元/次"));
        TextView askPerson = (TextView) findViewById(R.id.sever_detail_ask_person);
        askPerson.setText("收费问答　" + ask.getString("count") + "人次");
        TextView askEarnings = (TextView) findViewById(R.id.sever_detail_ask_earnings);
        // Dividing by 100f keeps the fraction, so a sumAmount of 12345 is shown as ¥123.45.
        askEarnings.setText(Html.fromHtml("累计收益　<font color=\"#FFC630\">" + String.format("¥%.2f", ask.getInt("sumAmount") / 100f) + "</font>"));
        RatingBar askComment = (RatingBar) findViewById(R.id.sever_detail_ask_score);
        // The rating bar receives the score as a whole number, so an integer commentScore of 4
        // shows four stars.
        askComment.setRating(ask.getInt("commentScore"));

        JSONObject offline = response.getJSONObject("offlineTreate");
        TextView clinic = (TextView) findViewById(R.id.sever_detail_clinic);
        clinic.setText("线下诊所　0次");
        TextView clinicPerson = (TextView) findViewById(R.id.sever_detail_clinic_person);
        clinicPerson.setText("诊所诊疗　" + offline.getString("count") + "人次");
        TextView clinicEarnings = (TextView) findViewById(R.id.sever_detail_clinic_earnings);
        clinicEarnings.setText(Html.fromHtml("累计收益　<font color=\"#FFC630\">" + String.format("¥%.2f", offline.getInt("sumAmount") / 100f) + "</font>"));
        RatingBar clinicComment = (RatingBar) findViewById(R.id.sever_detail_clinic_score);
        clinicComment.setRating(offline.getInt("commentScore"));

        // The variable ask is reused here for the free consultation section, which has no price or
        // earnings fields.
        ask = response.getJSONObject("onlineDianoseFree");
        TextView freePerson = (TextView) findViewById(R.id.sever_detail_free_person);
        freePerson.setText("免费义诊　" + ask.getString("count") + "人次");
        RatingBar freeComment = (RatingBar) findViewById(R.id.sever_detail_free_score);
        freeComment.setRating(ask.getInt("commentScore"));
    }

    private void initView() {
        mAskPrice = (TextView) findViewById(R.id.sever_detail_price);
        MyListener listener = new MyListener();
        findViewById(R.id.sever_detail_back).setOnClickListener(listener);
        findViewById(R.id.sever_detail_priceEdit).setOnClickListener(listener);
    }

    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sever_detail_back:
                    finish();
                    break;
                case R.id.sever_detail_priceEdit:
                    // Taps before the data loads do nothing, because the dialog needs the current
                    // price.
                    if (onlineaskPrice != -1) {
                        // The dialog is built once with the price loaded at that time and is
                        // reused for later taps.
                        if (dialog == null) {
                            dialog = new DialogEditPrice(SeverDetailActivity.this, new DialogEditPrice.onConfirmClick() {
                                @Override
                                public void onClick(int price) {
                                    // Only the displayed price changes here; onlineaskPrice keeps
                                    // the value from the server.
                                    mAskPrice.setText(Html.fromHtml("<font color=\"#FFC630\">" + String.format("¥%.2f", price * 1.0) + "</font>　元/次"));
                                }
                            }, onlineaskPrice);
                        }
                        dialog.show();
                    }
                    break;
            }
        }
    }
}

/*
 * Second registration step, where the doctor picks a sex. Tapping either option marks it selected
 * and opens Register3Activity with sex 1 for man or 2 for woman, and Back finishes the page. The
 * page stays underneath the next step and closes itself when Register3Activity broadcasts
 * REGISTER_FINISH after a successful submit.
 */
package com.peltavia.doctor.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.util.Util;

public class Register2Activity extends BaseActivity {

    private TextView mMan;
    private TextView mWoman;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initView();
    }

    private void initView() {
        mMan = (TextView) findViewById(R.id.reg2_man);
        mWoman = (TextView) findViewById(R.id.reg2_woman);
        // Man is preselected, matching the default of 1 that Register3Activity uses when no sex
        // extra arrives.
        mMan.setSelected(true);
        MyListener listener = new MyListener();
        mMan.setOnClickListener(listener);
        mWoman.setOnClickListener(listener);
        findViewById(R.id.reg2_back).setOnClickListener(listener);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Util.Action.REGISTER_FINISH.equals(action)) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Util.Action.REGISTER_FINISH);
        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver outlives the activity.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private class MyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.reg2_back) {
                finish();
            } else {
                // Only the man and woman views reach this branch, so every intent started here
                // carries a sex extra.
                Intent intent = new Intent(Register2Activity.this, Register3Activity.class);
                if (id == R.id.reg2_man) {
                    mMan.setSelected(true);
                    mWoman.setSelected(false);
                    intent.putExtra("sex", 1);
                } else if (id == R.id.reg2_woman) {
                    mMan.setSelected(false);
                    mWoman.setSelected(true);
                    intent.putExtra("sex", 2);
                }
                startActivity(intent);
            }

        }
    }

}

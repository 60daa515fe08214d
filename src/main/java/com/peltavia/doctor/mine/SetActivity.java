/*
 * Shows the personal settings menu, where each entry opens another screen and logout runs a
 * confirmed server call. The feedback entry reuses PersonalIntroduceActivity and passes the
 * boolean extra "isFeedback" set to true. Logout first asks for confirmation in a DialogConfirm.
 * If the server accepts, it ends the HXHelper session, clears stored user data, opens
 * LoginActivity, broadcasts USER_EXIT and closes this screen.
 */
package com.peltavia.doctor.mine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.LoginActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.register.PersonalIntroduceActivity;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.HXHelper;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogConfirm;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心-设置页，消息通知、修改密码、退出登陆等操作
 */

public class SetActivity extends BaseActivity {
    /**
     * Created on the first logout tap and reused for later taps, so its confirm callback is bound
     * only once.
     */
    private DialogConfirm dialogExit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    private void initView() {
        MyListener listener = new MyListener();
        findViewById(R.id.set_back).setOnClickListener(listener);
        findViewById(R.id.set_msg_notify).setOnClickListener(listener);
        findViewById(R.id.set_change_pwd).setOnClickListener(listener);
        findViewById(R.id.set_change_phone).setOnClickListener(listener);
        findViewById(R.id.set_feedback).setOnClickListener(listener);
        findViewById(R.id.set_about_us).setOnClickListener(listener);
        findViewById(R.id.set_logout).setOnClickListener(listener);
    }

    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.set_back:
                    finish();
                    break;
                case R.id.set_msg_notify:
                    startActivity(new Intent(SetActivity.this, NotificationActivity.class));
                    break;
                case R.id.set_change_pwd:
                    startActivity(new Intent(SetActivity.this, EditPasswordActivity.class));
                    break;
                case R.id.set_change_phone:
                    startActivity(new Intent(SetActivity.this, ChangePhoneActivity.class));
                    break;
                case R.id.set_feedback:
                    Intent intent = new Intent(SetActivity.this, PersonalIntroduceActivity.class);
                    // The target screen is the profile introduction page, and this flag tells it
                    // to act as the feedback form.
                    intent.putExtra("isFeedback",true);
                    startActivity(intent);
                    break;
                case R.id.set_about_us:
                    startActivity(new Intent(SetActivity.this, AboutUsActivity.class));
                    break;
                case R.id.set_logout:
                    // The dialog only appears here; the logout request starts only from its
                    // confirm callback.
                    if (dialogExit == null)
                        dialogExit = new DialogConfirm(SetActivity.this, new DialogConfirm.onConfirmClick() {
                            @Override
                            public void onClick() {
                                exit();
                            }
                        }, "确定退出吗？");
                    dialogExit.show();
                    break;
            }
        }
    }

    /**
     * 退出登录
     */
    private void exit() {
        // The progress indicator shown here is hidden in the handler's onResult callback below.
        showPro();
        Map<String, Object> params = new HashMap<>();
        // The server logout is identified only by the signed-in doctor's id.
        params.put("doctorId", app.mUser.doctorId);
        HttpInterface.post(this, HttpInterface.RequestMethod.doctorLogin_logout, params,
                new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorLogin_logout.toString(), "退出失败") {
                    @Override
                    public void onSuccessOk(JSONObject response) throws JSONException {
                        super.onSuccessOk(response);
                        // Local session data is cleared only after the server confirms the logout,
                        // so a failed request leaves the user signed in.
                        HXHelper.logoutHuanxin();
                        DataUtil.clearUserData();
                        startActivity(new Intent(SetActivity.this, LoginActivity.class));
                        // USER_EXIT is sent after LoginActivity is started so other receivers in
                        // the app can react to the logout; this screen then closes itself.
                        sendBroadcast(new Intent(Util.Action.USER_EXIT));
                        finish();
                    }

                    @Override
                    public void onResult() {
                        super.onResult();
                        hidePro();
                    }
                });
    }
}

/*
 * Runs the main screen. A bottom tab group picks the ask, clinic, community or mine page, and
 * inside the ask tab a top group picks current or past consultations. All pages share one
 * container: switchFragment hides the page in fragmentNow, shows the next one and records it
 * there. onCreate shows the ask page first, wires the views, sets up chat state and a connection
 * listener, and registers three broadcast receivers, which onDestroy unregisters. A url extra on
 * the launching intent brings up a dialog that opens that address in a browser.
 */
package com.peltavia.doctor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.util.NetUtils;
import com.peltavia.doctor.ask.AskFragment;
import com.peltavia.doctor.ask.AskHistoryFragment;
import com.peltavia.doctor.ask.FreeDiagnosisActivity;
import com.peltavia.doctor.ask.askhx.MyCmdMessageReceiver;
import com.peltavia.doctor.ask.askhx.MyNewMessageReceiver;
import com.peltavia.doctor.clinic.ClinicFragment;
import com.peltavia.doctor.clinic.PersonalDoctorFragment;
import com.peltavia.doctor.community.CommunityFragment;
import com.peltavia.doctor.mine.MineFragment;
import com.peltavia.doctor.util.DataUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogConfirm;

/**
 * 主页面
 *
 */
public class MainActivity extends BaseActivity {
	private FragmentManager manager;
	/**
	 * The page now shown. switchFragment hides it before showing the next one, so it must be set
	 * before the first switch, which onCreate does.
	 */
	private Fragment fragmentNow;
	private AskFragment fragmentAsk;
	/**
	 * The history, clinic, community and mine pages stay null until their tab is first chosen, and
	 * are then kept and reused.
	 */
	private AskHistoryFragment fragmentAskHistory;
	private ClinicFragment fragmentClinic;
	private CommunityFragment fragmentCommunity;
	private MineFragment fragmentMine;
	private MyCmdMessageReceiver cmdMessageReceiver;
	private MyNewMessageReceiver msgReceiver;
	private PersonalDoctorFragment fragmentPersonalDoctor;
	private DialogConfirm dialog;
	private BroadcastReceiver exitReceiver;
	/**
	 * Kept so that onDestroy removes the same listener instance that initHuanxin added.
	 */
	private MyConnectionListener connectionListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The fragment manager is not given the saved state: it would restore the pages all shown
		// and held by no field here. They are made anew, and the tab that was checked switches to
		// its page again when the buttons restore.
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		manager = getSupportFragmentManager();
		fragmentAsk = new AskFragment();
		// The ask page is added and made current before initView wires the tab listeners, so any
		// switch has a page to hide.
		manager.beginTransaction().add(R.id.main_fragment, fragmentAsk)
				.show(fragmentAsk).commit();
		fragmentNow = fragmentAsk;
		initView();
		initHuanxin();
		initReceiver();
		// 判断是否提示更新
		Intent intent = getIntent();
		if (intent != null) {
			final String url = intent.getStringExtra("url");
			// A missing or empty url extra shows no dialog; WelcomeActivity puts one only when the
			// server reports an update.
			if (!TextUtils.isEmpty(url)) {
				new DialogConfirm(this, new DialogConfirm.onConfirmClick() {
					@Override
					public void onClick() {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent); // 启动浏览器
					}
				}, "检测到新版本，是否更新？").show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shared flag on the application object, true only between this activity's onResume and
		// onPause.
		app.mainIsShow = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.mainIsShow = false;
	}

	/**
	 * 初始化环信设置
	 */
	private void initHuanxin() {
		// Conversations are loaded and sound and vibration notifications are turned off only when
		// the chat SDK reports a login; the connection listener is added either way.
		if (EMChat.getInstance().isLoggedIn()) {
			// 已登录时加载所有本地会话
			EMChatManager.getInstance().loadAllConversations();
			EMChatManager.getInstance().getChatOptions()
					.setNotifyBySoundAndVibrate(false);
		} else {
			Util.e("环信没有登录");
		}
		// 添加网络监听，onDestroy 时移除
		connectionListener = new MyConnectionListener();
		EMChatManager.getInstance().addConnectionListener(connectionListener);
	}

	/**
	 * 监听与聊天服务器的连接状态
	 */
	private class MyConnectionListener implements EMConnectionListener {

		@Override
		public void onConnected() {
			Util.e("已连接到服务器");
		}

		@Override
		public void onDisconnected(final int error) {
			// The outcome is handled on the UI thread. Only the other-device branch does more than
			// log, by clearing stored user data; any other code is reported as a server or network
			// problem, depending on whether the device has a network.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (error == -1023) {
						// 帐号被移除
						Util.e("帐号已经被移除");
					} else if (error == -1014) {
						// 帐号在其他设备登录
						Util.e("帐号在其他设备登陆");
						DataUtil.clearUserData();
					} else {
						if (NetUtils.hasNetwork(MainActivity.this))
							Util.e("连接不到聊天服务器");
						else
							Util.e("当前网络不可用，请检查网络设置");
					}
				}

			});
		}
	}

	/**
	 * 设置消息监听处理
	 */
	private void initReceiver() {
		// 初始化环信
		Util.e("初始化，环信接收器");
		// 1.注册广播接收者
		if (cmdMessageReceiver == null) {
			// The null checks mean each chat receiver is registered at most once per instance.
			cmdMessageReceiver = new MyCmdMessageReceiver();
			//创建一个过滤器
			IntentFilter cmdIntentFilter = new IntentFilter(EMChatManager
					.getInstance().getCmdMessageBroadcastAction());
			// 注册接收器
			registerReceiver(cmdMessageReceiver, cmdIntentFilter);
		}

		if (msgReceiver == null) {
			msgReceiver = new MyNewMessageReceiver();
			IntentFilter intentFilter = new IntentFilter(EMChatManager
					.getInstance().getNewMessageBroadcastAction());
			intentFilter.setPriority(1);
			registerReceiver(msgReceiver, intentFilter);

			// Reached only in the branch that registers the new-message receiver, so it runs after
			// that receiver is in place.
			EMChat.getInstance().setAppInited();
		}
		// 登出退出的广播
		exitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Util.Action.USER_EXIT.equals(action)) {
					finish();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(Util.Action.USER_EXIT);
		registerReceiver(exitReceiver, intentFilter);
	}

	/**
	 * Wires the bottom tab group, the top ask/history group and the title; each tab sets which
	 * header views are visible as well as which page is shown.
	 */
	private void initView() {
		final View mainTopLayout = findViewById(R.id.main_top_layout);
		// 标题文字
		final TextView mTitleText = (TextView) findViewById(R.id.main_title_text);
		// 垃圾桶图标
		final ImageView mTrash = (ImageView) findViewById(R.id.main_trash);
		// 底部导航条
		final RadioGroup mGroup = (RadioGroup) findViewById(R.id.main_bottom_radio);
		// 咨询顶部导航条
		final RadioGroup mTopGroup = (RadioGroup) findViewById(R.id.main_top_group);
		final RadioButton mTopLeft = (RadioButton) findViewById(R.id.main_radio_left);
		final RadioButton mTopRight = (RadioButton) findViewById(R.id.main_radio_right);
		mTopGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int btnId) {
				// Left shows the ask page with the title; right shows the history page with the
				// trash icon in place of the title.
				if (btnId == R.id.main_radio_left) {
					// 正在咨询
					switchFragment(fragmentAsk);
					mTrash.setVisibility(View.GONE);
					mTitleText.setVisibility(View.VISIBLE);
				} else if (btnId == R.id.main_radio_right) {
					// 咨询历史
					// Created on first use and reused afterwards; switchFragment hides rather than
					// removes it.
					if (fragmentAskHistory == null) {
						fragmentAskHistory = new AskHistoryFragment();
					}
					switchFragment(fragmentAskHistory);
					mTrash.setVisibility(View.VISIBLE);
					mTitleText.setVisibility(View.GONE);
				}
			}

		});
		mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int btnId) {
				if (btnId == R.id.main_radio_ask) {// 咨询
					// RadioGroup fires its listener only when the checked button changes. If the
					// left top button is already checked, the ask page is switched to directly;
					// otherwise checking it fires the top listener, which does the switch.
					RadioButton radioButton = (RadioButton) mTopGroup.getChildAt(0);
					if (radioButton.isChecked()) {
						switchFragment(fragmentAsk);
					} else {
						radioButton.setChecked(true);
					}

					mTopLeft.setText("正在咨询");
					mTopRight.setText("历史咨询");

					mTrash.setVisibility(View.GONE);
					mainTopLayout.setVisibility(View.VISIBLE);
					mTitleText.setVisibility(View.VISIBLE);
					mTopGroup.setVisibility(View.VISIBLE);
				} else if (btnId == R.id.main_radio_clinic) {// 诊所
					if (fragmentClinic == null) {
						fragmentClinic = new ClinicFragment();
					}
					switchFragment(fragmentClinic);
					// Clinic, community and mine all hide the whole top header, including the top
					// group and the title.
					mainTopLayout.setVisibility(View.GONE);
					mTopGroup.setVisibility(View.GONE);
					mTitleText.setVisibility(View.GONE);
				} else if (btnId == R.id.main_radio_comm) {// 交流社区
					if (fragmentCommunity == null) {
						fragmentCommunity = new CommunityFragment();
					}
					switchFragment(fragmentCommunity);
					mainTopLayout.setVisibility(View.GONE);
					mTopGroup.setVisibility(View.GONE);
					mTitleText.setVisibility(View.GONE);
				} else if (btnId == R.id.main_radio_mine) {// 我
					if (fragmentMine == null) {
						fragmentMine = new MineFragment();
					}else{
						// Mine is built on first choice; on later choices getData is called on the
						// existing instance before it is shown again.
						fragmentMine.getData();
					}
					switchFragment(fragmentMine);
					mainTopLayout.setVisibility(View.GONE);
					mTopGroup.setVisibility(View.GONE);
					mTitleText.setVisibility(View.GONE);
				}
			}
		});
		
		mTitleText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, FreeDiagnosisActivity.class));
			}
		});
	}

	/**
	 * 主页面Fragment切换
	 * 
	 * @param toShow
	 */
	private void switchFragment(Fragment toShow) {
		// A null page is ignored. Each page is added to the container only once and afterwards is
		// only hidden and shown, so its view state persists. For example, going from ask to clinic
		// adds clinic and hides ask, and going back to ask only shows it and hides clinic.
		if (toShow != null) {
			FragmentTransaction transaction = manager.beginTransaction();
			if (!toShow.isAdded()) {
				transaction.add(R.id.main_fragment, toShow);
			}
			transaction.hide(fragmentNow).show(toShow).commit();
			fragmentNow = toShow;
		}
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered only if they were created, and the connection listener is
		// removed before the superclass teardown.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		if (cmdMessageReceiver != null) {
			unregisterReceiver(cmdMessageReceiver);
		}
		if (exitReceiver != null) {
			unregisterReceiver(exitReceiver);
		}
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
		super.onDestroy();
	}
}

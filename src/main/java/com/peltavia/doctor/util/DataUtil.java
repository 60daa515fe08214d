/*
 * Stores the logged-in user and the notification settings in two SharedPreferences files, reads
 * the user back into a User object, and rings or vibrates for a new notification. init must store
 * a Context before any other method runs, because each one dereferences it. initSetInfo writes
 * "type_N" booleans parsed from JSON, and startNotification reads types 12, 7 and 8 to decide
 * whether to ring and vibrate. The get helpers wrap fastjson getters, logging a JSONException and
 * returning "", false, 0 or 0.0 instead.
 */
package com.peltavia.doctor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.peltavia.doctor.MyApplication;
import com.peltavia.doctor.entity.NotifyEntity;
import com.peltavia.doctor.entity.User;

import java.io.IOException;
import java.util.List;

public class DataUtil {
	
	/**
	 * Set by init; calling any other method first throws NullPointerException.
	 */
	private static Context mContext;
	
	public static void init(Context context){
		mContext = context;
	}
	
	public static void initUserData(User mUser){
		SharedPreferences.Editor editor = mContext.getSharedPreferences(Util.PreferencesConstant.USER, Context.MODE_PRIVATE).edit();
		// Only a user with a non-empty token is saved; a null user or an empty token wipes both
		// the user and the config preferences instead.
		if(mUser != null && (!TextUtils.isEmpty(mUser.token))){
			editor.putString("token", mUser.token).apply();
			editor.putString("id", mUser.doctorId).apply();
			editor.putString("huanxinId", mUser.huanxinId).apply();
			editor.putString("snapshot", mUser.snapshot).apply();
			editor.putString("phone", mUser.phone).apply();
			editor.putString("name", mUser.name).apply();
			editor.putInt("isReceiveConsult", mUser.isReceiveConsult).apply();
		}else{
			clearUserData();
		}
	}
	
	/**
	 * Fills the given non-null User in place; missing string keys become "" and isReceiveConsult
	 * becomes 0.
	 */
	public static void initUser(User mUser){
		SharedPreferences sp = mContext.getSharedPreferences(Util.PreferencesConstant.USER, Context.MODE_PRIVATE);
		mUser.token = sp.getString("token", "");
		mUser.doctorId = sp.getString("id", "");
		mUser.snapshot = sp.getString("snapshot", "");
		mUser.huanxinId = sp.getString("huanxinId", "");
		mUser.name = sp.getString("name", "");
		mUser.phone = sp.getString("phone", "");
		mUser.isReceiveConsult = sp.getInt("isReceiveConsult", 0);
	}
	
	public static void clearUserData(){
		//清理app中的User
		User mUser = ((MyApplication)mContext.getApplicationContext()).mUser;
		if(mUser != null){
			mUser.clear();
		}
		//清理数据
		mContext.getSharedPreferences(Util.PreferencesConstant.USER, Context.MODE_PRIVATE).edit().clear().apply();
		// Logging out therefore also resets every notification switch to the defaults read in
		// startNotification.
		clearSetInfoData();
	}
	
	public static void clearSetInfoData(){
		mContext.getSharedPreferences(Util.PreferencesConstant.CONFIG, Context.MODE_PRIVATE).edit().clear().apply();
	}
	
	public static void initSetInfo(String messageSetInfo){
		// Each entry becomes "type_<type>" = (option == 1); for example type 7 with option 0
		// stores type_7 = false, which turns the sound off in startNotification. A null result
		// writes nothing, and keys absent from the list keep their old values.
		List<NotifyEntity> setInfo = JSONObject.parseArray(messageSetInfo, NotifyEntity.class);
		SharedPreferences.Editor settingEditor = mContext.getSharedPreferences(Util.PreferencesConstant.CONFIG, Context.MODE_PRIVATE).edit();
		for(int i = 0; setInfo != null && i < setInfo.size(); i++){
			settingEditor.putBoolean("type_" + setInfo.get(i).type, (setInfo.get(i).option == 1)).apply();
		}
	}
	
	private static void startAlarm(){
		// The default notification sound is created and played on a new thread; with no sound set,
		// create returns null and nothing plays.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				MediaPlayer mMediaPlayer = MediaPlayer.create(mContext,
						RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION));
				// 未设置通知铃声时无法创建播放器
				if (mMediaPlayer == null) {
					return;
				}
				mMediaPlayer.setLooping(false);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Release happens only when playback completes.
						mp.release();
					}
				});
				try {
					mMediaPlayer.prepare();
				} catch (IOException e) {
					Util.e("startAlarm IOException:" + e.getMessage());
				}catch (Exception e) {
					Util.e("startAlarm Exception:" + e.getMessage());
				}

				// Reached even when prepare threw, because both catch blocks only log.
				mMediaPlayer.start();
			}
		}).start();
	}
	
	private static void startVibrator(){
		Vibrator myVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 300 milliseconds.
		myVibrator.vibrate(300);
	}
	
	public static void startNotification(){
		SharedPreferences sp = mContext.getSharedPreferences(Util.PreferencesConstant.CONFIG, Context.MODE_PRIVATE);
		boolean isNight = sp.getBoolean("type_" + 12, false);
		// Alerts are skipped only when type_12 is true and Util.isInNight() returns true;
		// otherwise type_7 (default true) controls the sound and type_8 (default true) the
		// vibration.
		if(!isNight || !Util.isInNight())
		{
			boolean isAlarm = sp.getBoolean("type_" + 7, true);
			if(isAlarm){
				startAlarm();
			}
			boolean isVibrator = sp.getBoolean("type_" + 8, true);
			if(isVibrator){
				startVibrator();
			}
		}
	}
	
	/**
	 * Returns "" only when getString throws a JSONException; otherwise the result is whatever
	 * getString returns for that key.
	 */
	public static String getStringValue(com.alibaba.fastjson.JSONObject json, String key){
		String value = "";
		try {
			value = json.getString(key);
		} catch (JSONException e) {
			Util.e("JSONException-" + e.getMessage());
		}
		return value;
	}
	
	/**
	 * Returns false when getBooleanValue throws a JSONException.
	 */
	public static boolean getBooleanValue(com.alibaba.fastjson.JSONObject json, String key){
		boolean value = false;
		try {
			value = json.getBooleanValue(key);
		} catch (JSONException e) {
			Util.e("JSONException-" + e.getMessage());
		}
		return value;
	}
	
	/**
	 * Returns 0 when getIntValue throws a JSONException.
	 */
	public static int getIntValue(com.alibaba.fastjson.JSONObject json, String key){
		int value = 0;
		try {
			value = json.getIntValue(key);
		} catch (JSONException e) {
			Util.e("JSONException-" + e.getMessage());
		}
		return value;
	}
	
	/**
	 * Returns 0.0 when getDoubleValue throws a JSONException.
	 */
	public static double getDoubleValue(com.alibaba.fastjson.JSONObject json, String key){
		double value = 0;
		try {
			value = json.getDoubleValue(key);
		} catch (JSONException e) {
			Util.e("JSONException-" + e.getMessage());
		}
		return value;
	}
}

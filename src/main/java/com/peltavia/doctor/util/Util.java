/*
 * Static helpers for the app: action and preference-key constants, an external-storage path
 * builder, a device id lookup, timestamp formatting for chat lists and message separators, and
 * regex checks for phone numbers, names and passwords. Apart from constants the class holds no
 * state. The formatting methods read the device clock and default time zone on each call, so the
 * same input can give different text as time passes.
 */
package com.peltavia.doctor.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

	public static class Action {
		
		public static final String CMD_NEW_MESSAGE_ACTION_ = "cmd_new_message_action_";
		
		public static final String USER_EXIT = "user_exit";
		public static final String APPLY_ASK = "apply_ask";
		// 申请新消息
		public static final String APPLY_ASK_NEW_MESSAGE = "apply_ask_new_message";
		public static final String APPLY_ASK_END = "apply_ask_end";
		
		public static final String REGISTER_FINISH = "register_finish";
		public static final String COMPLETE_FINISH = "complete_finish";
	}
	
	public static class PreferencesConstant {
		public static final String USER = "user";
		public static final String PUSH = "push";
		public static final String CONFIG = "config";
	}
	
	/**
	 * Builds <external storage>/eHealth/clinic/fileName, or .../clinic/user/<phone>/fileName when
	 * phone is non-empty, then creates the whole path as directories if it does not exist. The
	 * last segment is therefore made a directory too. The mkdirs result is ignored, so the string
	 * is returned even if creation failed.
	 */
	public static String getCachePath(String fileName, String phone) {
		String path = Environment.getExternalStorageDirectory() + File.separator + "eHealth" + File.separator + "clinic" + File.separator;
		if (TextUtils.isEmpty(phone)) {
			path += fileName;
		} else {
			path +=  "user" + File.separator + phone + File.separator + fileName;
		}
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		return path;
	}
	
	/**
	 * Reads the identifier from the telephony system service; the result can be null on a device
	 * that reports none.
	 */
	public static String getImei(Context mContext) {
		TelephonyManager telephonyManager=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager.getDeviceId();
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String millisecond2String(long millisecond, String pattern) {
		Date date = new Date(millisecond);
		SimpleDateFormat smf = new SimpleDateFormat(pattern);
		return smf.format(date);
	}
	/**
	 * 此方法将判断当前设备时间和目标时间相比，如果间隔小于1分钟将显示为刚刚，如果大于1分钟小于2分钟将显示
	 * 为1分钟前，如果为今天则显示为HH:mm，如果为昨天则显示为昨天和昨天的时间，如果为前天
	 * 则显示为前天和前天的时间，同一年的其他日期显示为MM-dd HH:mm的格式，不同年份显示为yyyy-MM-dd HH:mm的格式
	 * 
	 * @param millisecond
	 *            自January 1, 1970, 00:00:00 GMT之后的毫秒数
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String millisecond2String(long millisecond) {
		// 获取目标时间和当前系统时间的毫秒差
		long diff = System.currentTimeMillis() - millisecond;
		String result = null;
		// 如果小于1分钟显示为刚刚
		if (diff < 60 * 1000) {
			// Also taken when millisecond lies in the future, because diff is then negative.
			result = "刚刚";
		}
		// 如果大于1分钟小于2分钟显示为1分钟前
		else if (diff < 60 * 2 * 1000) {
			result = "1分钟前";
		}
		// 其他情况下统一
		else {
			// 获取当前设备日历对象
			Calendar calendar1 = Calendar.getInstance();
			// 得到当前日历为哪天是一月的第几天
			int cal_day1 = calendar1.get(Calendar.DAY_OF_MONTH);
			// 得到当前日历为一年中的第几个月
			int cal_month1 = calendar1.get(Calendar.MONTH);
			// 得到当前日历年
			int cal_year1 = calendar1.get(Calendar.YEAR);
			// 获取目标时间毫秒转成的日历对象
			Calendar calendar2 = Calendar.getInstance();
			// Both calendars use the default time zone, so the checks below compare local calendar
			// dates, not 24-hour spans.
			calendar2.setTimeInMillis(millisecond);
			// 日历为在一个月中的第几天
			int cal_day2 = calendar2.get(Calendar.DAY_OF_MONTH);
			// 日历为在一年中的第几个月
			int cal_month2 = calendar2.get(Calendar.MONTH);
			// 得到目标时间年份
			int cal_year2 = calendar2.get(Calendar.YEAR);
			// 获取具体日期
			Date date = new Date(millisecond);
			// 设置格式
			SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// 判断是否为同一年
			if (cal_year1 != cal_year2) {
				// Different calendar years always get the full date: a message from the last day
				// of one year, viewed on the first day of the next, shows yyyy-MM-dd HH:mm rather
				// than the yesterday prefix.
				result = smf.format(date);
			} else {
				// 如果不是同一个月
				if (cal_month1 != cal_month2) {
					smf.applyPattern("MM-dd HH:mm");
					result = smf.format(date);
				} else {
					// 更改格式
					smf.applyPattern("HH:mm");
					// 得出天数差
					int d_day = cal_day1 - cal_day2;
					// 同一天
					if (d_day == 0) {
						result = smf.format(date);
					}
					// 相差一天为昨天
					else if (d_day == 1) {
						// The day difference is only computed within the same month. Now on day 3
						// and target on day 1 gives 2 and the 前天 prefix. A target on the last day
						// of the previous month fails the month check above and shows as MM-dd
						// HH:mm.
						result = "昨天 " + smf.format(date);
					} else if (d_day == 2) {
						result = "前天 " + smf.format(date);
					} else {
						// Reached for targets three or more days earlier in the month, and for a
						// later day in the same month (negative d_day).
						smf.applyPattern("MM-dd HH:mm");
						result = smf.format(date);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 判断两条消息的时间间隔是否超出显示区间，超出则需要显示时间
	 * 
	 * @param nowSend
	 *            当前时间毫秒数
	 * @param preSend
	 *            前一条时间毫秒数
	 * @return
	 */
	public static boolean isShowMessageTime(long nowSend, long preSend) {
		// The order of the two stamps does not matter because the difference is made absolute.
		// Exactly 600000 ms returns false; 600001 returns true.
		long diff = nowSend - preSend;
		if (diff < 0) {
			diff = -diff;
		}
		// 10分钟显示区间
		if (diff > 1000 * 60 * 10) {
			return true;
		}
		return false;
	}

	public static void e(String msg) {
	}

	public static void y(String msg) {
	}

	public static void e(String tag, String msg) {
	}

	public static void printStackTrace(Throwable e) {
	}

	/**
	 * 判断是否为手机号码
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean isPhoneNumber(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			// Exactly 11 digits: a leading 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
			// 13800000000 passes, 12800000000 fails, and spaces or a country code are rejected.
			String regExp = "^1[34578][0-9]\\d{8}$";
			return phone.matches(regExp);
		}
		return false;
	}
	
	public static boolean isUserName(String name) {
		if (!TextUtils.isEmpty(name)) {
			// Two to four characters, each a basic-range CJK ideograph, an ASCII letter or
			// whitespace. abc passes and abcde fails.
			String regExp = "^[\\u4E00-\\u9FA5A-Za-z\\s]{2,4}$";
			return name.matches(regExp);
		}
		return false;
	}
	
	public static boolean isPassword(String password) {
		if (!TextUtils.isEmpty(password)) {
			// 6 to 16 characters from letters, digits and !@#$%&*, with the lookaheads requiring
			// at least one digit and one letter. abc123 passes; abcdef and 123456 fail.
			String regExp = "^((?=.*\\d)(?=.*[a-zA-Z])[a-zA-Z0-9!@#$%&*]{6,16})$";
			return password.matches(regExp);
		}
		return false;
	}
	
	public static boolean isInNight(){
		// Uses the local hour of day, so true comes back for hours 0 through 7.
		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if(hour>23||hour<8){
			return true;
		}
		return false;
	}
}

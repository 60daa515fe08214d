/*
 * Emoticon table. The static block reads fields ee_1 to ee_35 by reflection into an
 * insertion-ordered map from text key to drawable name. getSmiledText finds every occurrence of
 * each key in the text and covers it with an image span, and containsKey tells whether a string is
 * one of the keys. The fields must stay public and static, because getField only finds public
 * fields and get(null) reads static ones.
 */
package com.peltavia.doctor.ask.askhx;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情：每个表情是一个以"["开头的文字键，字段ee_1到ee_35对应图片ee_1到ee_35。
 * ChatActivity用反射按字段名取键，字段名不要改
 */
public class SmileUtils {
	public static final String ee_1 = "[微笑]";
	public static final String ee_2 = "[大笑]";
	public static final String ee_3 = "[偷笑]";
	public static final String ee_4 = "[害羞]";
	public static final String ee_5 = "[眨眼]";
	public static final String ee_6 = "[得意]";
	public static final String ee_7 = "[酷]";
	public static final String ee_8 = "[流泪]";
	public static final String ee_9 = "[大哭]";
	public static final String ee_10 = "[惊讶]";
	public static final String ee_11 = "[生气]";
	public static final String ee_12 = "[发怒]";
	public static final String ee_13 = "[委屈]";
	public static final String ee_14 = "[疑问]";
	public static final String ee_15 = "[晕]";
	public static final String ee_16 = "[睡觉]";
	public static final String ee_17 = "[困]";
	public static final String ee_18 = "[亲亲]";
	public static final String ee_19 = "[爱心]";
	public static final String ee_20 = "[心碎]";
	public static final String ee_21 = "[鼓掌]";
	public static final String ee_22 = "[握手]";
	public static final String ee_23 = "[强]";
	public static final String ee_24 = "[弱]";
	public static final String ee_25 = "[胜利]";
	public static final String ee_26 = "[抱拳]";
	public static final String ee_27 = "[好的]";
	public static final String ee_28 = "[玫瑰]";
	public static final String ee_29 = "[凋谢]";
	public static final String ee_30 = "[咖啡]";
	public static final String ee_31 = "[蛋糕]";
	public static final String ee_32 = "[礼物]";
	public static final String ee_33 = "[太阳]";
	public static final String ee_34 = "[月亮]";
	public static final String ee_35 = "[再见]";

	private static final Map<String, String> emoticons = new LinkedHashMap<String, String>();

	static {
		// The bound 35 must match the number of ee_ fields. A missing field throws while the class
		// loads, and every later use of the class then fails.
		for (int i = 1; i <= 35; i++) {
			try {
				// The map value is the field's own name, which doubles as the drawable name; for
				// example, the key in ee_7 maps to "ee_7".
				emoticons.put((String) SmileUtils.class.getField("ee_" + i).get(null), "ee_" + i);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * 把文字中的表情键换成表情图片
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Spans are set on the Spannable built here, and the characters stay in place, so copying
		// the result as plain text still gives the key text.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		String str = text.toString();
		// Each image is 20 dp square, for example 60 px at density 3.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		for (Map.Entry<String, String> entry : emoticons.entrySet()) {
			// The search resumes one character after each match, so a key that appears twice gets
			// two spans.
			for (int start = str.indexOf(entry.getKey()); start != -1; start = str.indexOf(entry.getKey(), start + 1)) {
				// A new drawable is fetched for each match, so every ImageSpan gets its own
				// drawable with its own bounds.
				Drawable drawable = context.getResources().getDrawable(
						context.getResources().getIdentifier(entry.getValue(), "drawable", context.getPackageName()));
				drawable.setBounds(0, 0, size, size);
				spannable.setSpan(new ImageSpan(drawable), start, start + entry.getKey().length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}

	public static boolean containsKey(String key) {
		return emoticons.containsKey(key);
	}
}

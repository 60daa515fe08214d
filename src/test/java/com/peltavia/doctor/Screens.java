package com.peltavia.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.peltavia.doctor.view.ScrollerNumberPicker;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Steps a doctor takes on the screens, shared by the tests. */
public class Screens {

	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** The next screen the activity starts, waiting for the server's answer. */
	public static Intent nextStarted(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		Intent[] next = new Intent[1];
		StubServerRule.waitUntil(() -> (next[0] = shadow.getNextStartedActivity()) != null);
		return next[0];
	}

	/** The text a TextView shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for this toast (answers from the server come later). */
	public static void toastAfterClick(Activity activity, int id, String toast) {
		click(activity, id);
		StubServerRule.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen the activity started next, created from its intent. */
	public static <T extends Activity> T opened(Activity from, Class<T> screen) {
		Intent intent = nextStarted(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Clicks the view that shows this text. */
	public static void clickText(Activity activity, String text) {
		clickText(activity.getWindow().getDecorView(), text);
	}

	/** Clicks the view under root (a dialog's, say) that shows this text. */
	public static void clickText(View root, String text) {
		View view = withText(root, text);
		assertNotNull("no view shows " + text, view);
		view.performClick();
	}

	private static View withText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps a row of a list (rows of an XListView start at 1). */
	public static void clickItem(AbsListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** The 查看更多 in an XListView's footer, its last row. */
	public static TextView more(ListView list) {
		return (TextView) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
	}

	/** Waits until the list has this many rows, header and footer included. */
	public static void waitForRows(ListView list, int rows) {
		StubServerRule.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
	}

	/** The screen that a startActivityForResult opened, created from its intent. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the result that a finished screen set back to the screen that opened it. */
	public static void returnResult(Activity from, Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Drags a picker up by rows (down for fewer than 0) and lets go. */
	public static void scrollPicker(ScrollerNumberPicker picker, int rows) {
		shadowOf(Looper.getMainLooper()).idle();
		float step = picker.getHeight() / 5f;
		long t = SystemClock.uptimeMillis();
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100 - rows * step, 0));
		picker.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 100 - rows * step, 0));
	}

	/** A picture file as the gallery hands it back. */
	public static Intent picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return new Intent().setData(Uri.fromFile(file));
	}

	/** A bitmap as the camera or the crop hands it back. */
	public static Intent bitmapResult() {
		return new Intent().putExtra("data", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
	}

	/** Logs in on LoginActivity and waits until the main screen opens and chat is logged in. */
	public static ActivityController<LoginActivity> submitLogin(String phone, String password) {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		type(login, R.id.login_phone, phone);
		type(login, R.id.login_pwd, password);
		click(login, R.id.login_commit);
		return controller;
	}

	public static void login(String phone, String password) {
		ActivityController<LoginActivity> controller = submitLogin(phone, password);
		assertEquals(MainActivity.class.getName(), nextStarted(controller.get()).getComponent().getClassName());
		StubServerRule.waitUntil(() -> EMChat.getInstance().isLoggedIn());
		// the login screen has finished; no screen of the app shows until a test builds one
		controller.pause().stop().destroy();
	}
}

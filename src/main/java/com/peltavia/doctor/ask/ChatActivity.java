/*
 * Runs a consultation chat with one peer: it shows that peer's history from the chat SDK's local
 * conversation, sends text, emoticon, voice and image messages, and can close the consultation
 * through an HTTP call. onCreate must run initData before initViews, because initViews reads the
 * conversation, adapter, lastMsgId and starttime that initData sets up. mMessages is the single
 * list behind the chat adapter: older pages are inserted at its front, while sent, received and
 * unread messages are appended to its end. Messages older than starttime are never shown.
 * consultStatus 3 marks a closed consultation, which hides the input bar and the end button and
 * ignores new incoming messages.
 */
package com.peltavia.doctor.ask;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.VoiceRecorder;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.ask.askhx.SmileUtils;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogChatEnd;
import com.peltavia.doctor.view.FullGridView;
import com.peltavia.doctor.view.XListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName ChatActivity
 */
public class ChatActivity extends BaseActivity {

    /**
     * Target file for a camera capture; onActivityResult checks whether the camera actually wrote
     * to it.
     */
    private File picFile;
    /**
     * Request codes that let onActivityResult tell a camera capture from a gallery pick.
     */
    private final int REQUEST_PHOTO = 1;
    private final int REQUEST_PICTURE = 2;
    /**
     * Cache directory prefix for camera photos, taken per user from Util.getCachePath; camera file
     * names are appended to it directly.
     */
    private String environmentPath;
    private String cameraPath;
    /**
     * Peer id, lowercased in initData; onNewIntent compares it case-insensitively to decide
     * whether an incoming intent is for the same chat.
     */
    private String toChatUsername = "";
    private EMConversation conversation;
    private XListView mListView;
    private EditText mEdit;
    /**
     * Backing list of the adapter, ordered oldest first: getMoreData inserts at index 0, and every
     * other path appends at the end.
     */
    private List<EMMessage> mMessages;
    private View mBottomLayout;
    private ChatAdapter adapter;
    private ImageView mVoiceAnim;
    private TextView chat_voice_text;
    private View chat_voice_layout;
    /**
     * Records voice clips and posts level messages to micImageHandler to drive the microphone
     * animation.
     */
    private VoiceRecorder voiceRecorder;
    private CheckBox mVoiceOrKey;
    private Button mVoice;
    private List<String> reslist;
    private ViewPager vPager;
    /**
     * Registered at most once by initReceiver and unregistered in onDestroy.
     */
    private NewMessageBroadcastReceiver msgReceiver;
    /**
     * Screen-dim wake lock held while the voice button is pressed; every exit path of the
     * recording gesture, plus onPause, releases it if held.
     */
    private PowerManager.WakeLock wakeLock;
    private EMMessage voiceMessage;
    private TextView chat_top_remark;
    /**
     * Path of the image waiting for user confirmation; onActivityResult sets it, and the confirm
     * dialog's callback reads it only when clicked.
     */
    private String sendPath;

    /**
     * Runs on the thread that created the activity, so the animation frame can be set directly
     * from recorder messages.
     */
    @SuppressLint("HandlerLeak")
    private Handler micImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is used as an index into micImages, so the recorder's levels must stay
            // within 0 to 13.
            mVoiceAnim.setImageDrawable(micImages[msg.what]);
        }
    };

    private Drawable[] micImages;
    /**
     * Consultation id passed on to the close broadcast and the close request in endChat.
     */
    private String consultId = "";
    private View mEnd;
    /**
     * Anchor message that initViews shows first and pages back from; for a closed consultation it
     * comes from the intent, otherwise it is the conversation's latest message.
     */
    private String lastMsgId;
    /**
     * A value of 3 marks a closed consultation: no input bar, no end button, and no live or unread
     * messages are added.
     */
    private int consultStatus = 0;

    // 一页显示数量
    private final int pageSize = 20;
    private ImageView bottom_send;
    /**
     * Start of the current consultation session in the same time units as getMsgTime; anything
     * sent earlier is hidden.
     */
    private long starttime = 0l;
    private DialogChatConfirm dialogVoiceConfirm;
    /**
     * Created lazily on the first end-button click and reused afterwards.
     */
    private DialogChatEnd dialogChatEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData has to run before initViews, since the views read conversation, adapter and
        // lastMsgId.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        initData();
        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Same peer: the current screen stays as it is. Another peer: the activity is recreated
        // with the new intent so that initData reads the new extras.
        String username = intent.getStringExtra("userHuanxinId");
        if (toChatUsername.equalsIgnoreCase(username))
            super.onNewIntent(intent);
        else {
            finish();
            startActivity(intent);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Looked up here rather than in initViews because the patient remark text is set just
        // below.
        chat_top_remark = (TextView) findViewById(R.id.chat_top_remark);
        Intent intent = getIntent();
        if (intent != null) {
            consultId = intent.getStringExtra("consultId");
            toChatUsername = intent.getStringExtra("userHuanxinId");
            if (!TextUtils.isEmpty(toChatUsername)) {
                // Lowercased so that the conversation lookup and onNewIntent always compare the
                // same form of the id.
                toChatUsername = toChatUsername.toLowerCase();
            }

            // 患者基本信息
            String info = intent.getStringExtra("info");
            String remark = intent.getStringExtra("remark");
            // Sex defaults to 2; only the value 1 swaps in the boy icon, and any other value keeps
            // the layout's default image.
            int sex = intent.getIntExtra("sex", 2);
            // The patient header and its remark toggle are only set up when the info extra is
            // present.
            if (!TextUtils.isEmpty(info)) {
                TextView mText = (TextView) findViewById(R.id.chat_top_alert);
                ImageView icon_sex = (ImageView) findViewById(R.id.icon_sex);
                mText.setText(info);
                if (sex == 1)
                    icon_sex.setImageResource(R.drawable.icon_boy);
                // 患者备注
                chat_top_remark.setText(remark);
                findViewById(R.id.info_layout).setOnClickListener(new MyListener());
            }
            String customName = intent.getStringExtra("patinetName");
            if (!TextUtils.isEmpty(customName)) {
                TextView mTitle = (TextView) findViewById(R.id.chat_title);
                mTitle.setText("" + customName);
            }

            String userIcon = intent.getStringExtra("icon");
            consultStatus = intent.getIntExtra("consultStatus", 0);
            try {
                // If the conversation cannot be obtained, the error is logged and the activity is
                // asked to finish.
                conversation = EMChatManager.getInstance().getConversation(toChatUsername);
                conversation.markAllMessagesAsRead();
            } catch (Exception e) {
                Util.e(e.getMessage());
                finish();
            }
            mMessages = new ArrayList<>();
            // The adapter holds mMessages itself, so later add calls followed by
            // notifyDataSetChanged become visible without handing over a new list.
            adapter = new ChatAdapter(this, mMessages, userIcon, app.mUser.snapshot);
            starttime = intent.getLongExtra("starttime", 0l);//获取当前会话开启timestamp
            // A closed consultation takes its anchor from the intent, so its history stops where
            // that consultation ended rather than at the conversation's newest message.
            if (consultStatus == 3) {
                lastMsgId = intent.getStringExtra("lastMsgId");
            } else {
                EMMessage lastMsg = conversation.getLastMessage();
                if (lastMsg != null) {
                    lastMsgId = lastMsg.getMsgId();
                }
            }
        }

        // Camera photos are cached per user phone.
        environmentPath = Util.getCachePath("chat", app.mUser.userPhone);

        voiceRecorder = new VoiceRecorder(micImageHandler);
        Resources resources = getResources();
        // Fourteen frames built from four images: index 0 shows frame 1, indices 1 to 4 frame 2, 5
        // to 9 frame 3 and 10 to 13 frame 4, so higher levels reach the later images.
        micImages = new Drawable[]{
                resources.getDrawable(R.drawable.chat_voice_anim_1),
                resources.getDrawable(R.drawable.chat_voice_anim_2),
                resources.getDrawable(R.drawable.chat_voice_anim_2),
                resources.getDrawable(R.drawable.chat_voice_anim_2),
                resources.getDrawable(R.drawable.chat_voice_anim_2),
                resources.getDrawable(R.drawable.chat_voice_anim_3),
                resources.getDrawable(R.drawable.chat_voice_anim_3),
                resources.getDrawable(R.drawable.chat_voice_anim_3),
                resources.getDrawable(R.drawable.chat_voice_anim_3),
                resources.getDrawable(R.drawable.chat_voice_anim_3),
                resources.getDrawable(R.drawable.chat_voice_anim_4),
                resources.getDrawable(R.drawable.chat_voice_anim_4),
                resources.getDrawable(R.drawable.chat_voice_anim_4),
                resources.getDrawable(R.drawable.chat_voice_anim_4),
        };
        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while a recording is in progress.
        wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
    }

    /**
     * One click handler shared by the back, end, patient info, photo and send views, dispatching
     * on the view id.
     */
    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.chat_back:
                    finish();
                    break;
                case R.id.chat_title_end:
                    if(dialogChatEnd == null)
                        dialogChatEnd = new DialogChatEnd(ChatActivity.this, new DialogChatEnd.onConfirmClick() {
                            @Override
                            public void onClick(String msg) {
                                // The memo typed in the end dialog becomes the finishmemo of the
                                // close request.
                                endChat(msg);
                            }
                        });
                    dialogChatEnd.show();
                    break;
                case R.id.info_layout:
                    showOrHideInfo();
                    break;
                case R.id.chat_bottom_photo:
                    pickPhoto();
                    break;
                case R.id.chat_msg_send:
                    String text = mEdit.getText().toString();
                    // Whitespace-only input is ignored, but the untrimmed text is what gets sent;
                    // for example "  hi " goes out with its spaces.
                    if (!TextUtils.isEmpty(text.trim())) {
                        Util.e("发送文本消息-"+text);
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                        TextMessageBody txtBody = new TextMessageBody(text);
                        message.addBody(txtBody);
                        message.setReceipt(toChatUsername);
                        // The field is cleared before sendMessage runs, so the text is gone even
                        // when sendMessage refuses to send.
                        mEdit.setText("");
                        sendMessage(message);
                    }
                    break;
            }
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses mEdit's window token, so initViews must have assigned mEdit before this is called.
        inputManager.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
    }

    private void showOrHideInfo() {
        if (chat_top_remark.getVisibility() == View.VISIBLE) {
            chat_top_remark.setVisibility(View.GONE);
        } else {
            chat_top_remark.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {
        // Thirty-five names ee_1 to ee_35: the first page gets the first 20 and the second page
        // gets the remaining 15, each page followed by a delete key.
        reslist = getExpressionRes(35);
        List<View> views = new ArrayList<>();
        views.add(getGridChildView(1));
        views.add(getGridChildView(2));
        vPager = (ViewPager) findViewById(R.id.vPager);
        vPager.setAdapter(new ExpressionPagerAdapter(views));

        mListView = (XListView) findViewById(R.id.chat_list);
        mListView.setAdapter(adapter);
        // 特殊消息 第一条是非loadMoreMsgFromDB获取
        EMMessage lastMsg = conversation.loadMessage(lastMsgId);
        if (lastMsg != null && lastMsg.getMsgTime() > starttime) {
            mMessages.add(lastMsg);
            getMoreData(lastMsgId);
        }
        // Only pull-to-refresh is used; it loads the page before the adapter's first item, meaning
        // older history.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getMoreData(adapter.getFirstItemId());
            }

            @Override
            public void onLoadMore() {
            }
        });
        // A touch on the list hides the remark and the keyboard; returning false lets the list
        // still scroll and handle clicks.
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (chat_top_remark.getVisibility() == View.VISIBLE) {
                        chat_top_remark.setVisibility(View.GONE);
                    }
                    hideKeyboard();
                }
                return false;
            }
        });
        mEdit = (EditText) findViewById(R.id.chat_bottom_edit);
        mVoiceOrKey = (CheckBox) findViewById(R.id.chat_bottom_keyorvoice);
        mVoice = (Button) findViewById(R.id.chat_bottom_voice);
        bottom_send = (ImageView) findViewById(R.id.chat_msg_send);

        mVoiceAnim = (ImageView) findViewById(R.id.chat_voice_anim);
        chat_voice_text = (TextView) findViewById(R.id.chat_voice_text);
        chat_voice_layout = findViewById(R.id.chat_voice_layout);
        mEnd = findViewById(R.id.chat_title_end);
        mBottomLayout = findViewById(R.id.chat_bottom_layout);
        if (consultStatus == 3) {//已结束，不能再聊
            mBottomLayout.setVisibility(View.GONE);
            mEnd.setVisibility(View.GONE);
        }
        MyListener listener = new MyListener();
        mEnd.setOnClickListener(listener);
        bottom_send.setOnClickListener(listener);
        findViewById(R.id.chat_back).setOnClickListener(listener);
        findViewById(R.id.chat_bottom_photo).setOnClickListener(listener);
        // Holding this button records a voice message, as handled by PressToSpeakListener.
        mVoice.setOnTouchListener(new PressToSpeakListener());
        // Checked switches to hold-to-talk and hides the text field; unchecked switches back.
        // Emoticon taps are ignored while the voice button is visible.
        mVoiceOrKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mEdit.setVisibility(View.GONE);
                    mVoice.setVisibility(View.VISIBLE);

                } else {
                    mVoice.setVisibility(View.GONE);
                    mEdit.setVisibility(View.VISIBLE);
                }
            }
        });
        // The receiver is registered last, once the list and adapter exist to receive messages.
        initReceiver();
    }

    /**
     * Hold-to-talk gesture: press starts recording, dragging above the button's top edge arms
     * cancellation, release either sends or discards, and any other action such as cancel
     * discards. Each branch returns false.
     */
    private class PressToSpeakListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        // The lock is taken before recording starts; the catch block releases it
                        // and discards any partial recording if start-up fails.
                        wakeLock.acquire();
                        // Any voice clip that is playing is stopped first, so playback does not
                        // run during recording.
                        if (VoicePlayClickListener.isPlaying)
                            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
                        voiceRecorder.startRecording(null, toChatUsername,
                                getApplicationContext());
                        chat_voice_layout.setVisibility(View.VISIBLE);
                        chat_voice_text.setText("手指上滑，取消发送");
                        chat_voice_text.setBackgroundColor(Color.TRANSPARENT);
                        Util.e("startRecording");
                    } catch (Exception e) {
                        Util.printStackTrace(e);
                        Util.e("Exception");
                        if (wakeLock.isHeld())
                            wakeLock.release();
                        if (voiceRecorder != null)
                            voiceRecorder.discardRecording();
                        chat_voice_layout.setVisibility(View.INVISIBLE);
                        Toast.makeText(ChatActivity.this, "录音失败，请再试一次", Toast.LENGTH_SHORT)
                                .show();
                    }
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    // Touch coordinates are relative to the button, so a negative Y means the
                    // finger has moved above its top edge.
                    if (event.getY() < 0) {
                        chat_voice_text.setText("松开手指，取消发送");
                        chat_voice_text.setBackgroundColor(Color.parseColor("#55FF0000"));
                    } else {
                        chat_voice_text.setText("手指上滑，取消发送");
                        chat_voice_text.setBackgroundColor(Color.TRANSPARENT);
                    }
                    return false;
                }
                case MotionEvent.ACTION_UP:
                    chat_voice_layout.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    // Releasing above the button discards the clip, matching the cancel hint shown
                    // during the move.
                    if (event.getY() < 0) {
                        voiceRecorder.discardRecording();
                    } else {
                        // 发送语音文件
                        try {
                            // A positive length sends the file with that length, e.g. 3 becomes
                            // sendVoice(file, 3); -1011 shows the toast asking the user to enable
                            // recording permission; every other value shows the too-short toast.
                            int length = voiceRecorder.stopRecoding();
                            if (length > 0) {
                                File file = new File(voiceRecorder.getVoiceFilePath());
                                if (file.exists()) {
                                    sendVoice(file, length);
                                } else {
                                    Toast.makeText(getApplicationContext(), "录音失败，找不到录音文件",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else if (length == -1011) {
                                Toast.makeText(getApplicationContext(), "录音权限被禁止，请先开启",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "您说的太短啦", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (Exception e) {
                            Util.printStackTrace(e);
                        }
                    }
                    return false;
                // Cancel and other actions undo everything a press set up: the overlay, the wake
                // lock and the recording.
                default:
                    chat_voice_layout.setVisibility(View.INVISIBLE);
                    if (wakeLock.isHeld())
                        wakeLock.release();
                    if (voiceRecorder != null)
                        voiceRecorder.discardRecording();
                    return false;
            }
        }
    }


    /**
     * Loads up to pageSize messages older than the given id and puts them at the front of the
     * list. For example, if 20 come back and the 5 oldest predate starttime, 15 are inserted, the
     * selection moves to index 14 just above the old top, and pulling is disabled because 15 < 20.
     */
    private void getMoreData(String lastMsgId) {
        // No anchor id means there is no history to page through, so pulling is turned off.
        if (TextUtils.isEmpty(lastMsgId)) {
            mListView.setPullRefreshEnable(false);
            toast("没有更多记录了");
        } else {
            List<EMMessage> msgs;
            try {
                msgs = conversation.loadMoreMsgFromDB(lastMsgId, pageSize);
            } catch (Exception e1) {
                Util.printStackTrace(e1);
                // After a load failure the refresh indicator stops but pulling stays enabled, so
                // the user can try again.
                mListView.stopRefresh();
                return;
            }
            if (msgs != null && msgs.size() > 0) {
                int size = 0;
                // Walks from the newest to the oldest entry, assuming the returned list is in time
                // order, so that each insert at 0 keeps mMessages oldest first; the first message
                // before starttime ends the walk.
                for (int i = msgs.size() - 1; i >= 0; i--) {
                    if (msgs.get(i).getMsgTime() < starttime) break;//已结束会话，不显示
                    size++;
                    mMessages.add(0, msgs.get(i));
                }
                refreshListTo(size - 1);
                // A short page means either the start of history or the starttime cutoff was
                // reached, so no further pulls are offered.
                if (size < pageSize) {
                    mListView.setPullRefreshEnable(false);
                }
            } else {
                mListView.setPullRefreshEnable(false);
            }
            mListView.stopRefresh();
        }
    }

    /**
     * Redraws and scrolls to the newest message; does nothing while the adapter is empty.
     */
    private void refreshMessagesList() {
        if (adapter.getCount() > 0) {
            adapter.notifyDataSetChanged();
            mListView.setSelection(adapter.getCount() - 1);
        }
    }

    private void refreshListTo(int position) {
        // An out-of-range position, such as -1 when nothing was inserted, still redraws but leaves
        // the scroll position alone.
        if (adapter.getCount() >= 0 && position >= 0 && position <= adapter.getCount() - 1) {
            adapter.notifyDataSetChanged();
            mListView.setSelection(position);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 新消息广播接收者
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        /**
         * The message is looked up by the msgid extra; abortBroadcast only runs when the message
         * is shown here, so lower-priority receivers still get unknown messages and messages for
         * closed consultations.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgId = intent.getStringExtra("msgid");
            EMMessage message = conversation.getMessage(msgId, true);
            if (message != null) {
                if (consultStatus != 3) {// 结束的会话，不再显示新的消息
                    mMessages.add(message);
                    refreshMessagesList();
                    abortBroadcast();
                }
            }
        }
    }

    private void initReceiver() {
        // The null check keeps repeated calls from registering a second receiver.
        if (msgReceiver == null) {
            msgReceiver = new NewMessageBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Util.Action.APPLY_ASK_NEW_MESSAGE);
            // Priority 100 puts this receiver ahead of lower-priority receivers of the same
            // ordered broadcast, so it can consume the message first.
            intentFilter.setPriority(100);
            registerReceiver(msgReceiver, intentFilter);
        }
    }

    /**
     * 获取表情的gridview的子view
     *
     * @param i
     * @return
     */
    private View getGridChildView(int i) {
        // Page 1 holds reslist items 0 to 19 and page 2 holds items 20 to the end; any other page
        // number gets only the delete key, and page 1 requires at least 20 names.
        View view = View.inflate(this, R.layout.expression_gridview, null);
        FullGridView gv = (FullGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            list.addAll(reslist.subList(0, 20));
        } else if (i == 2) {
            list.addAll(reslist.subList(20, reslist.size()));
        }
        list.add("delete_expression");
        final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this, 1, list);
        gv.setAdapter(expressionAdapter);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item name is read as a public static field of SmileUtils through reflection;
                // the field's value is the text code that gets rendered into the edit field.
                String filename = expressionAdapter.getItem(position);
                try {
                    if (mVoice.getVisibility() != View.VISIBLE) {// 这里用来判断当前是否是语音输入

                        if (filename != "delete_expression") { // 不是删除键，显示表情
                            // 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
                            Field field = SmileUtils.class.getField(filename);
                            mEdit.append(SmileUtils.getSmiledText(ChatActivity.this,
                                    (String) field.get(null)));
                        } else { // 删除文字或者表情
                            if (!TextUtils.isEmpty(mEdit.getText())) {

                                // Delete removes a whole emoticon when the text from the last "["
                                // up to the cursor is a known key, and otherwise removes one
                                // character. For example, with "hi[a]" and the cursor at 5, the
                                // code checks "[a]" and deletes positions 2 to 5 if it is a key.
                                int selectionStart = mEdit.getSelectionStart();// 获取光标的位置
                                if (selectionStart > 0) {
                                    String body = mEdit.getText().toString();
                                    String tempStr = body.substring(0, selectionStart);
                                    int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                    if (i != -1) {
                                        if (SmileUtils.containsKey(tempStr.substring(i, selectionStart)))
                                            mEdit.getEditableText().delete(i, selectionStart);
                                        else
                                            mEdit.getEditableText().delete(
                                                    selectionStart - 1, selectionStart);
                                    } else {
                                        mEdit.getEditableText().delete(selectionStart - 1,
                                                selectionStart);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Reflection failures, such as a missing field, are logged and the tap is
                    // ignored.
                    Util.printStackTrace(e);
                }
            }
        });
        return view;
    }

    /**
     * 获取表情资源名称列表（ee_1 ~ ee_count）
     *
     * @param count
     * @return
     */
    public List<String> getExpressionRes(int count) {
        // For a count of 35 this yields ee_1 to ee_35 in order; a count of 0 yields an empty list.
        List<String> reslist = new ArrayList<String>();
        for (int x = 1; x <= count; x++) {
            String filename = "ee_" + x;
            reslist.add(filename);
        }
        return reslist;

    }

    /**
     * 发送语音消息
     */
    private void sendVoice(File voiceFile, int length) {
        voiceMessage = EMMessage.createSendMessage(EMMessage.Type.VOICE);
        voiceMessage.setReceipt(toChatUsername);
        VoiceMessageBody voiceBody = new VoiceMessageBody(voiceFile, length);
        voiceMessage.addBody(voiceBody);
        sendMessage(voiceMessage);
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void sendMessage(EMMessage message) {
        // Sending needs both a user name and an active chat login; otherwise nothing is added to
        // the list or the conversation.
        if (TextUtils.isEmpty(app.mUser.name) || !EMChat.getInstance().isLoggedIn()) {
            toast("您的账号已失效，请重新登录");
            return;
        }
        // The sender's display name travels with the message as the fromNick attribute.
        message.setAttribute("fromNick", app.mUser.name);

        // The message is shown and stored in the conversation before it is sent, so it appears at
        // once; on failure it stays in the list.
        mMessages.add(message);
        conversation.addMessage(message);
        refreshMessagesList();
        // 发送消息
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                Util.e("聊天消息发送成功onSuccess");
                // The callbacks may arrive off the main thread, so the redraw that shows the final
                // send status is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMessagesList();
                    }
                });
            }

            @Override
            public void onError(int code, String error) {
                Util.e("聊天消息发送失败onError-" + error);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshMessagesList();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /**
     * Closes the consultation: shows progress, sends a package-local ordered broadcast carrying
     * consultId, then posts the memo, consultId and the newest shown message id to the server. The
     * broadcast goes out before the server replies.
     */
    private void endChat(String msg) {
        showPro();
        Intent intent = new Intent();
        // The action is the command prefix followed by 4.
        intent.setAction(Util.Action.CMD_NEW_MESSAGE_ACTION_ + 4);
        intent.setPackage(getPackageName());
        intent.putExtra("consultId", consultId);
        sendOrderedBroadcast(intent, null);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("finishmemo", msg);
        params.put("consultId", consultId);
        // With no messages shown, the messageid parameter is left out of the request.
        if (mMessages != null && mMessages.size() > 0)
            params.put("messageid", mMessages.get(mMessages.size() - 1).getMsgId());
        HttpInterface.post(this, HttpInterface.RequestMethod.consultOperate_updateConsultClose,
                params,
                new HttpResponseHandler(this, HttpInterface.RequestMethod.consultOperate_updateConsultClose
                        .toString(), "结束失败") {
                    @Override
                    public void onSuccessOk(JSONObject response) throws JSONException {
                        super.onSuccessOk(response);
                        // After a successful close the input controls are hidden and the screen
                        // finishes.
                        mEnd.setVisibility(View.GONE);
                        mBottomLayout.setVisibility(View.GONE);
                        finish();
                    }

                    @Override
                    public void onResult() {
                        // Hides the progress dialog that showPro opened at the start of endChat.
                        super.onResult();
                        hidePro();
                    }
                });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen releases the lock, stops playback and throws away any recording in
        // progress, so nothing keeps running while the screen is in the background.
        if (wakeLock.isHeld())
            wakeLock.release();
        if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
            // 停止语音播放
            VoicePlayClickListener.currentPlayListener.stopPlayVoice();
        }

        try {
            // 停止录音
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                chat_voice_layout.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Util.printStackTrace(e);
        }
    }

    private void pickPhoto() {
        PhotoConfirmDialog dialog = new PhotoConfirmDialog(this).setOnConfirm(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Option 0 picks from the gallery and option 1 takes a new photo with the camera.
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        Intent pickIntent;
                        // Below API 19 a generic image content picker is used; from API 19 up, the
                        // images in MediaStore external storage are picked directly.
                        if (Build.VERSION.SDK_INT < 19) {
                            pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            pickIntent.setType("image/*");

                        } else {
                            pickIntent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        startActivityForResult(pickIntent, REQUEST_PICTURE);
                        break;
                    case 1:
                        dialog.dismiss();
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // The file name is environmentPath followed by the current millisecond
                        // count and ".jpg", so each capture gets its own file.
                        cameraPath = environmentPath
                                + System.currentTimeMillis() + ".jpg";
                        picFile = new File(cameraPath);
                        // EXTRA_OUTPUT makes the camera write the full image to picFile, so the
                        // result handler checks only that file and ignores the returned data.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(picFile));
                        startActivityForResult(intent, REQUEST_PHOTO);
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read; a camera result counts as successful only when the target file
        // exists.
        if (requestCode == REQUEST_PHOTO) {
            if (picFile != null && picFile.exists()) {
                sendPath = picFile.getAbsolutePath();
                showSelectPic();
            } else {
                toast("图片不存在");
            }
        } else if (requestCode == REQUEST_PICTURE && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String picturePath;
                // A path is read from the DATA column when the provider can be queried; otherwise
                // the URI's own path is treated as a file path.
                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    picturePath = cursor.moveToFirst() && columnIndex != -1
                            ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    // An empty path from the cursor, or none, silently drops the selection.
                    if (!TextUtils.isEmpty(picturePath)) {
                        sendPath = picturePath;
                        showSelectPic();
                    }
                } else {
                    File file = new File(uri.getPath());
                    if (file.exists()) {
                        sendPath = file.getAbsolutePath();
                        showSelectPic();
                    }
                }
            }
        }
    }

    /**
     * Decodes a preview through ImgUtil and asks the user to confirm it; when decoding returns
     * null, no dialog and no toast are shown.
     */
    private void showSelectPic() {
        if (!TextUtils.isEmpty(sendPath)) {
            Util.e("图片地址："+sendPath);
            Bitmap bitmap = ImgUtil.getBitmapFromFile(new File(sendPath), 300, 500);
            if (bitmap != null) {
                DialogChatConfirm dialog = new DialogChatConfirm(this, new DialogChatConfirm.onConfirmClick() {
                    @Override
                    public void onClick() {
                        Util.e("发送图片地址：" + sendPath);
                        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                        message.setReceipt(toChatUsername);
                        // The confirmed image is sent from sendPath as it stands at click time.
                        ImageMessageBody imgBody = new ImageMessageBody(new File(sendPath));
                        message.addBody(imgBody);
                        sendMessage(message);
                    }
                }, bitmap);
                dialog.show();
            }
        } else {
            Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Balances the single registration made in initReceiver.
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unread messages that arrived while the screen was away are appended. With 3 unread, the
        // 2 messages before the last one are loaded, added, and then the last one is added, giving
        // three in order.
        try {//获取当前聊天窗口未读消息
            if (consultStatus != 3) {// 结束的会话，不再显示新的消息
                int count = conversation.getUnreadMsgCount();
                if (count > 0) {
                    conversation.markAllMessagesAsRead();
                    EMMessage lastMessage = conversation.getLastMessage();
                    if (count >= 2) {
                        List<EMMessage> msgs = conversation.loadMoreMsgFromDB(lastMessage.getMsgId(), count - 1);
                        if (msgs != null && !msgs.isEmpty()) {
                            mMessages.addAll(msgs);
                        }
                    }
                    mMessages.add(lastMessage);
                    refreshMessagesList();
                }
            }
        } catch (Exception e) {
            // Any failure here, including a missing conversation, is only logged.
            Util.e("ChatActivity-onResume-" + e.getMessage());
        }
    }
}

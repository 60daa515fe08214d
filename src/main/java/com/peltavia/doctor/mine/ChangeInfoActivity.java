/*
 * Lets the signed-in doctor edit a profile that arrives as a JSON string extra. The screen fills
 * its views from that JSON. Hospital, specialities and introduction are each changed in a
 * sub-activity, and the icon is changed through the gallery or camera followed by a crop. The
 * fields bitmap, path, hospitalId, speciality and introduceText hold these edits until save. On
 * save, commit runs at once when no new icon exists. Otherwise the order is getToken, then upload
 * to Qiniu under the key in path, then commit.
 */
package com.peltavia.doctor.mine;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.peltavia.doctor.BaseActivity;
import com.peltavia.doctor.R;
import com.peltavia.doctor.entity.IdAndName;
import com.peltavia.doctor.register.AddSpecialityActivity;
import com.peltavia.doctor.register.PersonalIntroduceActivity;
import com.peltavia.doctor.register.SelectCityActivity;
import com.peltavia.doctor.util.HttpInterface;
import com.peltavia.doctor.util.HttpResponseHandler;
import com.peltavia.doctor.util.ImgUtil;
import com.peltavia.doctor.util.Util;
import com.peltavia.doctor.view.DialogPhotoConfirm;
import com.peltavia.doctor.view.RoundImageView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeInfoActivity extends BaseActivity {
    private RoundImageView mIcon;
    private TextView mHospital;
    private TextView mIntroduce;
    private TextView mSpeciality;
    /**
     * Set only from the crop result. When it is non-null, save must upload it before commit, and
     * commit then sends path as the new snapshot.
     */
    private Bitmap bitmap;
    /**
     * Storage key for the new icon, generated together with bitmap. It is used both as the upload
     * key and as the snapshot parameter, so the two always match.
     */
    private String path;
    private String snapshot;
    /**
     * -1 means the user picked no hospital, and commit then leaves hospitalId out of the request.
     */
    private int hospitalId = -1;
    /**
     * Loaded from doctorInfo and passed to AddSpecialityActivity; -1 if the JSON was never parsed
     * that far.
     */
    private int departmentId = -1;
    /**
     * Stays null until the user picks specialities, so the displayed "specialitys" string alone
     * never produces a specialityId parameter.
     */
    private List<IdAndName> speciality;
    /**
     * Always sent as description on commit, even when null because doctorInfo was missing.
     */
    private String introduceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_info);
        initView();
        Intent intent = getIntent();
        if (intent != null) {
            String doctorInfo = intent.getStringExtra("doctorInfo");
            setView(doctorInfo);
        }
    }

    private void initView() {
        mIcon = (RoundImageView) findViewById(R.id.change_info_icon);
        mHospital = (TextView) findViewById(R.id.change_info_hospital);
        mSpeciality = (TextView) findViewById(R.id.change_info_speciality);
        mIntroduce = (TextView) findViewById(R.id.change_info_introduce);

        MyListener listener = new MyListener();
        mIcon.setOnClickListener(listener);
        mHospital.setOnClickListener(listener);
        mSpeciality.setOnClickListener(listener);
        mIntroduce.setOnClickListener(listener);
        findViewById(R.id.change_info_back).setOnClickListener(listener);
        findViewById(R.id.change_info_save).setOnClickListener(listener);
    }

    private class MyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_info_back:
                    finish();
                    break;
                case R.id.change_info_save:
                    // A new icon has to be uploaded before the info is committed
                    if (bitmap == null) {
                        commit();
                    } else {
                        getToken();
                    }
                    break;
                case R.id.change_info_icon:
                    pickPhoto();
                    break;
                case R.id.change_info_hospital:
                    Intent intent = new Intent(ChangeInfoActivity.this, SelectCityActivity.class);
                    startActivityForResult(intent, 0);
                    break;
                case R.id.change_info_speciality:
                    Intent specialityIntent = new Intent(ChangeInfoActivity.this, AddSpecialityActivity.class);
                    specialityIntent.putExtra("id", departmentId);
                    // Only a non-empty current selection is passed along. The list is cast to
                    // Serializable so it can go into the Intent extra.
                    if (speciality != null && !speciality.isEmpty()) specialityIntent.putExtra("speciality", (Serializable) speciality);
                    startActivityForResult(specialityIntent, 1);
                    break;
                case R.id.change_info_introduce:
                    Intent intent_introduce = new Intent(ChangeInfoActivity.this, PersonalIntroduceActivity.class);
                    intent_introduce.putExtra("introduceText", introduceText);
                    startActivityForResult(intent_introduce, 2);
                    break;
            }
        }
    }

    private void setView(String doctorInfo) {
        Util.e("doctorInfo：" + doctorInfo);
        // With a null or empty extra, the views keep their layout defaults and the ids stay -1.
        if (TextUtils.isEmpty(doctorInfo)) return;
        // getString and getInt throw on a missing key, so one absent field stops all population
        // after it. Everything filled before that point is kept.
        try {
            JSONObject object = new JSONObject(doctorInfo);
            snapshot = object.getString("snapshot");
            ImgUtil.displayDoctorIcon(snapshot, mIcon);

            TextView mName = (TextView) findViewById(R.id.change_info_name);
            mName.setText(object.getString("name"));

            TextView mPhone = (TextView) findViewById(R.id.change_info_phone);
            mPhone.setText(object.getString("phone"));

            TextView mYear = (TextView) findViewById(R.id.change_info_year);
            // The experience value is shown with a year suffix appended.
            mYear.setText(object.getString("experience") + "年");

            mHospital.setText(object.getString("hospital"));

            TextView mTitle = (TextView) findViewById(R.id.change_info_title);
            mTitle.setText(object.getString("titleName"));
            ImageView mTitleImg = (ImageView) findViewById(R.id.change_info_titleImg);
            ImgUtil.displayImage(object.getString("appointmentImage"), mTitleImg);

            departmentId = object.getInt("departmentId");
            TextView mDepartments = (TextView) findViewById(R.id.change_info_departments);
            mDepartments.setText(object.getString("departmentName"));
            TextView mDepartmentsPhone = (TextView) findViewById(R.id.change_info_number);
            mDepartmentsPhone.setText(object.getString("tel"));

            mSpeciality.setText(object.getString("specialitys"));

            introduceText = object.getString("description");
            mIntroduce.setText(introduceText);

        } catch (JSONException e) {
            Util.printStackTrace(e);
        }
    }

    // Request codes: 0 hospital, 1 speciality, 2 introduction, 3 gallery, 4 camera, 5 crop
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored and the previous state is kept.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                if (data != null) {
                    // Expects an IdAndName under "data". Storing its id makes commit include
                    // hospitalId.
                    IdAndName hospital = (IdAndName) data.getSerializableExtra("data");
                    hospitalId = hospital.id;
                    mHospital.setText(hospital.name);
                }
            } else if (requestCode == 1) {
                if (data != null) {
                    List<IdAndName> list = (List<IdAndName>) data.getSerializableExtra("data");
                    // An empty or absent selection returns early, so the previous specialities and
                    // label are kept.
                    if (list == null || list.isEmpty()) return;
                    speciality = list;
                    // Joins names with commas and drops the trailing one. For names A and B,
                    // "A,B," becomes "A,B". The early return above guarantees at least one
                    // character to delete.
                    StringBuilder sb = new StringBuilder();
                    for (IdAndName na : list) {
                        sb.append(na.name).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    mSpeciality.setText(sb.toString());
                }
            } else if (requestCode == 2) {
                if (data != null) {
                    // The field takes the returned text as is, but the label changes only when
                    // that text is non-empty.
                    introduceText = data.getStringExtra("introduce");
                    if (!TextUtils.isEmpty(introduceText)) mIntroduce.setText(introduceText);
                }
            } else if (requestCode == 3) {
                // Gallery results carry the chosen image's Uri in the Intent data, which goes
                // straight to cropping.
                Uri uri = data.getData();
                startPhotoZoom(uri);
            } else if (requestCode == 4) {
                // Rebuilds the same cache file that pickPhoto gave the camera through
                // EXTRA_OUTPUT, because the camera result carries no image. This local path
                // shadows the field.
                String path = Util.getCachePath("icon", app.mUser.doctorId) + File.separator + "icon.png";
                File temp = new File(path);
                startPhotoZoom(Uri.fromFile(temp));
            } else if (requestCode == 5) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // Because startPhotoZoom asked for return-data, the cropped image comes
                        // back inline under "data".
                        bitmap = extras.getParcelable("data");
                        if (bitmap != null) {
                            mIcon.setImageBitmap(bitmap);
                            // A fresh key is built per crop from the doctor id and the current
                            // millisecond time, as in
                            // doctor/<doctorId>/data/snapshot/<millis>.png. Cropping again
                            // replaces both bitmap and key.
                            path = "doctor/" + app.mUser.doctorId + "/data/snapshot/" + System.currentTimeMillis() + ".png";

                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the system crop action with a 1:1 aspect and a 160x160 output returned in the result
     * Intent. The result arrives as request code 5.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 5);
    }

    private void pickPhoto() {
        DialogPhotoConfirm dialog = new DialogPhotoConfirm(this).setOnConfirm(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dialog choice 0 opens the gallery and choice 1 opens the camera. Each dismisses
                // the dialog before starting its activity.
                switch (which) {
                    case 0:
                        dialog.dismiss();
                        Intent intent;
                        // Below API 19 the picker is a GET_CONTENT request filtered to images.
                        // From 19 on it is ACTION_PICK on external MediaStore images. Both report
                        // back as request code 3.
                        if (Build.VERSION.SDK_INT < 19) {
                            intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            intent.putExtra("return-data", true);
                        } else {
                            intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        }
                        startActivityForResult(intent, 3);
                        break;
                    case 1:
                        dialog.dismiss();
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String dirPath = Util.getCachePath("icon", app.mUser.doctorId);
                        // The camera writes the full image to icon.png in the doctor's icon cache
                        // directory, which request code 4 reads back.
                        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dirPath, "icon.png")));
                        startActivityForResult(i, 4);
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Asks the server for a Qiniu upload token bound to path and the doctor id. On errorCode 0 it
     * hands the token to upload and leaves the progress showing. Every other outcome hides the
     * progress and toasts.
     */
    private void getToken() {
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("key", path);
        params.put("userid", app.mUser.doctorId);
        HttpInterface.post(this, HttpInterface.RequestMethod.commonQuery_uploadToken, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.commonQuery_uploadToken.toString()) {
            @Override
            public void onSuccessJSON(JSONObject response) throws JSONException {
                Util.e("获取上传图片到七牛的token：" + response.toString());
                try {
                    if (response.getInt("errorCode") == 0) {
                        JSONObject value = response.getJSONObject("value");
                        upload(value.getString("uploadToken"));
                    } else {
                        hidePro();
                        toast("操作失败");
                    }
                } catch (JSONException e) {
                    Util.printStackTrace(e);
                    hidePro();
                    toast("操作失败，请稍后再试");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Util.e("获取上传图片到七牛的token：onFailure");
                hidePro();
                toast("操作失败，请稍后再试");
            }
        });
    }

    /**
     * Encodes the cropped bitmap as PNG bytes and uploads them under path. Only HTTP 200 continues
     * to commit; any other status hides the progress and stops.
     */
    private void upload(String token) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        byte[] bytes = os.toByteArray();
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(bytes, path, token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.statusCode == 200) commit();
                else {
                    Util.e("上传图片失败", "" + info.statusCode);
                    hidePro();
                    toast("操作失败");
                }
            }
        }, null);
    }

    /**
     * Sends only what changed or is always present. doctorId and description are always sent.
     * snapshot is sent only after an icon upload, hospitalId only once picked, and specialityId
     * only for a non-empty selection. Success toasts and closes the screen.
     */
    private void commit() {
        showPro();
        Map<String, Object> params = new HashMap<>();
        params.put("doctorId", app.mUser.doctorId);
        if (bitmap != null) params.put("snapshot", path);
        if (hospitalId != -1) params.put("hospitalId", hospitalId);
        params.put("description", introduceText);
        if (speciality != null && !speciality.isEmpty()) {
            List<Integer> list = new ArrayList<>();
            for (IdAndName na : speciality) {
                list.add(na.id);
            }
            // fastjson turns the id list into a JSON array; specialities with ids 3 and 7 give
            // [3,7].
            params.put("specialityId", JSON.toJSON(list));
        }

        HttpInterface.post(this, HttpInterface.RequestMethod.doctorOperator_updateInfo2, params, new HttpResponseHandler(this, HttpInterface.RequestMethod.doctorOperator_updateInfo2.toString(), "操作失败") {
            @Override
            public void onSuccessOk(JSONObject response) throws JSONException {
                super.onSuccessOk(response);
                toast("修改成功");
                finish();
            }

            @Override
            public void onResult() {
                super.onResult();
                // Hides the progress opened here or earlier by getToken.
                hidePro();
            }
        });
    }
}

/*
 * Shows and edits the signed-in user's profile: nickname, email, birthday, gender, country, avatar
 * and a Facebook link for email accounts. initData fills the views from values stored in SpUtils,
 * and each view's click goes through one shared listener to an onClick*Action method. Any change
 * sets mIsInfoChange, which setEditState turns into a visible Save button, and onSaveUserInfo
 * packs the fields into a UserInfo for UserInfoPresenter. The avatar path runs picker dialog,
 * permission check, CameraTool, afterCrop and upload, then saveHeadImageResult. The presenter
 * reports back through mIModifyUserInfoView, and several of those callbacks post their view work
 * to the UI thread.
 */
package cn.bravalin.insaits2.modules.user.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.DatePicker;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.user.entity.CountryModel;
import cn.bravalin.insaits2.modules.user.entity.Gender;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.modules.user.presenter.LoginPresenter;
import cn.bravalin.insaits2.modules.user.presenter.UserInfoPresenter;
import cn.bravalin.insaits2.modules.user.ui.IModifyUserInfoView;
import cn.bravalin.insaits2.utils.CameraTool;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TextTool;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldEditText;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Pending edits live in the two text fields and in mBirthdayCalendar, mGender, mCurrentCountry and
 * mHeadImgUrl until onSaveUserInfo gathers them into one UserInfo.
 */
public class UserInfoFragment extends BaseFragment {
    private MyriadProBoldEditText mNickNameEditText, mEmailEditText;
    private MyriadProBoldTextView mBirthdayTv, mGenderTv, mFacebookConnectTv;
    protected MyriadProRegularTextView mHeadUploadTip;
    private SimpleDraweeView mUserHeadImgV;
    /**
     * Holds the birthday being edited. initData first forces the year to 1990, so with no stored
     * birthday the picker opens on today's month and day in 1990.
     */
    private Calendar mBirthdayCalendar = Calendar.getInstance(Locale.ENGLISH);
    private Gender mGender = Gender.MALE;
    /**
     * Used only for the displayed text in upDateDate; the saved birthday is the calendar's epoch
     * milliseconds, not this string.
     */
    private DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it is stored without adjustment; the
     * calendar's time of day is left untouched.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mBirthdayCalendar.set(Calendar.YEAR, year);
            mBirthdayCalendar.set(Calendar.MONTH, monthOfYear);
            mBirthdayCalendar.set(Calendar.DATE, dayOfMonth);
            upDateDate();
        }
    };

    protected UserInfoPresenter mUserInfoPresenter;
    /**
     * Set true by typing in either text field, tapping birthday or gender, choosing a country or
     * uploading an avatar; only a successful save clears it.
     */
    protected boolean mIsInfoChange;
    /**
     * Avatar URL as last stored or uploaded; empty means no avatar, which shows the default image
     * and the upload tip.
     */
    private String mHeadImgUrl;
    private MyriadProRegularTextView mEditOrSaveBtn;
    protected ImageView mBackImgBtn;
    protected View mLayoutFacebook;
    /**
     * Created only for email logins in onActivityCreated and null otherwise, which is why
     * onActivityResult checks it before forwarding.
     */
    private CallbackManager callbackManagerFB;

    private CameraTool mCameraTool;
    /**
     * Only the crop result is acted on; the camera and album callbacks do nothing here.
     */
    private CameraTool.CameraToolCallback mCameraToolCallback = new CameraTool.CameraToolCallback() {
        @Override
        public void afterCamera(File photoFile) {
        }

        @Override
        public void afterAlbum(File imgFile) {
        }

        @Override
        public void afterCrop(File cropFile) {
            Activity activity = getActivity();
            if (TelephoneUtils.isNetworkAvailable()) {
                long length = CameraTool.getFileSize(cropFile);
                // The limit is 2 × 1024 × 1024 bytes and the test is strictly greater, so a file
                // of exactly 2097152 bytes is still uploaded.
                if (length > 2097152L) {//2M
                    TipHelper.showWarnTip(activity, R.string.error_avatar_too_big);
                } else {
                    // This dialog stays up until saveHeadImageResult dismisses it, whether or not
                    // a URL came back.
                    TipHelper.showProgressDialog(activity, R.string.LOADING, false);
                    mUserInfoPresenter.saveUserHeadImage(cropFile);
                }
            } else {
                TipHelper.showWarnTip(activity, R.string.NO_NETWORK);
            }
        }
    };
    private MyriadProBoldTextView mNationTv;
    /**
     * Null until the presenter's setCountries delivers a list; the country lookup and picker
     * methods treat null as having no countries.
     */
    protected List<CountryModel> mCountryModels;
    /**
     * Null means no country: setNation shows "Not selected" and onSaveUserInfo sends country id 0.
     */
    protected CountryModel mCurrentCountry;

    /**
     * Non-null while the disconnect dialog is open, so a second tap does not build another; both
     * of its buttons set it back to null.
     */
    protected AlertDialog disconnectFbAlertDialog;


    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_user_info;
    }

    /**
     * Looks up the views in mCacheView and hides the Facebook row and upload tip until data is
     * loaded. The alternate skin is applied last, after the default avatar id is set, so
     * toSkin1Type can replace that id.
     */
    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mNickNameEditText = mCacheView.findViewById(R.id.editText_info_name);
        mEmailEditText = mCacheView.findViewById(R.id.editText_info_email);
        mBirthdayTv = mCacheView.findViewById(R.id.textView_info_birthday);
        mGenderTv = mCacheView.findViewById(R.id.textView_info_gender);
        mFacebookConnectTv = mCacheView.findViewById(R.id.textView_info_facebook_connect);

        mLayoutFacebook = mCacheView.findViewById(R.id.layout_user_info_facebookId);
        // Hidden by default. It is shown in onActivityCreated only for email logins (login_type
        // 2).
        mLayoutFacebook.setVisibility(View.GONE);

        mUserHeadImgV = mCacheView.findViewById(R.id.siv_player_icon);
        mHeadUploadTip = mCacheView.findViewById(R.id.textView_user_info_head_change_tip);
        mHeadUploadTip.setVisibility(View.GONE);

        mEditOrSaveBtn = mCacheView.findViewById(R.id.tv_info_edit_or_save);
        mBackImgBtn = mCacheView.findViewById(R.id.img_user_info_back);

        mNationTv = mCacheView.findViewById(R.id.textView_info_country);
        mNationLayout = mCacheView.findViewById(R.id.layout_nation_content);
        // Must hold a value before the first resetHeadImg call, which comes from toSkin1Type or
        // initData.
        mDefaultHeadImgResId = R.mipmap.avatar_r;

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    /**
     * Swaps the background, icons, fonts and text colours for skin type 1 and switches the default
     * avatar. resetHeadImg(null) shows that new default image right away.
     */
    @SuppressLint("ResourceType")
    protected void toSkin1Type() {
        mDefaultHeadImgResId = R.mipmap.pf2_avatar_100;
        resetHeadImg(null);
        mBackImgBtn.setImageResource(R.mipmap.pf2_ic_back);
        mCacheView.findViewById(R.id.layout_user_info_root).setBackgroundResource(R.mipmap.pf2_bg_info);
        mHeadUploadTip.setTextColor(getResources().getColor(R.color.white));

        MyriadProBoldTextView profileTitleTv = mCacheView.findViewById(R.id.tv_profile_title);
        profileTitleTv.toNorwesterReqular();
        profileTitleTv.setTextColor(getResources().getColor(R.color.white));

        mEditOrSaveBtn.toNorwesterReqular();
        mEditOrSaveBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        // name
        mNickNameEditText.toAriaNarrowBold(getActivity());
        mNickNameEditText.setTextColor(getResources().getColor(R.color.white));
        ((ImageView)mCacheView.findViewById(R.id.img_info_name)).setImageResource(R.mipmap.pf2_ic_name);
        MyriadProRegularTextView labelTv = mCacheView.findViewById(R.id.tv_info_name);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        //birth date
        mBirthdayTv.setTextColor(getResources().getColor(R.color.white));
        mBirthdayTv.toAriaNarrowBold();
        ((ImageView)mCacheView.findViewById(R.id.img_info_birthday)).setImageResource(R.mipmap.pf2_ic_birth_date);
        labelTv = mCacheView.findViewById(R.id.tv_info_birthday_tip);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        // email
        mEmailEditText.toAriaNarrowBold(getActivity());
        mEmailEditText.setTextColor(getResources().getColor(R.color.white));
        ((ImageView)mCacheView.findViewById(R.id.img_info_eamil)).setImageResource(R.mipmap.pf2_ic_email);
        labelTv = mCacheView.findViewById(R.id.tv_info_email);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        //gender
        mGenderTv.setTextColor(getResources().getColor(R.color.white));
        mGenderTv.toAriaNarrowBold();
        ((ImageView)mCacheView.findViewById(R.id.img_info_gender)).setImageResource(R.mipmap.pf2_ic_gendar);
        labelTv = mCacheView.findViewById(R.id.tv_info_gender_tip);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        //nation
        mNationTv.setTextColor(getResources().getColor(R.color.white));
        mNationTv.toAriaNarrowBold();
        ((ImageView)mCacheView.findViewById(R.id.img_info_country)).setImageResource(R.mipmap.pf2_ic_nation);
        labelTv = mCacheView.findViewById(R.id.tv_info_country_tip);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));

        //facebook
        mFacebookConnectTv.setTextColor(getResources().getColor(R.color.white));
        mFacebookConnectTv.toAriaNarrowBold();
        ImageView arrowImgView = mCacheView.findViewById(R.id.img_info_facebook_connect_right);
        // Turns the back icon 180 degrees to reuse it as the Facebook row's trailing arrow.
        arrowImgView.setRotation(180);
        arrowImgView.setImageResource(R.mipmap.pf2_ic_back);
        ((ImageView)mCacheView.findViewById(R.id.img_info_facebook_connect)).setImageResource(R.mipmap.pf2_ic_facebook);
        labelTv = mCacheView.findViewById(R.id.tv_info_facebook_connect_tip);
        labelTv.toAriaNarrow();
        labelTv.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));
    }

    /**
     * Loads stored values first, then attaches listeners, creates the presenter and camera tool
     * and sets up Facebook. initData runs before the text watchers are attached, so filling the
     * fields does not mark the form changed.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();

        mEditOrSaveBtn.setOnClickListener(mOnClickListener);
        mBackImgBtn.setOnClickListener(mOnClickListener);

        mFacebookConnectTv.setOnClickListener(mOnClickListener);
        mUserHeadImgV.setOnClickListener(mOnClickListener);
        mBirthdayTv.setOnClickListener(mOnClickListener);
        mGenderTv.setOnClickListener(mOnClickListener);
        mNationLayout.setOnClickListener(mOnClickListener);

        // Puts the cursor after the loaded nickname.
        mNickNameEditText.setSelection(mNickNameEditText.length());
        // Every text change sets the flag, with no comparison against the stored value, so typing
        // a character and deleting it still leaves Save showing.
        mNickNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mIsInfoChange = true;
                setEditState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mIsInfoChange = true;
                setEditState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The presenter is created after initData, and mCountryModels is still null at that point.
        // initData therefore shows "Not selected" until setCountries arrives with the list.
        mUserInfoPresenter = new UserInfoPresenter(getActivity(), mIModifyUserInfoView);
        mUserInfoPresenter.getCountryList();

        mCameraTool = new CameraTool(getActivity());
        mCameraTool.setCameraToolCallback(mCameraToolCallback);

        // The default 0 is used when no login type is stored. Only email accounts get the Facebook
        // row and a login callback.
        int loginType = SpUtils.getInstance().getInt("login_type", 0);
        if (loginType == Constant.LOGIN_TYPE_EMAIL) {
            mLayoutFacebook.setVisibility(View.VISIBLE);
            String fbId = SpUtils.getInstance().getString("fb_user_id", "");
            // A non-empty stored Facebook id counts as connected, so the row shows the stored
            // Facebook nickname instead of the connect label.
            showConnectFb(!TextUtils.isEmpty(fbId) ? true : false);

            callbackManagerFB = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManagerFB, mFacebookCallback);
        }
    }

    /**
     * Every activity result goes to the Facebook callback manager, when present, and to the camera
     * tool, whatever its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManagerFB != null) {
            callbackManagerFB.onActivityResult(requestCode, resultCode, data);
        }
        mCameraTool.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For each of the two codes, access counts as granted only if no entry in grantResults is
     * denied. The camera or album then starts; otherwise a warning tip is shown. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isPermission = true;
        int length = 0;
        switch (requestCode) {
            // These must match the request codes used in showAvatarPickerDialog.
            case Constant.GET_PERMISSION_CAMERA_REQUEST_CODE:
                // 选择头像权限请求结果
                length = permissions.length;
                for (int i = 0; i < length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermission = false;
                        break;
                    }
                }
                if (isPermission) {
                    mCameraTool.startCamera();
                } else {
                    TipHelper.showWarnTip(getActivity(), R.string.error_open_camera);
                }
                break;
            case Constant.GET_PERMISSION_STORAGE_REQUEST_CODE:
                // 相册选择权限请求结果
                length = permissions.length;
                for (int i = 0; i < length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermission = false;
                        break;
                    }
                }
                if (isPermission) {
                    mCameraTool.startAlbum();
                } else {
                    TipHelper.showWarnTip(getActivity(), R.string.error_open_album);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A null or empty URL falls back to mDefaultHeadImgResId, whose value depends on the active
     * skin.
     */
    protected void resetHeadImg(String headUrl) {
        if (!TextUtils.isEmpty(headUrl)) {
            mUserHeadImgV.setImageURI(headUrl);
        } else {
            mUserHeadImgV.setImageResource(mDefaultHeadImgResId);
        }
    }

    /**
     * Default avatar image: R.mipmap.avatar_r normally, replaced by toSkin1Type under skin type 1.
     */
    protected int mDefaultHeadImgResId;
    private View mNationLayout;

    /**
     * Fills the views from values stored in SpUtils. A missing nickname or email shows "-", and a
     * missing avatar leaves mHeadImgUrl empty. The Save button starts hidden because mIsInfoChange
     * is still false.
     */
    private void initData() {
        mBirthdayCalendar.set(Calendar.YEAR, 1990);
        // The birthday is stored as epoch milliseconds; 0 is read as "not stored" and leaves the
        // calendar at its 1990 default.
        long birthDate = SpUtils.getInstance().getLong("user_birthday", 0);
        mNickNameEditText.setText(SpUtils.getInstance().getString("user_nick_name", "-"));
        mEmailEditText.setText(SpUtils.getInstance().getString("user_email", "-"));
        mGender = Gender.getGender(SpUtils.getInstance().getString("user_gender_tag", ""));
        mHeadImgUrl = SpUtils.getInstance().getString("user_avatar", "");

        if (birthDate != 0) {
            Date date = new Date(birthDate);
            mBirthdayCalendar.setTime(date);
        }

        // Must come after mHeadImgUrl is read above, since the tip's visibility depends on it.
        showUploadTtip();

        resetHeadImg(mHeadImgUrl);

        upDateDate();
        updateGender();
        setEditState();
        // Stored country id 0 means none. Before the list arrives this lookup returns null;
        // setCountries repeats it later.
        mCurrentCountry = getCountryById(SpUtils.getInstance().getInt("user_country_id", 0));
        setNation();
    }

    /**
     * For example, YEAR 1990, MONTH 2 and DATE 15 display as "1990-03-15", since the format's MM
     * is one-based.
     */
    protected void upDateDate() {
        mBirthdayTv.setText(fmtDate.format(mBirthdayCalendar.getTime()));
    }

    /**
     * The "upload avatar" tip shows only while there is no avatar URL.
     */
    protected void showUploadTtip() {
        if (TextUtils.isEmpty(mHeadImgUrl)) {
            mHeadUploadTip.setVisibility(View.VISIBLE);
        } else {
            mHeadUploadTip.setVisibility(View.GONE);
        }
    }

    protected void updateGender() {
        mGenderTv.setText(mGender.getTag());
    }

    protected void setNation() {
        mNationTv.setText(mCurrentCountry != null ? mCurrentCountry.enName : "Not selected");
    }

    /**
     * Save shows only after a change; otherwise the button is hidden entirely rather than shown as
     * an Edit label.
     */
    public void setEditState() {
        if (mIsInfoChange) {
            mEditOrSaveBtn.setText(R.string.title_save);
            mEditOrSaveBtn.setVisibility(View.VISIBLE);
        } else {
            mEditOrSaveBtn.setVisibility(View.GONE);
        }
    }

    /**
     * When connected, shows the Facebook nickname stored under "fb_nikc_name", the same key
     * requestFBUserInfo reads after LoginPresenter.processFbInfo.
     */
    protected void showConnectFb(boolean isConnected) {
        if (isConnected) {
            mFacebookConnectTv.setText(SpUtils.getInstance().getString("fb_nikc_name", ""));
        } else {
            mFacebookConnectTv.setText(R.string.sensor_button_connect);
        }
    }

    protected void onClickEditOrSaveAction() {
        onSaveUserInfo();
    }

    protected void onClickHeadAction() {
        showAvatarPickerDialog();
    }

    /**
     * The form is marked changed before the dialog opens, so cancelling the picker still leaves
     * Save visible.
     */
    protected void onClickBirthDateAction() {
        mIsInfoChange = true;
        setEditState();
        showDatePickerDialog();
    }

    /**
     * As with the birthday, the flag is set before any choice is made.
     */
    public void onClickGenderTvAction() {
        mIsInfoChange = true;
        setEditState();
        showGenderChoise();
    }

    /**
     * Unlike birthday and gender, the flag is set only when a country is actually picked, inside
     * showNationChoice.
     */
    public void onClickNationAction() {
        showNationChoice();
    }

    /**
     * The row is disabled first to block repeat taps. A stored Facebook id leads to the disconnect
     * prompt. An existing access token skips login and fetches the profile. Otherwise Facebook
     * login starts and answers through onActivityResult into mFacebookCallback. Cancel, error, a
     * failed profile fetch or onBindFacebookResult enable the row again.
     */
    protected void onClickFacebook() {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showTip(getActivity(), R.string.error_no_network);
        } else {
            mFacebookConnectTv.setEnabled(false);
            String fbId = SpUtils.getInstance().getString("fb_user_id", "");
            if (!TextUtils.isEmpty(fbId)) {
                showDisconnectFbConfirm();
            } else if (AccessToken.getCurrentAccessToken() != null) {
                requestFBUserInfo();
            } else {
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "user_birthday"));
            }
        }
    }

    /**
     * The dialog can't be cancelled, so only its buttons close it. Cancel re-enables the row at
     * once. OK leaves it disabled and hands off to the presenter; in this class,
     * onBindFacebookResult is the callback that re-enables it.
     */
    protected void showDisconnectFbConfirm() {
        if (disconnectFbAlertDialog == null) {
            Activity activity = getActivity();
            if (activity != null) {
                disconnectFbAlertDialog = new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.email_disconnect_facebook_tip)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mUserInfoPresenter.onDisconnectFb();
                                        disconnectFbAlertDialog = null;
                                    }
                                })
                        .setNegativeButton(R.string.button_cancel,

                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        disconnectFbAlertDialog = null;
                                        mFacebookConnectTv.setEnabled(true);
                                    }
                                }
                        ).show();
            }
        }
    }

    /**
     * Finishes the host activity without checking mIsInfoChange, so unsaved edits are dropped.
     */
    protected void onClickBackAction() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * The nickname is validated as typed but saved trimmed; the email is saved as typed. An email
     * check failure shows no tip here. Birthday goes out as epoch milliseconds, the avatar as the
     * current URL, and the Facebook nickname straight from stored values.
     */
    protected void onSaveUserInfo() {
        String nickname = mNickNameEditText.getText()
                .toString();
        Activity activity = getActivity();
        if (!TextTool.checkNickName(activity, nickname)) {
            TipHelper.showTip(activity, R.string.error_input_nickname_format);
        } else {
            String email = mEmailEditText.getText()
                    .toString();
            if (TextTool.checkEmail(activity, email, true)) {
                UserInfo userInfo = new UserInfo();
                userInfo.setAvatar(mHeadImgUrl);
                userInfo.setBirthday(mBirthdayCalendar.getTime()
                        .getTime());
                userInfo.setGender(mGender);
                userInfo.setNickname(nickname.trim());
                userInfo.setEmail(email);
                userInfo.setFacebookNickname(SpUtils.getInstance().getString("fb_nikc_name", ""));
                userInfo.setCountryId(mCurrentCountry != null ? mCurrentCountry.id : 0);
                mUserInfoPresenter.onSaveUserInfo(userInfo);
            }
        }
    }


    /**
     * On API 23 and above, the camera needs both CAMERA and READ_EXTERNAL_STORAGE and the album
     * needs READ_EXTERNAL_STORAGE. Missing permissions are requested with the codes handled in
     * onRequestPermissionsResult; older versions start the tool directly.
     */
    protected void showAvatarPickerDialog() {
        final Activity activity = getActivity();
        AlertDialog.Builder pickerDialogBuilder = new AlertDialog.Builder(activity);
        final String[] selectItems = getResources().getStringArray(R.array.file_select_item);
        pickerDialogBuilder.setItems(selectItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 1 of R.array.file_select_item opens the camera; index 0 and any other
                // index open the album, so the array's order must match.
                if (which == 1) {
                    // Camera
                    if (Build.VERSION.SDK_INT >= 23) {
                        if ((activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                                && (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                            mCameraTool.startCamera();
                        } else {
                            getActivity().requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.GET_PERMISSION_CAMERA_REQUEST_CODE);
                        }
                    } else {
                        mCameraTool.startCamera();
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            getActivity().requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.GET_PERMISSION_STORAGE_REQUEST_CODE);
                        } else {
                            mCameraTool.startAlbum();
                        }
                    } else {
                        mCameraTool.startAlbum();
                    }
                }
            }
        });
        pickerDialogBuilder.show();
    }

    //性别选择
    protected void showGenderChoise() {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Gender");
        String[] gendenTags = Gender.getGenderTags();
        builder.setSingleChoiceItems(gendenTags, Gender.getTypeIndex(mGender), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int Which) {
                mGender = Gender.values()[Which];
                updateGender();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens on the date the calendar currently holds; the chosen date comes back through
     * dateSetListener.
     */
    protected void showDatePickerDialog() {
        Activity activity = getActivity();
        DatePickerDialog dateDlg = new DatePickerDialog(activity, dateSetListener, mBirthdayCalendar.get(Calendar.YEAR), mBirthdayCalendar.get(Calendar.MONTH),
                mBirthdayCalendar.get(Calendar.DATE));
        dateDlg.show();
    }

    /**
     * Linear search by id; returns null when the list is null or no entry matches, for example for
     * id 0.
     */
    protected CountryModel getCountryById(int countryId) {
        if (mCountryModels != null) {
            for (CountryModel counrterModel : mCountryModels) {
                if (counrterModel.id == countryId) {
                    return counrterModel;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the list is null or empty, which makes showNationChoice do nothing. Names
     * keep list order, so a dialog position maps straight back into mCountryModels.
     */
    protected String[] getCountryChoiceItems() {
        String[] menus = null;
        if (mCountryModels != null && mCountryModels.size() > 0) {
            menus = new String[mCountryModels.size()];
            for (int i = 0; i < menus.length; ++i) {
                menus[i] = mCountryModels.get(i).enName;
            }
        }
        return menus;
    }

    /**
     * Falls back to 0, the first country, when the list is missing or empty, the id is 0 or
     * nothing matches. For ids [5, 12, 40], id 12 gives 1 and id 99 gives 0.
     */
    protected int getCountryItemIndex(int countryId) {
        int chooseIndex = 0;
        if (mCountryModels != null && mCountryModels.size() > 0 && countryId != 0) {
            for (int i = 0; i < mCountryModels.size(); ++i) {
                if (countryId == mCountryModels.get(i).id) {
                    chooseIndex = i;
                    break;
                }
            }
        }
        return chooseIndex;
    }

    /**
     * No dialog appears until the country list has arrived, because getCountryChoiceItems returns
     * null before then.
     */
    protected void showNationChoice() {
        String[] menus = getCountryChoiceItems();
        if (menus != null) {
            Activity activity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Nation");
            builder.setSingleChoiceItems(menus, (mCurrentCountry != null ? getCountryItemIndex(mCurrentCountry.id) : 0), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCurrentCountry = mCountryModels.get(which);
                    setNation();
                    mIsInfoChange = true;
                    setEditState();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Sends a Graph "me" request with the current access token. With a profile,
     * LoginPresenter.processFbInfo handles the JSON, then the id and nickname are read back from
     * SpUtils and passed to the presenter's onConnectFb. A null profile ends the flow here with an
     * error tip.
     */
    protected void requestFBUserInfo() {
        // Dismissed in onBindFacebookResult after the presenter handles the link, or below when
        // Facebook gives no profile.
        TipHelper.showProgressDialog(getActivity(), R.string.LOADING, false);
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        LoginPresenter.processFbInfo(object);
                        String facebookId = SpUtils.getInstance().getString("fb_user_id", "");
                        String nikcName = SpUtils.getInstance().getString("fb_nikc_name", "");
                        mUserInfoPresenter.onConnectFb(facebookId, nikcName);
                    } else {
                        TipHelper.dismissProgressDialog();
                        TipHelper.showTip(getActivity(), R.string.error_login_fb_fail);
                        mFacebookConnectTv.setEnabled(true);
                    }
                }
            });
            Bundle parameters = new Bundle();
            // The Graph API returns only the fields named here.
            parameters.putString("fields", "id,name,first_name,last_name,gender,birthday,email,picture");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * One listener serves every clickable view, switching on view id to the onClick*Action
     * methods, which subclasses can override.
     */
    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.siv_player_icon: // 头像编辑
                    onClickHeadAction();
                    break;
                case R.id.img_user_info_back: // 返回
                    onClickBackAction();
                    break;
                case R.id.tv_info_edit_or_save: // 保存或编辑
                    onClickEditOrSaveAction();
                    break;
                case R.id.textView_info_birthday: // 生日选择
                    onClickBirthDateAction();
                    break;
                case R.id.textView_info_gender: // 性别选择
                    onClickGenderTvAction();
                    break;
                case R.id.layout_nation_content: // 国家选择
                    onClickNationAction();
                    break;
                case R.id.textView_info_facebook_connect: // FB连接
                    onClickFacebook();
                    break;
            }
        }
    };


    /**
     * Success means an access token is now current, so the profile fetch runs next. Cancel and
     * error only re-enable the row, and cancel also clears all WebView cookies.
     */
    protected FacebookCallback mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            requestFBUserInfo();
        }

        @Override
        public void onCancel() {
            mFacebookConnectTv.setEnabled(true);
            // createInstance must come before CookieSyncManager.getInstance(), which throws if no
            // instance exists.
            CookieSyncManager.createInstance(getActivity());
            android.webkit.CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onError(FacebookException error) {
            mFacebookConnectTv.setEnabled(true);
        }
    };

    /**
     * Receives the presenter's results. Callbacks that touch views through runOnUiThread first
     * check getActivity() and do nothing once the fragment is detached.
     */
    private IModifyUserInfoView mIModifyUserInfoView = new IModifyUserInfoView() {

        // On success the flag is cleared and Save hidden on the UI thread; on failure the flag
        // stays, so Save remains. The progress dialog is dismissed either way.
        @Override
        public void onSaveResult(boolean status, UserInfo userInfo) {
            if (status) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsInfoChange = false;
                            setEditState();
                        }
                    });
                }
            }
            TipHelper.dismissProgressDialog();
        }

        // Uploading only changes the URL held here. The flag is set so the user must press Save to
        // send the new avatar in a UserInfo; an empty URL changes nothing.
        @Override
        public void saveHeadImageResult(String imgUrl) {
            if (!TextUtils.isEmpty(imgUrl)) {
                mHeadImgUrl = imgUrl;
                resetHeadImg(mHeadImgUrl);
                mIsInfoChange = true;
                setEditState();
                showUploadTtip();
            }

            TipHelper.dismissProgressDialog();
        }

        // In every case that runs, the row is re-enabled and the progress dialog dismissed, all on
        // the UI thread; with no activity nothing is done.
        @Override
        public void onBindFacebookResult(final boolean isSuccess, final boolean isBind) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSuccess) {
                            if (!isBind) {
                                // On success with isBind false, the stored Facebook data is
                                // cleared and the connect label is shown. On success with it true,
                                // the stored nickname is shown. On failure, the data is cleared
                                // and the label is left as it is.
                                BaseApp.getInstance().clearFacebookData();
                            }
                            showConnectFb(isBind);
                        } else {
                            BaseApp.getInstance().clearFacebookData();
                        }
                        mFacebookConnectTv.setEnabled(true);
                        TipHelper.dismissProgressDialog();
                    }
                });

            }
        }

        // A null list is ignored and the previous one kept. Otherwise the list is stored even if
        // the fragment is detached, and the stored country id is resolved again now that the list
        // exists. This replaces the "Not selected" that initData showed.
        @Override
        public void setCountries(List<CountryModel> countries) {
            if (countries != null) {
                mCountryModels = countries;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentCountry = getCountryById(SpUtils.getInstance().getInt("user_country_id", 0));
                            setNation();
                        }
                    });
                }
            }
        }

    };

}

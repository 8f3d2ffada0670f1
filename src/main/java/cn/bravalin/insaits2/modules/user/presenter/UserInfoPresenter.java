/*
 * Backs the profile-editing screen: it loads the country list, saves edited user info, links or
 * unlinks a Facebook account, and uploads a new head image through helper classes whose callbacks
 * report to the view. The country list comes from two sources at once: a network request, and a
 * JSON copy cached under "select_nation" that is parsed on a background thread. The
 * mHasNetworkCountries flag, read and written under the lock of mGetCountriesCallback, keeps the
 * cached copy from replacing network data. The Facebook and save requests check the network first
 * and show a progress dialog that the matching callback closes.
 */
package cn.bravalin.insaits2.modules.user.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.user.entity.CountryModel;
import cn.bravalin.insaits2.modules.user.entity.UserInfo;
import cn.bravalin.insaits2.modules.user.helper.AwsS3UploadHelper;
import cn.bravalin.insaits2.modules.user.helper.GetCountriesCallback;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelper;
import cn.bravalin.insaits2.modules.user.helper.UserInfoHelperCallback;
import cn.bravalin.insaits2.modules.user.ui.IModifyUserInfoView;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TelephoneUtils;
import cn.bravalin.insaits2.utils.TipHelper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

/**
 * 修改用户信息相关的
 */

public class UserInfoPresenter {
    private String TAG = UserInfoPresenter.class.getSimpleName();
    private Context mContext;
    private IModifyUserInfoView mIModifyUserInfoView;
    private UserInfoHelper mUserInfoHelper;
    /**
     * Created on the first head-image upload and reused for later ones.
     */
    private AwsS3UploadHelper mAwsS3UploadHelper;
    // Set once the network list has reached the view, so a cached list parsed later is dropped.
    private boolean mHasNetworkCountries;

    public UserInfoPresenter(Context mContext, IModifyUserInfoView iModifyUserInfoView) {
        this.mContext = mContext;
        this.mIModifyUserInfoView = iModifyUserInfoView;
        this.mUserInfoHelper = new UserInfoHelper(mContext);
        mUserInfoHelper.setUserInfoHelperCallback(mUserInfoHelperCallback);
    }

    /**
     * Two sources can both call setCountries: the network callback, and the copy cached under
     * "select_nation". Either may arrive first, so the view has to accept being set twice, but a
     * cached list that arrives after the network list does not replace it.
     */
    public void getCountryList() {
        mUserInfoHelper.getCountryList(mGetCountriesCallback);
        // An empty or missing cache skips the background parse entirely, leaving only the network
        // result.
        final String nationJsonStr = SpUtils.getInstance().getString("select_nation", "");
        if (!TextUtils.isEmpty(nationJsonStr)) {
            // Parsing runs on a new worker thread, so setCountries may be called from that thread
            // rather than the one that called getCountryList.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<CountryModel> models = null;
                    JsonParser parser = new JsonParser(); //创建JSON解析器
                    // Malformed or cut-short cached JSON is passed over. The network list still
                    // arrives.
                    try {
                        JsonElement jsonElement = parser.parse(nationJsonStr);
                        if (jsonElement != null) {
                            if (jsonElement != null) {
                                // The TypeToken gives Gson the generic List<CountryModel> type so
                                // each element becomes a CountryModel; a JSON null parses to null
                                // and is skipped below.
                                models = new Gson().fromJson(jsonElement, new TypeToken<List<CountryModel>>() {
                                }.getType());
                            }
                            // This is the same monitor as the synchronized onResponseCountries, so
                            // the flag check and setCountries cannot interleave with the network
                            // callback: once the network list is set, this cached one is dropped.
                            synchronized (mGetCountriesCallback) {
                                if (models != null && mIModifyUserInfoView != null && !mHasNetworkCountries) {
                                    mIModifyUserInfoView.setCountries(models);
                                }
                            }
                        }
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    protected GetCountriesCallback mGetCountriesCallback = new GetCountriesCallback() {
        @Override
        public synchronized void onResponseCountries(List<CountryModel> countryModels) {
            // Set under the lock before the view update, so a cached parse that takes the lock
            // afterwards sees it and skips its own update.
            mHasNetworkCountries = true;
            if (mIModifyUserInfoView != null) {
                mIModifyUserInfoView.setCountries(countryModels);
            }
        }
    };

    /**
     * The dialog is closed in onEmailBindFacebookResult, which also passes the success and bind
     * flags to the view.
     */
    public void onConnectFb(String fbAuthCode, String fbNickName) {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showWarnTip(mContext, R.string.error_no_network);
        } else {
            TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
            mUserInfoHelper.emailBindFacebookId(fbAuthCode, fbNickName);
        }
    }

    /**
     * Uses the same callback as onConnectFb to close the dialog and report the result.
     */
    public void onDisconnectFb() {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showWarnTip(mContext, R.string.error_no_network);
        } else {
            TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
            mUserInfoHelper.emailUnbindFacebookId();
        }
    }

    public void onSaveUserInfo(UserInfo userInfo) {
        if (!TelephoneUtils.isNetworkAvailable()) {
            TipHelper.showWarnTip(mContext, R.string.error_no_network);
        } else {
            TipHelper.showProgressDialog(mContext, R.string.LOADING, false);
            // A null userInfo closes the dialog at once and sends nothing, so saveUserInfoResult
            // is not called for it.
            if (userInfo != null)
                mUserInfoHelper.saveUserInfo(mContext, userInfo);
            else
                TipHelper.dismissProgressDialog();
        }
    }

    /**
     * Only the bind and save results are used on this screen; the login and email-check methods
     * are left empty.
     */
    @SuppressWarnings("all")
    private UserInfoHelperCallback mUserInfoHelperCallback = new UserInfoHelperCallback() {
        @Override
        public void loginByFacebookResult(boolean success, UserInfo userInfo) {
        }

        @Override
        public void onCheckEmailResult(int result) {
        }

        @Override
        public void onLoginEmailResult(boolean success, int result, UserInfo userInfo) {
        }


        @Override
        public void onEmailBindFacebookResult(boolean success, boolean isBind) {
            TipHelper.dismissProgressDialog();
            mIModifyUserInfoView.onBindFacebookResult(success, isBind);
        }


        @Override
        public void saveUserInfoResult(boolean success, UserInfo userInfo) {
            TipHelper.dismissProgressDialog();
            if (mIModifyUserInfoView != null) {
                mIModifyUserInfoView.onSaveResult(success, userInfo);
            }
        }
    };


    /**
     * synchronized, so two quick calls cannot both create a helper.
     */
    public synchronized void saveUserHeadImage(File imageFile) {
        if (mAwsS3UploadHelper == null) {
            mAwsS3UploadHelper = new AwsS3UploadHelper(mContext);
        }
        mAwsS3UploadHelper.uploadFile(imageFile);
        mAwsS3UploadHelper.setAwsS3UploadHelperCallback(new AwsS3UploadHelper.AwsS3UploadHelperCallback() {
            @Override
            public void onSaveResult(String remoteFileUrl) {
                if (mIModifyUserInfoView != null) {
                    mIModifyUserInfoView.saveHeadImageResult(remoteFileUrl);
                }
            }
        });
    }
}

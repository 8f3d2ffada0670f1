/*
 * Lets a user request an email verification code and then set a new password with it, passing both
 * requests to a ResetPasswordPresenter. newInstance puts the email into the arguments.
 * setupCacheViews finds the inputs, fixes their types and applies skin 1 styling, and
 * onActivityCreated wires the three buttons, fills the read-only email field and builds the
 * presenter. Send starts a 60-second countdown on its own button, which onDestroy cancels, and all
 * clicks go through one listener that switches on the view id.
 */
package cn.bravalin.insaits2.modules.user.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.user.presenter.ResetPasswordPresenter;
import cn.bravalin.insaits2.modules.user.ui.IResetPasswordView;
import cn.bravalin.insaits2.utils.TextTool;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.MyInputView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

/**
 * 重设密码
 */
public class ResetPasswordFragment extends BaseFragment {

    /**
     * Argument key shared by newInstance and getExtraEmailValue.
     */
    public static final String EXTRA_EMAIL_VALUE = "email_value";

    protected MyInputView mEmailInput;
    protected MyInputView mVerificationCodeInput;
    protected MyInputView mPasswordInput;

    protected MyriadProBoldTextView mDoneTvBtn; // 完成
    protected MyriadProRegularTextView mCancelTvBtn; // 取消
    protected MyriadProRegularTextView mSendTvBtn; // 发送

    protected ResetPasswordPresenter mResetPasswordPresenter;

    /**
     * Holds the latest resend countdown, which is replaced on each send and cancelled when the
     * screen is destroyed.
     */
    protected CountDownTimer mCountDownTimer;

    /**
     * Storing the email in the arguments lets it survive recreation of the fragment by the system.
     */
    public static ResetPasswordFragment newInstance(String email) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EMAIL_VALUE, email);

        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_reset_password;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();

        mEmailInput = mCacheView.findViewById(R.id.input_reset_email);
        mEmailInput.setEmailType();
        // The email field is display-only, yet both the send and done actions read the address
        // back from this field.
        mEmailInput.setEditTextEnabled(false);

        mVerificationCodeInput = mCacheView.findViewById(R.id.input_verification_code);
        // Configures the code field for numeric input, passing the verification-code string
        // resource.
        mVerificationCodeInput.setNumberType(R.string.title_verification_code);

        mPasswordInput = mCacheView.findViewById(R.id.input_password);
        mPasswordInput.setPasswordType();

        mDoneTvBtn = mCacheView.findViewById(R.id.textView_reset_btn);
        mCancelTvBtn = mCacheView.findViewById(R.id.tv_reset_password_cancel);
        mSendTvBtn = mCacheView.findViewById(R.id.textView_reset_send_get_code);

        // Styling runs here during view setup, so it is applied before onActivityCreated fills in
        // the email and wires the buttons.
        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    @SuppressLint("ResourceType")
    protected void toSkin1Type() {
        int colorEditText = getResources().getColor(R.color.pf1_edit_text_color);
        int colorEditTextHint = getResources().getColor(R.color.pf1_edit_text_hint_color);

        mEmailInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);
        mPasswordInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);
        mPasswordInput.setStateImgResId(R.mipmap.ic_show_white, R.mipmap.ic_hidden_white);
        mVerificationCodeInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);

        mCancelTvBtn.toNorwesterReqular();
        mCancelTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));
        mSendTvBtn.toNorwesterReqular();
        mSendTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);
        mSendTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_white));
        mDoneTvBtn.toNorwesterReqular();
        mDoneTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);
        mDoneTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_white));

        MyriadProBoldTextView titleTv = mCacheView.findViewById(R.id.tv_reset_password_title);
        titleTv.setTextColor(getResources().getColor(R.color.white));
        titleTv.toNorwesterReqular();

        mCacheView.findViewById(R.id.layout_reset_password_root).setBackgroundResource(R.mipmap.pf2_bg_signin);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mSendTvBtn.setOnClickListener(mOnClickListener);
        mDoneTvBtn.setOnClickListener(mOnClickListener);
        mCancelTvBtn.setOnClickListener(mOnClickListener);

        mEmailInput.setTextValue(getExtraEmailValue());

        // The callback field is initialised at construction, so it is non-null here.
        mResetPasswordPresenter = new ResetPasswordPresenter(getActivity(), mIResetPasswordView);
    }

    /**
     * Falls back to an empty string when arguments are missing or the key is absent or null.
     */
    public String getExtraEmailValue() {
        if (getArguments() != null) {
            return getArguments().getString(EXTRA_EMAIL_VALUE, "");
        }

        return "";
    }

    /**
     * Sends the code request and locks the button for 60 seconds only when the email passes
     * checkEmail; otherwise nothing happens.
     */
    protected void onClickSendBtnAction() {
        String mail = mEmailInput.getTextValue();

        if (TextTool.checkEmail(getActivity(), mail)) {
            // 发送验证码
            mResetPasswordPresenter.onSendGetVerificationCode(mail);

            // The countdown starts right after the request is passed to the presenter, independent
            // of any result.
            mSendTvBtn.setEnabled(false);
            // Counts down 60,000 ms with a tick every 1,000 ms, and the new timer replaces the
            // field's previous reference.
            mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 59,400 ms left shows as "59s".
                    mSendTvBtn.setText(String.format("%ds", millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // Re-enables the button and restores its label once the minute is up.
                    mSendTvBtn.setEnabled(true);
                    mSendTvBtn.setText(R.string.button_send_text);
                }
            }.start();
        }
    }

    /**
     * Checks the email, then that the code is non-empty, then the password, and calls
     * onResetPassword only if all three pass. The code is not checked beyond being empty or not.
     */
    protected void onClickDoneBtnAction() {
        final String mail = mEmailInput.getTextValue();

        if (TextTool.checkEmail(getActivity(), mail)) {
            final String verifyCodeValue = mVerificationCodeInput.getTextValue();

            if (TextUtils.isEmpty(verifyCodeValue)) {
                // An empty code shows a warning tip and aborts before the password is read.
                TipHelper.showWarnTip(getActivity(), R.string.login_verification_code_empty);
                return;
            }

            final String newPasswordValue = mPasswordInput.getTextValue();

            if (TextTool.checkPassword(getActivity(), newPasswordValue)) {
                mResetPasswordPresenter.onResetPassword(mail, verifyCodeValue, newPasswordValue);
            }
        }
    }

    protected void onClickCancelBtnAction() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops further onTick and onFinish calls, which would otherwise keep updating
        // mSendTvBtn after the fragment is destroyed.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Routes Cancel, Send and Done by view id, and any other id is ignored.
            switch (v.getId()) {
                case R.id.tv_reset_password_cancel:
                    onClickCancelBtnAction();
                    break;

                case R.id.textView_reset_send_get_code:
                    onClickSendBtnAction();
                    break;


                case R.id.textView_reset_btn:
                    onClickDoneBtnAction();
                    break;

                default:
                    break;
            }
        }
    };

    // 接口回调
    protected IResetPasswordView mIResetPasswordView = new IResetPasswordView() {
        @Override
        public void getVerificationCodeResult(boolean result) {
        }
    };

}

/*
 * Shows a sign-up form for an email the caller has already chosen, checks the nickname and
 * password locally, and hands all three values to a RegisterPresenter. newInstance stores the
 * email in the arguments. setupCacheViews then finds and types the inputs, and onActivityCreated
 * fills the read-only email field, focuses the nickname, builds the presenter and wires both
 * buttons. One click listener routes Done to validation and Cancel to finishing the host activity,
 * and skin type 1 swaps fonts, colors and background through toSkin1Type.
 */
package cn.bravalin.insaits2.modules.user.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.user.presenter.RegisterPresenter;
import cn.bravalin.insaits2.modules.user.ui.IRegisterView;
import cn.bravalin.insaits2.utils.TextTool;
import cn.bravalin.insaits2.view.MyInputView;
import cn.bravalin.insaits2.view.fonts.MyriadProBoldTextView;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

/**
 * 注册
 */
public class RegisterFragment extends BaseFragment {

    /**
     * Argument key under which newInstance stores the email and getExtraEmailValue reads it back.
     */
    public static final String EXTRA_EMAIL_VALUE = "email_value";

    protected MyInputView mEmailInput;
    protected MyInputView mNickNameInput;
    protected MyInputView mPasswordInput;

    protected MyriadProBoldTextView mDoneTvBtn; // 完成
    protected MyriadProRegularTextView mCancelTvBtn; // 取消

    protected RegisterPresenter mRegisterPresenter;

    /**
     * Passing the email through arguments rather than a field keeps it available when the system
     * recreates the fragment.
     */
    public static RegisterFragment newInstance(String email) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_EMAIL_VALUE, email);

        RegisterFragment fragment = new RegisterFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getViewLayoutRes() {
        return R.layout.fragment_email_register;
    }

    @Override
    protected void setupCacheViews() {
        super.setupCacheViews();
        mEmailInput = mCacheView.findViewById(R.id.input_email);
        // The email is shown but cannot be edited, and submit re-reads it from the arguments
        // rather than from this field.
        mEmailInput.setEmailType();
        mEmailInput.setEditTextEnabled(false);

        mNickNameInput = mCacheView.findViewById(R.id.input_nickname);
        mNickNameInput.setNickNameType();

        mPasswordInput = mCacheView.findViewById(R.id.input_password);
        mPasswordInput.setPasswordType();

        mDoneTvBtn = mCacheView.findViewById(R.id.textView_done_btn);
        mCancelTvBtn = mCacheView.findViewById(R.id.tv_register_cancel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mEmailInput.setTextValue(getExtraEmailValue());
        // Makes the nickname field focusable and gives it focus, so typing starts there rather
        // than in the disabled email field.
        mNickNameInput.setFocusable(true);
        mNickNameInput.setFocusableInTouchMode(true);
        mNickNameInput.requestFocus();
        mNickNameInput.requestFocusFromTouch();

        // The callback passed here is a field initialised at construction, so it is already
        // non-null when the presenter is built.
        mRegisterPresenter = new RegisterPresenter(getActivity(), mIRegisterView);

        mDoneTvBtn.setOnClickListener(mOnClickListener);
        mCancelTvBtn.setOnClickListener(mOnClickListener);

        if (BaseApp.getInstance().getSkinType() == 1) {
            toSkin1Type();
        }
    }

    @SuppressLint("ResourceType")
    protected void toSkin1Type() {
        int colorEditText = getResources().getColor(R.color.pf1_edit_text_color);
        int colorEditTextHint = getResources().getColor(R.color.pf1_edit_text_hint_color);

        // The first two arguments are resolved color values, while the third is passed as a color
        // resource id.
        mEmailInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);
        mPasswordInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);
        mPasswordInput.setStateImgResId(R.mipmap.ic_show_white, R.mipmap.ic_hidden_white);
        mNickNameInput.setInitView(colorEditText, colorEditTextHint, R.color.pf1_47DCE4);

        mCancelTvBtn.toNorwesterReqular();
        mCancelTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_aaffffff));
        mDoneTvBtn.toNorwesterReqular();
        mDoneTvBtn.setBackgroundResource(R.drawable.sl_btn_47dee4);
        mDoneTvBtn.setTextColor(getResources().getColorStateList(R.drawable.sl_font_white));

        MyriadProBoldTextView titleTv = mCacheView.findViewById(R.id.tv_email_register_title);
        titleTv.setTextColor(getResources().getColor(R.color.white));
        titleTv.toNorwesterReqular();

        mCacheView.findViewById(R.id.layout_email_register_root).setBackgroundResource(R.mipmap.pf2_bg_signin);
    }

    /**
     * Returns an empty string when there are no arguments or the key is absent or null, so callers
     * never get null from this method.
     */
    public String getExtraEmailValue() {
        if (getArguments() != null) {
            return getArguments().getString(EXTRA_EMAIL_VALUE, "");
        }

        return "";
    }

    /**
     * Closes the whole host activity, not just this fragment.
     */
    public void onClickCancelAction() {
        getActivity().finish();
    }

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_register_cancel:
                    onClickCancelAction();
                    break;

                case R.id.textView_done_btn:
                    onClickDoneAction();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Validates the nickname and then the password. The first failure marks only that field and
     * stops, so the presenter is called only when both pass.
     */
    public void onClickDoneAction() {
        // The email comes from the arguments, not from mEmailInput, so the field's text never
        // affects what is submitted.
        String email = getExtraEmailValue();

        // 检验昵称
        String nickName = mNickNameInput.getTextValue();
        if (!TextTool.checkNickName(getActivity(), nickName)) {
            mNickNameInput.showErrorTip(true);
            return;
        }

        // 检验密码
        String password = mPasswordInput.getTextValue();
        if (!TextTool.checkPassword(getActivity(), password)) {
            mPasswordInput.showErrorTip(true);
            return;
        }

        mRegisterPresenter.onRegisterAction(email, nickName, password);
    }

    // 接口回调
    protected IRegisterView mIRegisterView = new IRegisterView() {
        @Override
        public void showRegisterResult(boolean result) {
        }
    };

}

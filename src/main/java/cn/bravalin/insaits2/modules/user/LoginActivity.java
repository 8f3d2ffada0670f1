/*
 * Runs in one of two modes, chosen by the intent: reset mode shows only a fragment, and log-in
 * mode builds the email and password views. Both steps share one layout, and onValidEmail, called
 * back by LoginPresenter through ILoginView, hides Next and reveals the password field, Done and
 * Forgot password. The presenter does the log-in work and answers through the view interface. The
 * Facebook SDK's answer reaches the registered callback only because onActivityResult hands it to
 * the CallbackManager.
 */
package cn.bravalin.insaits2.modules.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.user.presenter.LoginPresenter;
import cn.bravalin.insaits2.modules.user.ui.ILoginView;
import cn.bravalin.insaits2.modules.user.ui.fragment.ResetPasswordFragment;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.utils.TextTool;
import cn.bravalin.insaits2.utils.TipHelper;
import cn.bravalin.insaits2.view.MyInputView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * Log-in: the email step asks the server whether the email is known (an unknown one goes to
 * RegisterActivity), the password step logs in, and the Facebook button logs in through the SDK.
 * Started with an email for the reset, it shows ResetPasswordFragment instead, which closes this
 * screen when it is done and so returns to the log-in below it.
 */
public class LoginActivity extends AppCompatActivity implements ILoginView, View.OnClickListener {

    private static final String EXTRA_REPEAT = "repeat";
    private static final String EXTRA_RESET_EMAIL = "reset_email";

    /**
     * These views, the presenter and the callback manager stay null in reset mode, because
     * onCreate returns before assigning them.
     */
    protected MyInputView mEmailInput;
    protected MyInputView mPasswordInput;
    protected View mNextBtn;
    protected View mDoneBtn;
    protected View mForgotPasswordBtn;

    protected LoginPresenter mLoginPresenter;
    protected CallbackManager mCallbackManager;

    /**
     * A plain log-in without the log-in-again tip; it still clears the task.
     */
    public static void redirectTo(Context context) {
        redirectTo(context, false);
    }

    /**
     * Clears the screens below, so that Back leaves the app. repeat is true when the session was
     * ended by the server, and the screen then tells the user to log in again.
     */
    public static void redirectTo(Context context, boolean repeat) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_REPEAT, repeat);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets no clear-task flags, so the new screen sits on top of the current one and finishing it
     * uncovers that screen.
     */
    public static void redirectToResetPassword(Context context, String email) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_RESET_EMAIL, email);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String resetEmail = getIntent().getStringExtra(EXTRA_RESET_EMAIL);
        if (resetEmail != null) {
            setContentView(R.layout.activity_fragment);
            // Skipped on recreation, where the fragment manager restores the reset fragment
            // itself; adding it again would put two fragments in the container.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_fragment_content, ResetPasswordFragment.newInstance(resetEmail))
                        .commit();
            }
            return;
        }

        setContentView(R.layout.activity_login);
        mEmailInput = findViewById(R.id.input_login_email);
        mEmailInput.setEmailType();
        // Prefills the last account stored under login_account, or leaves the field empty when
        // none is stored.
        mEmailInput.setTextValue(SpUtils.getInstance().getString("login_account", ""));
        mPasswordInput = findViewById(R.id.input_login_password);
        mPasswordInput.setPasswordType();

        mNextBtn = findViewById(R.id.textView_login_next);
        mDoneBtn = findViewById(R.id.textView_login_done);
        mForgotPasswordBtn = findViewById(R.id.textView_login_forgot_password);
        mNextBtn.setOnClickListener(this);
        mDoneBtn.setOnClickListener(this);
        mForgotPasswordBtn.setOnClickListener(this);
        findViewById(R.id.textView_login_facebook).setOnClickListener(this);

        mLoginPresenter = new LoginPresenter(this, this);
        // Registered before any click, so the SDK's answer, delivered through onActivityResult,
        // has a callback to reach.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mLoginPresenter.loginFbSuccess();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                TipHelper.showWarnTip(LoginActivity.this, R.string.error_login_fb_fail);
            }
        });

        if (getIntent().getBooleanExtra(EXTRA_REPEAT, false)) {
            TipHelper.showWarnTip(this, R.string.login_repeat_tip);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textView_login_next:
                // Nothing reaches the presenter unless the email passes TextTool.checkEmail.
                if (TextTool.checkEmail(this, getEmail())) {
                    mLoginPresenter.onClickEmailNext(getEmail());
                }
                break;
            case R.id.textView_login_done:
                String password = mPasswordInput.getTextValue();
                // The email is read from the field again and checked once more, together with the
                // password.
                if (TextTool.checkEmail(this, getEmail()) && TextTool.checkPassword(this, password)) {
                    mLoginPresenter.onClickEmailDone(getEmail(), password);
                }
                break;
            case R.id.textView_login_forgot_password:
                // The email is passed on unchecked, and it may be empty, to a new LoginActivity in
                // reset mode stacked on this one.
                redirectToResetPassword(this, getEmail());
                break;
            case R.id.textView_login_facebook:
                mLoginPresenter.onClickLoginAction();
                break;
        }
    }

    @Override
    public String getEmail() {
        // Trimmed so that spaces around the typed email neither fail the check nor reach the
        // presenter.
        return mEmailInput.getTextValue().trim();
    }

    @Override
    public void onValidEmail() {
        mNextBtn.setVisibility(View.GONE);
        mPasswordInput.setVisibility(View.VISIBLE);
        mDoneBtn.setVisibility(View.VISIBLE);
        mForgotPasswordBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onInValidPassword() {
        // Only marks the password field; the email step stays as it is.
        mPasswordInput.showErrorTip(true);
    }

    /**
     * A registration that succeeded has already gone on to the connect screen, so this screen
     * closes too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result of the register request keeps this screen open; every other request
        // code goes to the Facebook SDK.
        if (requestCode == Constant.OPEN_REGISTER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}

package cn.bravalin.insaits2.modules.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.modules.user.ui.fragment.RegisterFragment;

/**
 * Hosts RegisterFragment for an email that the server does not know yet.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * From an activity the screen is started for OPEN_REGISTER_REQUEST, so that a successful
     * registration (RESULT_OK) closes the log-in screen as well.
     */
    public static void redirectTo(Context context, String email) {
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra(RegisterFragment.EXTRA_EMAIL_VALUE, email);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, Constant.OPEN_REGISTER_REQUEST);
        } else {
            // Without an activity no result can come back. NEW_TASK is required to start an
            // activity from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Only on a fresh start; the fragment manager restores the fragment after a recreation.
        if (savedInstanceState == null) {
            // Read under the same key the fragment uses; it is null if the caller passed no email.
            String email = getIntent().getStringExtra(RegisterFragment.EXTRA_EMAIL_VALUE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment_content, RegisterFragment.newInstance(email))
                    .commit();
        }
    }
}

/*
 * Keeps a reference to the single UserInfoFragment in its content container and forwards every
 * activity result and permission result to it. onCreate sets the reference on a first creation and
 * on a restored one alike, so forwarding keeps working after recreation.
 */
package cn.bravalin.insaits2.modules.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.modules.user.ui.fragment.UserInfoFragment;

/**
 * Hosts UserInfoFragment. The fragment starts the camera, the album, the crop and the Facebook
 * log-in, and asks for permissions, through this activity, so their results are handed on to it.
 */
public class ModifyUserInfoActivity extends AppCompatActivity {

    protected UserInfoFragment mUserInfoFragment;

    public static void redirectToEdit(Activity activity) {
        activity.startActivity(new Intent(activity, ModifyUserInfoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // On first creation the fragment is made and added. After recreation the fragment manager
        // has already restored it, so it is looked up by container id instead of being added a
        // second time.
        if (savedInstanceState == null) {
            mUserInfoFragment = UserInfoFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_fragment_content, mUserInfoFragment)
                    .commit();
        } else {
            mUserInfoFragment = (UserInfoFragment) getSupportFragmentManager().findFragmentById(R.id.layout_fragment_content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mUserInfoFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code is passed on unfiltered; the fragment decides which requests are its
        // own.
        mUserInfoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

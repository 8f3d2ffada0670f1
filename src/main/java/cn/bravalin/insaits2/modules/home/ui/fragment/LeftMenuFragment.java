/*
 * Runs the main screen's side menu. It looks up the menu views from the cached layout and shows
 * the user's avatar, gender icon and sound state. Taps are passed to the hosting MainActivity,
 * which swaps the content area. setupCacheViews must run before onActivityCreated, because the
 * latter registers listeners and fills data on the views found there. The rows share one
 * highlight: a navigation tap first clears every row with resetSelect, and the chosen action then
 * marks its own row.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.ble.ui.fragment.SensorInfoFragment;
import cn.bravalin.insaits2.modules.history.RecordFragment;
import cn.bravalin.insaits2.modules.home.AboutFragment;
import cn.bravalin.insaits2.modules.home.MainActivity;
import cn.bravalin.insaits2.modules.user.ModifyUserInfoActivity;
import cn.bravalin.insaits2.modules.user.entity.Gender;
import cn.bravalin.insaits2.utils.SpUtils;
import cn.bravalin.insaits2.view.fonts.MyriadProRegularTextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class LeftMenuFragment extends BaseFragment implements View.OnClickListener {

	private SimpleDraweeView mHeadImg;
	private View mHomeBtn;
	private View mHistoryBtn;
	private View mBallBtn;
	private View mFAQBtn;
	private View mAboutBtn;
	private View mSoundLayout;
	private View mLogoutBtn;
	private ImageView mGenderImg;

	private MyriadProRegularTextView mHomeTv;
	private MyriadProRegularTextView mHistoryTv;
	private MyriadProRegularTextView mBallTv;
	private MyriadProRegularTextView mFAQTv;
	private MyriadProRegularTextView mAboutTv;
	private MyriadProRegularTextView mSoundTv;
	private MyriadProRegularTextView mLogoutTv;

	private ImageView mSoundImg;


	/**
	 * Drawable shown when there is no avatar URL. It is set in setupCacheViews and replaced by
	 * toSkin1Type for skin 1, so it must be assigned before any resetHeadImg call.
	 */
	protected int mDefaultHeadImgResId;

	public static LeftMenuFragment newInstance() {
		LeftMenuFragment fragment = new LeftMenuFragment();
		return fragment;
	}

	@Override
	protected int getViewLayoutRes() {
		return R.layout.fragment_left_menu;
	}

	@Override
	protected void setupCacheViews() {
		super.setupCacheViews();

		mHeadImg = mCacheView.findViewById(R.id.siv_player_icon);
		mHomeBtn = mCacheView.findViewById(R.id.layout_menu_home);
		mHistoryBtn = mCacheView.findViewById(R.id.layout_menu_history);
		mBallBtn = mCacheView.findViewById(R.id.layout_menu_ball);
		mFAQBtn = mCacheView.findViewById(R.id.layout_menu_faq);
		mAboutBtn = mCacheView.findViewById(R.id.layout_menu_about);
		mSoundLayout = mCacheView.findViewById(R.id.layout_menu_sound);
		mSoundImg = mCacheView.findViewById(R.id.img_sound_menu);
		mLogoutBtn = mCacheView.findViewById(R.id.layout_menu_logout);
		mGenderImg = mCacheView.findViewById(R.id.img_player_gender_icon);
		// Hidden until initData finds a MALE or FEMALE gender; for any other value it stays
		// hidden.
		mGenderImg.setVisibility(View.GONE);


		mHomeTv = mCacheView.findViewById(R.id.tv_left_menu_home);
		mHistoryTv = mCacheView.findViewById(R.id.tv_left_menu_history);
		mBallTv = mCacheView.findViewById(R.id.tv_left_menu_ball);
		mFAQTv = mCacheView.findViewById(R.id.tv_left_menu_faq);
		mAboutTv = mCacheView.findViewById(R.id.tv_left_menu_about);
		mSoundTv = mCacheView.findViewById(R.id.tv_left_menu_sound);
		mLogoutTv = mCacheView.findViewById(R.id.tv_left_menu_logout);

		// Home is the highlighted row when the menu is first built.
		mHomeBtn.setSelected(true);

		// Assigned before the skin check so that toSkin1Type can override it.
		mDefaultHeadImgResId = R.mipmap.avatar_r;

		if (BaseApp.getInstance().getSkinType() == 1) {
			toSkin1Type();
		}
	}

	/**
	 * Swaps the placeholder avatar and shows it at once by passing a null URL. It also changes the
	 * row fonts and the sidebar background. initData later replaces the placeholder if the user
	 * has an avatar URL.
	 */
	protected void toSkin1Type(){
		mDefaultHeadImgResId = R.mipmap.pf2_avatar_100;
		resetHeadImg(null);

		mHomeTv.toNorwesterReqular();
		mBallTv.toNorwesterReqular();
		mAboutTv.toNorwesterReqular();
		mSoundTv.toNorwesterReqular();
		mFAQTv.toNorwesterReqular();
		mLogoutTv.toNorwesterReqular();
		mHistoryTv.toNorwesterReqular();

		mCacheView.findViewById(R.id.layout_left_menu_root).setBackgroundResource(R.mipmap.pf2_bg_sidebar);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mHeadImg.setOnClickListener(this);
		mHomeBtn.setOnClickListener(this);
		mHistoryBtn.setOnClickListener(this);
		mBallBtn.setOnClickListener(this);
		mFAQBtn.setOnClickListener(this);
		mAboutBtn.setOnClickListener(this);
		mSoundLayout.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);

		// Runs after the listeners are set, so the views it fills are already wired.
		initData();
	}

	/**
	 * Reads avatar and gender from BaseApp and the sound flag from preferences. This method only
	 * ever makes the gender icon visible; it never hides it.
	 */
	public void initData() {
		resetHeadImg(BaseApp.getInstance().getUserAvatar());
		Gender gender = BaseApp.getInstance().getUserGender();
		if (gender == Gender.MALE) {
			mGenderImg.setVisibility(View.VISIBLE);
			mGenderImg.setImageResource(R.mipmap.ic_male);
		}else if (gender == Gender.FEMALE) {
			mGenderImg.setVisibility(View.VISIBLE);
			mGenderImg.setImageResource(R.mipmap.ic_female);
		}

		updateSoundBtn();
	}


	@Override
	public void onClick(View v) {
		// Avatar, sound and logout leave the highlight unchanged. The other rows call resetSelect
		// before their action.
		switch (v.getId()) {
			case R.id.siv_player_icon:
				onClickAvatarAction();
				break;

			case R.id.layout_menu_home:
				resetSelect();
				onClickHomeAction();
				break;

			case R.id.layout_menu_history:
				resetSelect();
				onClickHistoryAction();
				break;

			case R.id.layout_menu_ball:
				resetSelect();
				onClickBallAction();
				break;

			case R.id.layout_menu_faq:
				resetSelect();
				break;

			case R.id.layout_menu_about:
				resetSelect();
				onClickAboutAction();
				break;

			case R.id.layout_menu_sound:
				onClickSoundAction();
				break;

			case R.id.layout_menu_logout:
				onClickLogoutAction();
				break;
		}
	}

	/**
	 * Clears the highlight on every row, including sound and logout, which are never highlighted
	 * again in this class.
	 */
	protected void resetSelect(){
		mHomeBtn.setSelected(false);
		mHistoryBtn.setSelected(false);
		mBallBtn.setSelected(false);
		mFAQBtn.setSelected(false);
		mAboutBtn.setSelected(false);
		mSoundLayout.setSelected(false);
		mLogoutBtn.setSelected(false);
	}

	/**
	 * Acts only when hosted by MainActivity. It first calls onClickShowContent, then opens the
	 * profile editor 200 ms later.
	 */
	protected void onClickAvatarAction(){
		final Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) activity;
			mainActivity.onClickShowContent();

			// open the editor after the menu has started closing
			mCacheView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Uses the Activity captured before the delay rather than calling getActivity
					// again when the Runnable fires.
					ModifyUserInfoActivity.redirectToEdit(activity);
				}
			}, 200);
		}
	}

	/**
	 * Like the home, history and ball actions, this marks its row whenever an Activity is
	 * attached, even when the host is not a MainActivity and no content is switched.
	 */
	protected void onClickAboutAction(){
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.switchAboutFragment(AboutFragment.newInstance(), R.string.about_title);
			}

			mAboutBtn.setSelected(true);
		}
	}

	protected void onClickHomeAction(){
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				// Unlike the about and ball actions, home passes the title as a resolved string
				// instead of a resource id.
				mainActivity.switchContent(HomeTrainsListFragment.newInstance(), getString(R.string.main_titlebar_title));
			}

			mHomeBtn.setSelected(true);
		}
	}

	protected void onClickHistoryAction(){
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				// History passes no title, only the new fragment.
				mainActivity.switchToHistoryFragment(RecordFragment.newInstance());
			}

			mHistoryBtn.setSelected(true);
		}
	}

	protected void onClickBallAction(){
		Activity activity = getActivity();
		if (activity != null) {
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.switchBallFragment(SensorInfoFragment.newInstance(), R.string.sensor_my_ball);
			}

			mBallBtn.setSelected(true);
		}
	}

	/**
	 * Flips the stored "is_close_sound" flag and redraws the icon. Example: with nothing stored,
	 * the read gives false, true is written, and the icon becomes sound-off.
	 */
	private void onClickSoundAction() {
		boolean isClosed = SpUtils.getInstance().getBoolean("is_close_sound", false);
		SpUtils.getInstance().putBoolean("is_close_sound", !isClosed);

		updateSoundBtn();
	}

	/**
	 * A missing preference counts as false, so sound shows as on by default.
	 */
	private void updateSoundBtn(){
		boolean isClosed = SpUtils.getInstance().getBoolean("is_close_sound", false);
		if (isClosed) {
			mSoundImg.setImageResource(R.mipmap.ic_sound_off);
		}else {
			mSoundImg.setImageResource(R.mipmap.ic_sound_on);
		}
	}

	/**
	 * Asks for confirmation before logging out. Cancel only dismisses the dialog; accept calls
	 * BaseApp.logout with the current Activity and false, then dismisses.
	 */
	protected void onClickLogoutAction(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.logout_tip)
				.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseApp.getInstance().logout(LeftMenuFragment.this.getActivity(), false);
				dialog.dismiss();
			}
		});

		builder.show();
	}


	/**
	 * A null or empty URL falls back to mDefaultHeadImgResId. Any other value is loaded through
	 * the drawee's setImageURI.
	 */
	protected void resetHeadImg(String imgUrl){
		if (!TextUtils.isEmpty(imgUrl)) {
			mHeadImg.setImageURI(imgUrl);
		}else {
			mHeadImg.setImageResource(mDefaultHeadImgResId);
		}
	}
}

package cn.bravalin.insaits2.modules.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;
import cn.bravalin.insaits2.modules.common.TopNavigationViewHelper;
import cn.bravalin.insaits2.modules.home.module.juggle.fragment.TrainJuggleFragment;
import cn.bravalin.insaits2.modules.home.module.kick.fragment.TrainKickFragment;
import cn.bravalin.insaits2.modules.home.module.pullback.fragment.TrainPullbackFragment;
import cn.bravalin.insaits2.modules.home.module.tiptap.fragment.TrainTiptapFragment;
import cn.bravalin.insaits2.modules.home.presenter.MainPresenter;
import cn.bravalin.insaits2.modules.home.ui.fragment.HomeTrainsListFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.ISharedFragment;
import cn.bravalin.insaits2.modules.home.ui.fragment.LeftMenuFragment;
import cn.bravalin.insaits2.modules.home.ui.inter.IMainView;
import cn.bravalin.slidingmenulibrary.lib.SlidingMenu;
import cn.bravalin.slidingmenulibrary.lib.app.SlidingActivityBase;

/**
 * The screen the user lives in once connected: a top bar over the content, with LeftMenuFragment
 * lying behind a sliding menu. The content starts with the home list of trainings; a start
 * through redirectTo then opens the training that is to be resumed.
 */
public class MainActivity extends AppCompatActivity implements SlidingActivityBase, IMainView {
	protected static final String EXTRA_TRAIN_TYPE = "train_type";
	protected static final String EXTRA_TRAIN_TYPE_INDEX = "train_type_index";
	protected static final String EXTRA_TRAIN_USE_TIME = "train_use_time";

	protected SlidingMenu mSlidingMenu;
	protected TopNavigationViewHelper mTopNavigationViewHelper;
	protected MainPresenter mMainPresenter;
	protected LeftMenuFragment mMenuFragment;
	protected Fragment mContent;

	/**
	 * Opens the main screen straight into a training that the ball reports as still running:
	 * type 0 juggle, 1 kick, 2 tiptap, 3 pullback, with its mode index and the seconds used so far.
	 */
	public static void redirectTo(Activity activity, int type, int typeIndex, int useTime) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.putExtra(EXTRA_TRAIN_TYPE, type);
		intent.putExtra(EXTRA_TRAIN_TYPE_INDEX, typeIndex);
		intent.putExtra(EXTRA_TRAIN_USE_TIME, useTime);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.activity_main, mSlidingMenu, false));
		mSlidingMenu.setBehindOffset((int) (80 * getResources().getDisplayMetrics().density));
		setContentView(mSlidingMenu);
		setBehindContentView(R.layout.layout_menu_frame);

		mTopNavigationViewHelper = new TopNavigationViewHelper(this, findViewById(R.id.layout_top_navigation));
		if (BaseApp.getInstance().getSkinType() == 1) {
			mTopNavigationViewHelper.toSkin1Type();
		}
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				mTopNavigationViewHelper.showMenuOpenAnim();
			}
		});
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				mTopNavigationViewHelper.showMenuCloseAnim();
			}
		});

		mMenuFragment = LeftMenuFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, mMenuFragment).commit();
		switchContent(HomeTrainsListFragment.newInstance(), getString(R.string.main_titlebar_title));

		Fragment recoveryFragment = getRecoveryTrainFragment(getIntent());
		if (recoveryFragment != null) {
			switchContentHide(recoveryFragment, null);
		}

		mMainPresenter = new MainPresenter(this, this);
	}

	/**
	 * The training to resume from the redirect's extras, or null for a plain start.
	 */
	protected Fragment getRecoveryTrainFragment(Intent intent) {
		int typeIndex = intent.getIntExtra(EXTRA_TRAIN_TYPE_INDEX, 0);
		int useTime = intent.getIntExtra(EXTRA_TRAIN_USE_TIME, 0);
		switch (intent.getIntExtra(EXTRA_TRAIN_TYPE, -1)) {
			case Constant.TRAIN_TYPE_JUGGLE:
				return TrainJuggleFragment.newInstance(typeIndex, useTime);
			case Constant.TRAIN_TYPE_KICK:
				return TrainKickFragment.newInstance(true);
			case Constant.TRAIN_TYPE_TIP_TAP:
				return TrainTiptapFragment.newInstance(typeIndex, useTime);
			case Constant.TRAIN_TYPE_PULL_BACK:
				return TrainPullbackFragment.newInstance(typeIndex, useTime);
			default:
				return null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The avatar, gender or sound setting may have changed in another screen.
		mMenuFragment.initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMainPresenter.onUnRegisterListener();
	}

	/**
	 * Back goes first to the fragment on show (the menu while it is open); when that leaves it,
	 * an open menu closes, any other content goes back to the home list, and the home list leaves.
	 */
	@Override
	public void onBackPressed() {
		Fragment shown = mSlidingMenu.isMenuShowing() ? mMenuFragment : mContent;
		if (shown instanceof BaseFragment && ((BaseFragment) shown).onClickKeyBack()) {
			return;
		}
		if (mSlidingMenu.isMenuShowing()) {
			showContent();
		} else if (!(mContent instanceof HomeTrainsListFragment)) {
			// Through the menu's home entry, so its highlight follows.
			mMenuFragment.getView().findViewById(R.id.layout_menu_home).performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The fragments start the connect screen through this activity, so its result comes here.
		if (mContent != null) {
			mContent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mContent != null) {
			mContent.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/* ---------------- content switching ---------------- */

	protected FragmentTransaction beginSwitch(Fragment fragment) {
		showContent();
		mContent = fragment;
		return getSupportFragmentManager().beginTransaction();
	}

	protected void showTopWithBattery(String title) {
		mTopNavigationViewHelper.setTopNavigationVisibility(true);
		mTopNavigationViewHelper.showBattery();
		if (title != null) {
			setTitle(title);
		}
	}

	/** Shows the fragment under the top bar with the ball's battery; a null title keeps the last one. */
	public void switchContent(Fragment fragment, String title) {
		showTopWithBattery(title);
		beginSwitch(fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/** Shows the fragment over the whole screen, the top bar hidden. */
	public void switchContentHide(Fragment fragment, String title) {
		mTopNavigationViewHelper.setTopNavigationVisibility(false);
		if (title != null) {
			setTitle(title);
		}
		beginSwitch(fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/** As switchContentHide, the fragment sliding in from the bottom. */
	public void switchContentHideEnterBottom(Fragment fragment, String title) {
		mTopNavigationViewHelper.setTopNavigationVisibility(false);
		if (title != null) {
			setTitle(title);
		}
		beginSwitch(fragment).setCustomAnimations(R.anim.dialog_plus_slide_in_bottom, 0)
				.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/** Swaps the content and leaves the top bar as it is (the history tabs). */
	public void switchFragmentNormal(Fragment fragment) {
		beginSwitch(fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/**
	 * Opens a training's detail page from the home list, its icon moving into place as the shared
	 * element named transitionName.
	 */
	public void switchTrainContentAnim(ISharedFragment from, Fragment to, String transitionName) {
		showTopWithBattery(null);
		FragmentTransaction transaction = beginSwitch(to);
		View sharedElement = from.getSharedElement();
		if (sharedElement != null && transitionName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			to.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.move));
			transaction.addSharedElement(sharedElement, transitionName);
		}
		transaction.replace(R.id.content_frame, to).commitAllowingStateLoss();
	}

	/**
	 * Starts a training from its detail page's start button (startView): the training fills the
	 * screen, the top bar hidden, sliding in from the bottom like the screens that follow it.
	 */
	public void switchStartTrain(Fragment fragment, View startView) {
		switchContentHideEnterBottom(fragment, null);
	}

	public void switchAboutFragment(Fragment fragment, int titleResId) {
		showTitleContent(fragment, titleResId);
	}

	public void switchBallFragment(Fragment fragment, int titleResId) {
		showTitleContent(fragment, titleResId);
	}

	protected void showTitleContent(Fragment fragment, int titleResId) {
		mTopNavigationViewHelper.setTopNavigationVisibility(true);
		mTopNavigationViewHelper.showTitleView(titleResId);
		setTitle(titleResId);
		beginSwitch(fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	/** History opens on the given fragment with the trend/calendar tabs in the top bar. */
	public void switchToHistoryFragment(Fragment fragment) {
		mTopNavigationViewHelper.setTopNavigationVisibility(true);
		mTopNavigationViewHelper.showHistoryTabs();
		beginSwitch(fragment).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
	}

	public void onClickShowMenu() {
		showMenu();
	}

	public void onClickShowContent() {
		showContent();
	}

	/* ---------------- IMainView ---------------- */

	@Override
	public void onBatteryChange(final int battery, final int charge) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTopNavigationViewHelper.setBatteryProgress(battery);
				mTopNavigationViewHelper.setSensorState(charge);
			}
		});
	}

	@Override
	public void onSensorConnect() {
		// The battery arrives through onBatteryChange once the presenter has asked for it again.
	}

	@Override
	public void onSensorConnectFail() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mTopNavigationViewHelper.showSensorConnectFail();
			}
		});
	}

	/* ---------------- SlidingActivityBase ---------------- */

	@Override
	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		mSlidingMenu.setMenu(v, params);
	}

	@Override
	public void setBehindContentView(View v) {
		mSlidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	/** There is no second menu on this screen; the one menu opens. */
	@Override
	public void showSecondaryMenu() {
		mSlidingMenu.showMenu();
	}

	/** The app's theme has no action bar, so there is none to slide. */
	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}
}

/*
 * Shows the tutorial page for one training type, picked by an int that newInstance stores in the
 * fragment arguments. setupCacheViews finds the title and text views, makes links in the text
 * tappable and makes the close icon finish the host Activity. It then fills both views from that
 * type. Under skin 1, toSkin1Type runs afterwards and overwrites the same views with the skin-1
 * text and styling. Without arguments the type falls back to 0.
 */
package cn.bravalin.insaits2.modules.home.ui.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bravalin.insaits2.BaseApp;
import cn.bravalin.insaits2.R;
import cn.bravalin.insaits2.common.Constant;
import cn.bravalin.insaits2.common.ui.BaseFragment;

public class TrainTutorialsFragment extends BaseFragment {

	/**
	 * Argument key written by newInstance and read by getTrainType.
	 */
	protected static final String TRAIN_TYPE_INDEX = "type_index";

	protected ImageView mCloseBtnImg;
	protected TextView mTitleTv;
	protected TextView mTutorialsTv;

	public static TrainTutorialsFragment newInstance(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt(TRAIN_TYPE_INDEX, index);

		TrainTutorialsFragment fragment = new TrainTutorialsFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected int getViewLayoutRes() {
		return R.layout.fragment_train_tutorials;
	}

	@Override
	protected void setupCacheViews() {
		super.setupCacheViews();

		mCloseBtnImg = mCacheView.findViewById(R.id.img_close_btn);
		mTitleTv = mCacheView.findViewById(R.id.tv_titlebar_title);
		mTutorialsTv = mCacheView.findViewById(R.id.tv_train_tutorials);

		// Lets link spans in the tutorial text respond to taps instead of only being drawn.
		mTutorialsTv.setMovementMethod(LinkMovementMethod.getInstance());

		mCloseBtnImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ends the whole host Activity, not just this fragment.
				getActivity().finish();
			}
		});

		// Order matters: the default text is set first, so the skin-1 pass can replace it.
		// Reversing the two calls would leave the default text showing.
		initData();

		if (BaseApp.getInstance().getSkinType() == 1) {
			toSkin1Type();
		}
	}

	protected void toSkin1Type(){
		mCloseBtnImg.setImageResource(R.mipmap.pf2_ic_close);
		// Builds the background drawable from a colour resource.
		mCacheView.findViewById(R.id.layout_tutorials_root).setBackground(getResources().getDrawable(R.color.black_000000));
		initDataToSkin1Type();
	}

	// 0 juggle, 1 kick, 2 tip tap, 3 pull back
	public void initData() {
		// A type matching none of the constants leaves the title and text as the layout defines
		// them.
		switch (getTrainType()) {
			case Constant.TRAIN_TYPE_JUGGLE:
				mTitleTv.setText(getActivity().getString(R.string.button_juggle) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_juggle_tutorials);
				break;

			case Constant.TRAIN_TYPE_KICK:
				mTitleTv.setText(getActivity().getString(R.string.button_kick) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_kick_tutorials);
				break;

			case Constant.TRAIN_TYPE_TIP_TAP:
				mTitleTv.setText(getActivity().getString(R.string.button_tip_tap) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_tip_tap_tutorials);
				break;

			case Constant.TRAIN_TYPE_PULL_BACK:
				mTitleTv.setText(getActivity().getString(R.string.button_pull_back) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_pull_back_tutorials);
				break;
		}
	}

	/**
	 * Same titles as initData; only the tutorial text resources differ for skin 1.
	 */
	public void initDataToSkin1Type() {
		switch (getTrainType()) {
			case Constant.TRAIN_TYPE_JUGGLE:
				mTitleTv.setText(getActivity().getString(R.string.button_juggle) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.tilte_juggle_tutorials_tos2);
				break;

			case Constant.TRAIN_TYPE_KICK:
				mTitleTv.setText(getActivity().getString(R.string.button_kick) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_kick_tutorials_tos2);
				break;

			case Constant.TRAIN_TYPE_TIP_TAP:
				mTitleTv.setText(getActivity().getString(R.string.button_tip_tap) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_tip_tap_tutorials_tos2);
				break;

			case Constant.TRAIN_TYPE_PULL_BACK:
				mTitleTv.setText(getActivity().getString(R.string.button_pull_back) + " " + getActivity().getString(R.string.tutorials));
				mTutorialsTv.setText(R.string.title_pull_back_tutorials_tos2);
				break;
		}
	}

	public int getTrainType() {
		// Null arguments give 0, and Bundle.getInt also returns 0 when the key is absent.
		return getArguments() != null ? getArguments().getInt(TRAIN_TYPE_INDEX) : 0;
	}
}

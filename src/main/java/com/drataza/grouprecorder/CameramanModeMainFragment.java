/*
 * Shows the cameraman mode intro screen. It inflates a layout, sets margins, view sizes and text
 * sizes from fixed dp values converted through Utils, and passes the join-group button click to
 * the listener the activity sets. The activity title is set in onCreate and the views are sized in
 * onCreateView. Clicks reach the activity only after setOnCameramanModeMainFragmentListener has
 * been called.
 */
package com.drataza.grouprecorder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataza.grouprecorder.util.Utils;

public class CameramanModeMainFragment extends Fragment {

	private final String TAG								= "CameramanModeMainFragment";

	/**
	 * Root of the inflated layout. It is null when inflation fails, in which case onCreateView
	 * returns null and no view is set up.
	 */
	private View mContainer									= null;

	private OnCameramanModeMainFragmentListener mOnCameramanModeMainFragmentListener = null;

	private final boolean mIsDoNotRemaindAgain				= false;

	/**
	 * Sizes are in dp and are converted to pixels or sp against the host activity each time
	 * initializeUIs runs.
	 */
	private final int CONTAINER_MARGIN_DP					= 18;
	private final int MESSAGE_TEXT_SIZE_DP					= 13;
	private final int MESSAGE_TEXT_LINE_SPACING_EXTRA_DP	= 4;
	private final int BUTTON_TEXT_SIZE_DP					= 14;
	private final int BUTTON_HEIGHT_SIZE_DP					= 48;
	private final int JOIN_GROUP_BUTTON_MARGIN_BOTTOM_DP	= 38;
	private final int INTRO_IMAGE_WIDTH_DP					= 300;
	private final int INTRO_IMAGE_HEIGHT_DP					= 312;
	private final int INTRO_IMAGE_MARGIN_TOP_DP				= 83;

	public static interface OnCameramanModeMainFragmentListener {
		void showJoinGroup();
	}

	public static final CameramanModeMainFragment newInstance() {
		return new CameramanModeMainFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			// attachToRoot is false because the framework adds the returned view to the container
			// itself.
			mContainer = inflater.inflate(R.layout.cameraman_mode_main_fragment, container, false);
		} catch (InflateException ife) {
			ife.printStackTrace();
			mContainer = null;
		}

		// Runs even after a failed inflate, since initializeUIs checks mContainer first.
		initializeUIs();
		return mContainer;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {			 
		super.onCreate(savedInstanceState);

		getActivity().setTitle(R.string.title_cameramanMode);
	}


	private void initializeUIs() {
		if (mContainer != null) {
			// The root view gets the same margin on all four sides.
			setViewMargins(mContainer, getCalculatedDpToPx(CONTAINER_MARGIN_DP), getCalculatedDpToPx(CONTAINER_MARGIN_DP), getCalculatedDpToPx(CONTAINER_MARGIN_DP), getCalculatedDpToPx(CONTAINER_MARGIN_DP));

			TextView messageTextView = (TextView)mContainer.findViewById(R.id.tv_introduce);
			if (messageTextView != null) {
				messageTextView.setTextSize(getCalculatedDpToSp(MESSAGE_TEXT_SIZE_DP));
				// Only the extra spacing changes, because the current multiplier is passed back
				// unchanged.
				messageTextView.setLineSpacing(getCalculatedDpToPx(MESSAGE_TEXT_LINE_SPACING_EXTRA_DP), messageTextView.getLineSpacingMultiplier());
			}

			ImageView introImageView = (ImageView)mContainer.findViewById(R.id.cameraman_mode_intro_icon);
			if (introImageView != null) {
				setViewMargins(introImageView, 0, getCalculatedDpToPx(INTRO_IMAGE_MARGIN_TOP_DP), 0, 0);
				setViewSize(introImageView, getCalculatedDpToPx(INTRO_IMAGE_WIDTH_DP), getCalculatedDpToPx(INTRO_IMAGE_HEIGHT_DP));	
			}

			Button joinGroupButton = (Button)mContainer.findViewById(R.id.btn_join_group);

			if (joinGroupButton != null) {
				// MATCH_PARENT is -1, which setViewSize skips as negative. The button therefore
				// keeps the width from its layout, and only its height is set.
				setViewSize(joinGroupButton, ViewGroup.LayoutParams.MATCH_PARENT, getCalculatedDpToPx(BUTTON_HEIGHT_SIZE_DP));
				setViewMargins(joinGroupButton, 0, 0, 0, getCalculatedDpToPx(JOIN_GROUP_BUTTON_MARGIN_BOTTOM_DP));
				joinGroupButton.setTextSize(getCalculatedDpToSp(BUTTON_TEXT_SIZE_DP));
				joinGroupButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clicks that arrive before a listener is set are dropped.
								if (mOnCameramanModeMainFragmentListener != null) {
									mOnCameramanModeMainFragmentListener.showJoinGroup();
								}
							}
				});				
			}
		}
	}

	public void setOnCameramanModeMainFragmentListener(OnCameramanModeMainFragmentListener onCameramanModeMainFragmentListener) {
		mOnCameramanModeMainFragmentListener = onCameramanModeMainFragmentListener;
	}

	/**
	 * Needs an attached activity. It is called only from onCreateView, when getActivity() is
	 * available.
	 */
	private int getCalculatedDpToPx(int dp) {
		return Utils.getCalculatedDpToPx(dp, getActivity()); 
	}
	private float getCalculatedDpToSp(int dp) {
		return Utils.getCalculatedDpToSp(dp, getActivity());
	}

	// negative width or height leaves that dimension unchanged
	private void setViewSize(View view, int w, int h) {
		if (view != null) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			if (w >= 0) {
				params.width = w;
			}
			if (h >= 0) {
				params.height = h;
			}
			view.setLayoutParams(params);
		}
	}
	private void setViewMargins(View view, int left, int top, int right, int bottom) {
		if (view != null) {
			// The cast expects margin-capable layout params, and null params skip the update.
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
			if (params != null) {
				params.setMargins(left, top, right, bottom);
				view.setLayoutParams(params);
			}
		}
	}
}

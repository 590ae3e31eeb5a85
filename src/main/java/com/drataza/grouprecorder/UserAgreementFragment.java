/*
 * Shows a user-agreement screen inflated from a layout, sets its margins, text sizes and button
 * sizes in code from dp constants, and reports the user's choice to a registered listener.
 * onCreateView inflates the layout into mContainer and then calls initializeUIs, which finds each
 * view by id, skips any that are absent, and attaches click and check handlers. The do-not-remind
 * flag is shared state: the check box reads it at setup, its handler rewrites it, and the agree
 * handler passes its current value to doAgree. Closing goes to the listener when one is set,
 * otherwise it finishes the host activity.
 */
package com.drataza.grouprecorder;

import android.app.Fragment;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drataza.grouprecorder.util.Utils;

public class UserAgreementFragment extends Fragment {
	private final String TAG = "UserAgreementFragment";
	
	private View mContainer = null;
	private OnUserAgreementFragmentListener mOnUserAgreementFragmentListener = null;
	
	/**
	 * Starts true, so the check box shows checked and doAgree receives true unless the user
	 * unchecks it before agreeing.
	 */
	private boolean mIsDoNotRemaindAgain = true;
	
	/**
	 * Sizes in dp, turned into pixels or text sizes by the two helpers near the end before use.
	 */
	private final int CONTAINER_MARGIN_DP = 18;
	private final int MESSAGE_TEXT_SIZE_DP = 13;
	private final int MESSAGE_TEXT_LINE_SPACING_EXTRA_DP = 4;
	private final int BUTTON_TEXT_SIZE_DP = 14;
	private final int BUTTON_HEIGHT_SIZE_DP = 48;
	private final int AGREE_BUTTON_MARGIN_BOTTOM_DP = 8;
	private final int CLOSE_BUTTON_MARGIN_BOTTOM_DP = 10;
	private final int CHECK_BOX_AREA_MARGIN_BOTTOM_DP = 4;
	private final int DO_NOT_REMAIND_AGAIN_TEXT_SIZE_DP = 14;
	
	public static final UserAgreementFragment newInstance() {
		return new UserAgreementFragment();
	}
	
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// If inflation throws, mContainer becomes null, initializeUIs does nothing, and the
		// fragment returns no view.
		try {
			mContainer = inflater.inflate(R.layout.user_agreement_fragment,
					container, false);
		} catch (InflateException ife) {
			ife.printStackTrace();
			
			mContainer = null;
		}
		
		initializeUIs();
		return mContainer;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the host activity's title when the fragment is created, before any view exists.
		getActivity().setTitle(R.string.title_userAgreement);
	}
	
	/**
	 * Must run after mContainer is assigned; every lookup below is null-checked, so a layout
	 * lacking an id only loses that part of the setup.
	 */
	private void initializeUIs() {
		if (mContainer != null) {
			setViewMargins(mContainer,
					getCalculatedDpToPx(CONTAINER_MARGIN_DP),
					getCalculatedDpToPx(CONTAINER_MARGIN_DP),
					getCalculatedDpToPx(CONTAINER_MARGIN_DP),
					getCalculatedDpToPx(CONTAINER_MARGIN_DP));
			
			TextView messageTextView = (TextView)mContainer.findViewById(R.id.tv_user_agreement_msg);
			if (messageTextView != null) {
				// Utils.isChinaOPTB, given the view's context, picks between the two agreement
				// message strings.
				if(!Utils.isChinaOPTB(mContainer.getContext())){
					messageTextView.setText(R.string.msg_userAgreement_new);
				}else{
					messageTextView.setText(R.string.msg_userAgreement_new_optb);
				}				
				
				messageTextView.setTextSize(getCalculatedDpToSp(MESSAGE_TEXT_SIZE_DP));
				// Only the extra spacing changes; passing back the current multiplier keeps the
				// existing one.
				messageTextView.setLineSpacing(getCalculatedDpToPx(MESSAGE_TEXT_LINE_SPACING_EXTRA_DP), messageTextView.getLineSpacingMultiplier());
			}
			
			RelativeLayout checkboxArea = (RelativeLayout)mContainer.findViewById(R.id.checkbox_area);
			if(checkboxArea != null){
				setViewMargins(checkboxArea, 0, 0, 0, getCalculatedDpToPx(CHECK_BOX_AREA_MARGIN_BOTTOM_DP));
				CheckBox doNotRemaindCheckBox = (CheckBox)checkboxArea.findViewById(R.id.cb_do_not_remaind);
				if(doNotRemaindCheckBox != null){
					// Syncs the box with the flag before the listener is attached, so this initial
					// set does not go through the handler.
					doNotRemaindCheckBox.setChecked(mIsDoNotRemaindAgain);
					doNotRemaindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							mIsDoNotRemaindAgain = isChecked;							
						}
					});
				}
				TextView doNotRemaindTextView = (TextView)checkboxArea.findViewById(R.id.tv_do_not_remaind);
				if(doNotRemaindTextView != null){
					doNotRemaindTextView.setTextSize(getCalculatedDpToSp(DO_NOT_REMAIND_AGAIN_TEXT_SIZE_DP));
				}
			}
			
			Button agreeButton = (Button)mContainer.findViewById(R.id.btn_agree);
			if(agreeButton != null){
				// ViewGroup.LayoutParams.MATCH_PARENT is -1, so setViewSize skips it and keeps the
				// width from the layout; only the 48 dp height is applied.
				setViewSize(agreeButton, ViewGroup.LayoutParams.MATCH_PARENT, getCalculatedDpToPx(BUTTON_HEIGHT_SIZE_DP));
				setViewMargins(agreeButton, 0, 0, 0, getCalculatedDpToPx(AGREE_BUTTON_MARGIN_BOTTOM_DP));
				agreeButton.setTextSize(getCalculatedDpToSp(BUTTON_TEXT_SIZE_DP));
				agreeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Without a listener, agreeing does nothing.
						if(mOnUserAgreementFragmentListener != null){
							mOnUserAgreementFragmentListener.doAgree(mIsDoNotRemaindAgain);
						}
					}
				});
			}
			Button closeButton = (Button)mContainer.findViewById(R.id.btn_close);
			if(closeButton != null){
				setViewSize(closeButton, ViewGroup.LayoutParams.MATCH_PARENT, getCalculatedDpToPx(BUTTON_HEIGHT_SIZE_DP));
				setViewMargins(closeButton, 0, 0, 0, getCalculatedDpToPx(CLOSE_BUTTON_MARGIN_BOTTOM_DP));
				closeButton.setTextSize(getCalculatedDpToSp(BUTTON_TEXT_SIZE_DP));
				closeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mOnUserAgreementFragmentListener != null){
							mOnUserAgreementFragmentListener.doClose();
						}else{
							// With no listener, closing ends the whole host activity.
							getActivity().finish();
						}
					}
				});
			}
		}
	}

	
	/*
	 * Interface
	 */
	public interface OnUserAgreementFragmentListener{
		/**
		 * Receives the check box state at the moment the agree button is clicked.
		 */
		void doAgree(final boolean isDoNotRemaindAgain);
		void doClose();
	}
	
	/*
	 * Listener Setter
	 */
	public void setOnUserAgreementFragmentListener(final OnUserAgreementFragmentListener listener){
		// Can be set before or after the view is built, since the click handlers read the field
		// only when clicked.
		mOnUserAgreementFragmentListener = listener;
	}
	
	/*
	 * Util
	 */
	private int getCalculatedDpToPx(final int dpValue) {
		// Uses the current activity, so it depends on the fragment being attached when called.
		return Utils.getCalculatedDpToPx(dpValue, getActivity());
	}
	
	private float getCalculatedDpToSp(final int dpValue) {
		return Utils.getCalculatedDpToSp(dpValue, getActivity());
	}
	
	// Negative width or height leaves that dimension unchanged
	private void setViewSize(final View view, final int width, final int height) {
		if (view != null) {
			final ViewGroup.LayoutParams params = view.getLayoutParams();
			if (width >= 0) {
				params.width = width;
			}
			
			if (height >= 0) {
				params.height = height;
			}
			// Reassigning the params makes the view request a new layout with the changed size.
			view.setLayoutParams(params);
		}
	}
	
	private void setViewMargins(final View view, final int marginLeft, final int marginTop, final int marginRight, final int marginBottom) {
		if (view != null) {
			// The cast assumes the parent layout's params support margins; when the view has no
			// params, nothing changes.
			final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			if (params != null) {
				params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
				view.setLayoutParams(params);
			}
		}
	}
}

/*
 * One page of the introduction, shown as a support-library fragment. newInstance packs the message
 * and image resource ids into the arguments, onCreate reads them back, and onCreateView applies
 * them to the inflated layout. onDestroyView unbinds the view's drawables.
 */
package com.drataza.grouprecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataza.grouprecorder.util.Utils;

public class IntroducePageFragment extends Fragment {

	private int mMessageResId = 0;
	private int mImageResId = 0;
	private View mContentView = null;

	static IntroducePageFragment newInstance(int messageResId, int imageResId) {
		IntroducePageFragment instance = new IntroducePageFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("MESSAGE_RES_ID", messageResId);
		arguments.putInt("IMAGE_RES_ID", imageResId);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments both ids stay 0.
		if(getArguments() != null) {
			mMessageResId = getArguments().getInt("MESSAGE_RES_ID");
			mImageResId = getArguments().getInt("IMAGE_RES_ID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = null;
		try {
			mContentView = inflater.inflate(R.layout.introduce_page_layout, container, false);
		} catch(InflateException ife) {
			ife.printStackTrace();
			mContentView = null;
		}

		if (mContentView != null) {
			ImageView imageView = (ImageView) mContentView.findViewById(R.id.page_image);
			if (imageView != null) {
				imageView.setImageResource(mImageResId);
			}
			TextView textView = (TextView) mContentView.findViewById(R.id.page_string);
			if (textView != null) {
				textView.setText(mMessageResId);
			}
		}
		return mContentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// The drawables are unbound when the view is destroyed and the reference is dropped, so
		// the fragment does not keep the old view.
		Utils.unbindDrawables(mContentView); 
		mContentView = null;
	}
}

/*
 * Shows a dialog where the user names a group and can set a password, then passes those values to
 * a registered OnCreatorFragmentListener. onCreateView inflates the layout, and initializeUIs
 * looks up its views, sizes them in dp and wires their listeners. initializeUIs runs after the
 * activity is created and again on each configuration change. Password visibility survives
 * recreation through the saved state bundle, and the typed device name survives because it is read
 * before the views are looked up again. The start button checks the password, picks a channel from
 * the device region, checks and stores the name, and calls doCreateGroup.
 */
package com.drataza.grouprecorder;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.SystemProperties;
import com.drataza.grouprecorder.util.Utils;
import com.drataza.grouprecorder.widget.RenameEditText;

public class CreatorFragment extends DialogFragment {
    private final String TAG = "CreatorFragment";

    /**
     * Read once per instance. When true, the dialog title is centered with a sibling hidden, and
     * creator_layout keeps its layout margins instead of the 15/12 dp ones set in initializeUIs.
     */
    private final boolean SUPPORT_HUAWEI_EMUI_3_0 = Utils.isSupportHwEMUI3_0();

    /**
     * Root view from onCreateView. It is null if inflation failed, and then initializeUIs does
     * nothing.
     */
    private View mContainer = null;

    private RenameEditText mDeviceNameEditText = null;
    private EditText mPasswordEditText = null;

    private Button mStartMobileApButton = null;

    /**
     * Whether the password field is non-empty, updated by its TextWatcher after every edit. It
     * decides whether the length check runs and whether the group is created open.
     */
    private boolean mHasPassword = false;
    /**
     * Whether the password shows as clear text. onCreate restores it from the "ShowPassword" key
     * that onSaveInstanceState writes.
     */
    private boolean mIsShowPassword = false;

    /**
     * Password last passed to createGroup, or null when the field was empty.
     */
    private String mPassword = null;

    public static final CreatorFragment newInstance() {
        return new CreatorFragment();
    }

    /**
     * Re-runs initializeUIs so dp-based sizes are recomputed for the new configuration. The typed
     * device name carries over because initializeUIs reads it before replacing the field
     * reference.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initializeUIs();
    }

    /**
     * First call to initializeUIs. It runs after onCreateView has set mContainer.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeUIs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            dialog = null;
        } else {
            dialog.setTitle(R.string.btn_createGroup);
            // Centers the title text and hides the second child (index 1) of the title's parent.
            if (SUPPORT_HUAWEI_EMUI_3_0) {
                TextView titleTextView = (TextView) dialog.findViewById(android.R.id.title);
                if (titleTextView != null) {
                    titleTextView.setGravity(Gravity.CENTER);
                    ((ViewGroup) titleTextView.getParent()).getChildAt(1).setVisibility(View.GONE);
                }
            }
            // Taps outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An InflateException is printed and leaves mContainer null, so the dialog shows no
        // content and initializeUIs skips all setup.
        try {
            mContainer = inflater.inflate(R.layout.connection_creator_fragment, container, false);
        } catch (android.view.InflateException ife) {
            ife.printStackTrace();
            mContainer = null;
        }
        return mContainer;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do not call super.onSaveInstanceState(outState);
        outState.putBoolean("ShowPassword", mIsShowPassword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the show-password flag is restored here. It must be set before initializeUIs
        // applies it to the field and the checkbox.
        if (savedInstanceState != null) {
            mIsShowPassword = savedInstanceState.getBoolean("ShowPassword", false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Detaches the click and rename listeners and drops the view references, so the fragment holds
     * no views after its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mStartMobileApButton != null) {
            mStartMobileApButton.setOnClickListener(null);
            mStartMobileApButton = null;
        }
        if(mDeviceNameEditText != null) {
            mDeviceNameEditText.setOnRenameListener(null);
            mDeviceNameEditText = null;
        }
        if (mPasswordEditText != null) {
            mPasswordEditText = null;
        }
        if (mContainer != null) {
            mContainer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.freeMemory();
    }

    /**
     * Converts dp to pixels for the current activity. Every size and margin set in initializeUIs
     * goes through this method.
     */
    private int getCalculatedDpToPx(int dp) {
        return Utils.getCalculatedDpToPx(dp, getActivity());
    }

    private float getCalculatedSp(float sp) {
        return Utils.getCalculatedSp(sp, getActivity());
    }

    /**
     * Finds each child under creator_layout, applies dp-converted sizes and margins, and attaches
     * listeners. Every lookup is null-checked, so a missing view only skips its own setup. Because
     * this runs again on configuration changes, it reads the current state (typed name,
     * mIsShowPassword) before looking views up again, so user input is kept.
     */
    @SuppressWarnings("deprecation")
	private void initializeUIs() {
        if (mContainer != null) {
            LinearLayout creatorLayout = (LinearLayout) mContainer.findViewById(R.id.creator_layout);
            if (creatorLayout != null) {
                LinearLayout.LayoutParams creatorLayoutParams;
                if (!SUPPORT_HUAWEI_EMUI_3_0) {
                    creatorLayoutParams = (LinearLayout.LayoutParams)creatorLayout.getLayoutParams();
                    if (creatorLayoutParams != null) {
                        creatorLayoutParams.setMargins(getCalculatedDpToPx(15), 0, getCalculatedDpToPx(15), getCalculatedDpToPx(12));
                        creatorLayout.setLayoutParams(creatorLayoutParams);
                    }
                }

                // Captures the typed name before the field is looked up again. It is null on the
                // first call, which selects the saved or default name below.
                String tempDeviceName = null;
                if (mDeviceNameEditText != null) {
                    tempDeviceName = mDeviceNameEditText.getText().toString();
                }
                
                mDeviceNameEditText = (RenameEditText) creatorLayout.findViewById(R.id.device_name);
                if (mDeviceNameEditText != null) {
                    LinearLayout.LayoutParams deviceNameLayoutParams = (LinearLayout.LayoutParams)mDeviceNameEditText.getLayoutParams();
                    if (deviceNameLayoutParams != null) {
                        deviceNameLayoutParams.setMargins(0, getCalculatedDpToPx(1), 0, getCalculatedDpToPx(13));
                        mDeviceNameEditText.setLayoutParams(deviceNameLayoutParams);
                    }
                    mDeviceNameEditText.setHeight(getCalculatedDpToPx(46));
                    mDeviceNameEditText.setOnRenameListener(new RenameEditText.OnRenameListener() {
                        @Override
                        public void onMaxBytes() {
                            showToast(R.string.msg_maxDeviceName);
                        }

                        @Override
                        public void onInvalidChar() {
                            showToast(R.string.msg_invalidCharacter);
                        }
                    });

                    if (tempDeviceName != null) {
                        mDeviceNameEditText.setText(tempDeviceName);
                    } else {
                        // Falls back to the user name from Utils when GRSettings has no saved
                        // device name.
                        String instanceName =  GRSettings.getDeviceName(getActivity());
                        if (null == instanceName) {
                            instanceName = Utils.getUserName(getActivity());
                        }
                        mDeviceNameEditText.setText(instanceName);
                    }
                }

                RelativeLayout passwordLayout = (RelativeLayout) creatorLayout.findViewById(R.id.password_layout);
                if (passwordLayout != null) {
                    mPasswordEditText = (EditText) passwordLayout.findViewById(R.id.password_edittext);
                    if (mPasswordEditText != null) {
                        mPasswordEditText.setHeight(getCalculatedDpToPx(46));
                        mPasswordEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Recomputed after every edit, so clearing the field makes the
                                // group open again.
                                if (mPasswordEditText.getText().length() > 0) {
                                    mHasPassword = true;
                                } else {
                                    mHasPassword = false;
                                }
                            }
                        });
                        // Applies the current visibility flag, so a restored or reconfigured
                        // dialog matches the checkbox.
                        setPasswordInputType(mIsShowPassword);
                    }

                    CheckBox showPassword = (CheckBox) passwordLayout.findViewById(R.id.password_visible);
                    if (showPassword != null) {
                        RelativeLayout.LayoutParams passwordShowLayoutParams = (RelativeLayout.LayoutParams) showPassword.getLayoutParams();
                        if (passwordShowLayoutParams != null) {
                            passwordShowLayoutParams.width = getCalculatedDpToPx(27);
                            passwordShowLayoutParams.height = getCalculatedDpToPx(27);
                            passwordShowLayoutParams.setMarginEnd(getCalculatedDpToPx(7));
                            showPassword.setLayoutParams(passwordShowLayoutParams);
                        }

                        // Syncs the checkbox with the restored flag. The listener below keeps
                        // mIsShowPassword and the field's text transformation in step with later
                        // taps.
                        showPassword.setChecked(mIsShowPassword);
                        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                mIsShowPassword = isChecked;
                                setPasswordInputType(isChecked);
                            }
                        });
                    }
                }

                // Sets the button row to 56 dp high with a 12 dp gap above, matching the 56 dp
                // height given to each button.
                LinearLayout creatorButtonLayout = (LinearLayout) creatorLayout.findViewById(R.id.creator_buttons_layout);
                if (creatorButtonLayout != null) {
                    LinearLayout.LayoutParams creatorButtonLayoutParams = (LinearLayout.LayoutParams)creatorButtonLayout.getLayoutParams();
                    if (creatorButtonLayoutParams != null) {
                        creatorButtonLayoutParams.height = getCalculatedDpToPx(56);
                        creatorButtonLayoutParams.setMargins(0, getCalculatedDpToPx(12), 0, 0);
                        creatorButtonLayout.setLayoutParams(creatorButtonLayoutParams);
                    }

                    Button cancelButton = (Button) creatorButtonLayout.findViewById(R.id.creator_cancel_button);
                    if (cancelButton != null) {
                        LinearLayout.LayoutParams cancelButtonLayoutParams = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
                        if (cancelButtonLayoutParams != null) {
                            cancelButtonLayoutParams.setMargins(getCalculatedDpToPx(2), getCalculatedDpToPx(4), getCalculatedDpToPx(2), getCalculatedDpToPx(4));
                            cancelButton.setLayoutParams(cancelButtonLayoutParams);
                        }
                        cancelButton.setHeight(getCalculatedDpToPx(56));
                        cancelButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                exitSelf();
                            }
                        });
                    }

                    mStartMobileApButton = (Button) creatorButtonLayout.findViewById(R.id.start_mobile_ap_button);
                    if (mStartMobileApButton != null) {
                        LinearLayout.LayoutParams startMobileApButtonLayoutParams = (LinearLayout.LayoutParams)mStartMobileApButton.getLayoutParams();
                        if (startMobileApButtonLayoutParams != null) {
                            startMobileApButtonLayoutParams.setMargins(getCalculatedDpToPx(2), getCalculatedDpToPx(4), getCalculatedDpToPx(2), getCalculatedDpToPx(4));
                            mStartMobileApButton.setLayoutParams(startMobileApButtonLayoutParams);
                        }
                        mStartMobileApButton.setHeight(getCalculatedDpToPx(56));
                        mStartMobileApButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // password stays null when the field is empty. createGroup then
                                // receives isOpen = !mHasPassword = true.
                                String password = null;
                                if (mHasPassword && mPasswordEditText != null) {
                                    password = mPasswordEditText.getText().toString();
                                    int passwordLen = password.length();
                                    // A non-empty password needs at least 8 characters. "abc1234"
                                    // (7) shows msg_passwordMinimum and stops here, while
                                    // "abcd1234" (8) proceeds.
                                    if (8 > passwordLen) {
                                        showToast(R.string.msg_passwordMinimum);
                                        return;
                                    }
                                }

                                // Hides the soft keyboard, using the button's window token, before
                                // handing off to createGroup.
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) imm.hideSoftInputFromWindow(mStartMobileApButton.getApplicationWindowToken(), 0);

                                mPassword = password;
                                createGroup(!mHasPassword, mPassword);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Switches between masked and visible text. The cursor position is read before the swap and
     * restored after it, so the caret stays where the user left it.
     */
    private void setPasswordInputType(boolean isShowPassword) {
        if (mPasswordEditText != null) {
            int cursorPosition = mPasswordEditText.getSelectionStart();
            if (!isShowPassword) {
                mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            mPasswordEditText.setSelection(cursorPosition);
        }
    }

    /**
     * Calls DialogFragment.dismiss, which also leads to onDismiss notifying the listener.
     */
    private void exitSelf() {
        super.dismiss();
    }

    /**
     * Picks a channel from the ro.product.locale.region system property. "CN" in any letter case
     * gives 13, and any other value gives 9.
     */
    private void createGroup(boolean isOpen, String password) {
        String region = SystemProperties.get(getActivity().getApplicationContext(), "ro.product.locale.region", "");
        boolean isChineseVersion = "CN".equalsIgnoreCase(region);
        int channel;
        if (isChineseVersion) {
            channel = 13;
        } else {
            channel = 9;
        }
        Log.d(TAG, "createGroup region = " + region + " channel = " + channel);
        createGroup(isOpen, password, channel);
    }

    /**
     * Uses the device name as the SSID. Surrounding spaces are trimmed, so "  " counts as empty:
     * that shows msg_wrongDeviceName and resets the field to the saved or default name with focus.
     * A valid name is saved to GRSettings before the listener is checked, so it is saved even when
     * no listener is set.
     */
    private void createGroup(boolean isOpen, String password, int channel) {
        String ssid = mDeviceNameEditText.getText().toString();

        if (ssid != null) {
            ssid = ssid.trim();
        }

        if (null == ssid || ssid.isEmpty()) {
            showToast(R.string.msg_wrongDeviceName);
            if (mDeviceNameEditText != null) {
                String instanceName =  GRSettings.getDeviceName(getActivity());
                if (null == instanceName) {
                    instanceName = Utils.getUserName(getActivity());
                }
                mDeviceNameEditText.setText(instanceName);
                mDeviceNameEditText.requestFocus();
            }
        } else {
            GRSettings.setDeviceName(getActivity(), ssid);
            if (mOnCreatorFragmentListener != null) {
                mOnCreatorFragmentListener.doCreateGroup(ssid, isOpen, password, channel);
            }
        }
    }

    /**
     * Posts the toast to the UI thread, so any callback can use it. Nothing is shown when the
     * fragment has no activity.
     */
    private void showToast(final int stringResId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.getToastManager().showToast(getActivity().getApplicationContext(), stringResId, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Notifies the listener after every dismissal, whether from Cancel or any other path.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnCreatorFragmentListener != null) {
            mOnCreatorFragmentListener.onDismissed();
        }
    }

    /**
     * Set by the host through setOnCreatorFragmentListener. While it is null, create and dismiss
     * events are dropped.
     */
    private OnCreatorFragmentListener mOnCreatorFragmentListener = null;
    /**
     * Host callbacks. doCreateGroup receives the trimmed name, whether the group is open, the
     * password or null, and the channel. onDismissed fires when the dialog closes.
     */
    public interface OnCreatorFragmentListener {
        public void doCreateGroup(String deviceName, boolean isOpen, String password, int channel);
        public void onDismissed();
    }
    public void setOnCreatorFragmentListener(OnCreatorFragmentListener l) {
        mOnCreatorFragmentListener = l;
    }
}

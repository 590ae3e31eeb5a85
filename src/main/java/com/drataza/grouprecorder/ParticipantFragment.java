/*
 * Runs the join-a-group dialog: the user names this device, picks an access point found by a
 * Participant scanner, and connects to it, giving a password when the point is secured. onCreate
 * builds the Participant and routes its scan, connection and Wi-Fi callbacks into the list
 * adapter, the scan button, toasts and a progress dialog. onCreateView inflates the layout, and
 * onActivityCreated wires the views through initUI. onResume either starts the participant or asks
 * to turn Wi-Fi on, and onPause drops the dialogs and pauses it. A finished connection goes out
 * through OnParticipantFragmentListener.onJoinDone, while the back key, the Wi-Fi prompt's cancel
 * paths and start failures leave through exitSelf.
 */
package com.drataza.grouprecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Utils;
import com.drataza.grouprecorder.widget.RenameEditText;
import com.drataza.lvgr.AccessPoint;
import com.drataza.lvgr.Participant;

import java.util.ArrayList;

public class ParticipantFragment extends DialogFragment {
    private final String TAG = ParticipantFragment.class.getSimpleName();
    /**
     * Read once per instance from Utils; when set, the title is centered with its divider hidden
     * and several paddings and margins below are skipped or zeroed.
     */
    private final boolean SUPPORT_HUAWEI_EMUI_3_0 = Utils.isSupportHwEMUI3_0();
    /**
     * Created in onCreate and set back to null by exitSelf or onDestroy, so every later use checks
     * for null first.
     */
    private Participant mParticipant = null;
    private OnParticipantFragmentListener mOnParticipantFragmentListener = null;


    /**
     * Takes no arguments; the caller must register a listener with
     * setOnParticipantFragmentListener to receive the join result and the dismissal.
     */
    public static final ParticipantFragment newInstance() {
        return new ParticipantFragment();
    }

    /**
     * Whether Wi-Fi was on before this dialog changed anything; handed to Participant.exit and to
     * onJoinDone so the caller knows the state to return to.
     */
    private boolean mIsPreviousWifiEnabled = false;
    /**
     * Set when the turn-on prompt started Wi-Fi, so the ENABLED event that follows is not mistaken
     * for Wi-Fi the user had on already.
     */
    private boolean mIsWifiOnByPopup = false;
    private Activity mParentActivity = null;
    /**
     * SSID of the last access point chosen in the list; the connecting message and the reported
     * server name are derived from it.
     */
    private String mConnectSSID = null;
    private AlertDialog mWifiCheckingDialog = null;
    private AlertDialog mJoinPasswordDialog = null;
    /**
     * Non-null only while a connection attempt is shown; showConnectingDialog builds a new one
     * only when this is null, so each close path resets it.
     */
    private ProgressDialog mConnectingDialog = null;

    public static interface OnParticipantFragmentListener {
        /**
         * Called once the participant reports a connection; isPreviousWifiEnabledState carries the
         * Wi-Fi state seen before this dialog turned it on.
         */
        void onJoinDone(String myName, String joinerMacAddress, String serverIpAddress, String serverName, boolean isPreviousWifiEnabledState);

        void onDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base dialog gets the join title and, under the platform flag, a centered title row;
        // the result is returned even when the base gives null.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog == null) {
            dialog = null;
        } else {
            dialog.setTitle(R.string.btn_joinGroup);
            if (SUPPORT_HUAWEI_EMUI_3_0) {
                TextView titleTextView = (TextView) dialog.findViewById(android.R.id.title);
                if (titleTextView != null) {
                    titleTextView.setGravity(Gravity.CENTER);
                    ViewGroup viewGroup = (ViewGroup) titleTextView.getParent();
                    // The title's parent is assumed to hold the divider as its second child, which
                    // is hidden so the centered title stands alone.
                    View titleDivider = viewGroup.getChildAt(1);
                    titleDivider.setVisibility(View.GONE);
                }
            }
            // Touches outside are ignored, so the dialog closes only through the back key, the
            // prompts or a finished join.
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for building the progress dialog later and cleared in onDestroy.
        mParentActivity = getActivity();

        // A participant that already exists is kept, so only the listener is replaced when
        // onCreate runs again on the same instance.
        if (mParticipant == null) {
            mParticipant = new Participant(mParentActivity.getApplicationContext());
        }
        mParticipant.setListener(new Participant.OnParticipantListener() {
            @Override
            public void onScanResult(Participant.ScannerStatus scannerStatus, ArrayList<AccessPoint> wifiApList) {
                // Each scan report first empties the list; only the ENABLED branch refills it, so
                // the other states show an empty list with the chosen message.
                if (mDirectorsListAdapter != null) {
                    mDirectorsListAdapter.reset();
                }
                // A failed scan re-enables the button so the user can retry, and the cleared list
                // is redrawn below.
                if (scannerStatus == Participant.ScannerStatus.FAILED) {
                    if (mScanButton != null) {
                        mScanButton.setEnabled(true);
                    }
                } else if (scannerStatus == Participant.ScannerStatus.ENABLED) {
                    // An empty result keeps the list empty and shows the searching text through
                    // the empty view.
                    if (wifiApList == null || wifiApList.size() == 0) {
                        setEmptyMessage(R.string.txt_wifiListSearching);
                    } else {
                        if (mDirectorsListAdapter != null) {
                            for (AccessPoint accessPoint : wifiApList) {
                                mDirectorsListAdapter.add(accessPoint);
                            }
                        }
                    }
                    if (mScanButton != null) {
                        mScanButton.setEnabled(true);
                    }
                } else if (scannerStatus == Participant.ScannerStatus.ENABLING) {
                    if (mScanButton != null) {
                        mScanButton.setEnabled(false);
                    }
                } else if (scannerStatus == Participant.ScannerStatus.DISABLING) {
                    setEmptyMessage(R.string.txt_wifiListNoDeviceFound);
                    if (mScanButton != null) {
                        mScanButton.setEnabled(false);
                    }
                } else if (scannerStatus == Participant.ScannerStatus.DISABLED) {
                    // The message resource depends on Utils.isChinaOPTB, which is checked against
                    // the inflated layout's context.
                    if (!Utils.isChinaOPTB(mContainer.getContext())) {
                        setEmptyMessage(R.string.txt_wifiListTurnOn);
                    } else {
                        setEmptyMessage(R.string.txt_wifiListTurnOn_optb);
                    }
                    if (mScanButton != null) {
                        mScanButton.setEnabled(false);
                    }
                } else {
                    if (mScanButton != null) {
                        mScanButton.setEnabled(false);
                    }
                    return;
                }
                // add and reset only edit the backing list, so the view learns of the change here.
                if (mDirectorsListAdapter != null) {
                    mDirectorsListAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onConnectionError(Participant.ConnectionErrors error) {
                // A wrong password gets its own toast, and every other error gets the generic
                // connection-failed message.
                if (error == Participant.ConnectionErrors.INVALID_PASSWORD) {
                    showToast(R.string.msg_passwordIncorrect);
                } else {
                    if (!Utils.isChinaOPTB(mContainer.getContext())) {
                        showToast(R.string.msg_wifiConnectionFailed);
                    } else {
                        showToast(R.string.msg_wifiConnectionFailed_optb);
                    }
                }

                // The reference is cleared as well as the dialog dismissed, otherwise
                // showConnectingDialog would skip the next attempt.
                if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                    mConnectingDialog.dismiss();
                    mConnectingDialog = null;
                }
            }

            @Override
            public void onConnecting() {
                // Shows the progress dialog; nothing is shown if one already exists.
                showConnectingDialog();
            }

            @Override
            public void onConnected(String joinerMacAddress, String serverIpAddress) {
                // The server name is the chosen SSID without the participant prefix. The
                // device name is the trimmed text the user entered.
                if (mOnParticipantFragmentListener != null) {
                    String myName = getParticipantName();
                    String serverName = removePrefixSSID(mParticipant, mConnectSSID);
                    mOnParticipantFragmentListener.onJoinDone(myName, joinerMacAddress, serverIpAddress,
                            serverName, mIsPreviousWifiEnabled);
                }
                // Closed after the listener has been told, in the same way as on an error.
                if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
                    mConnectingDialog.dismiss();
                    mConnectingDialog = null;
                }
            }

            @Override
            public void OnWifiStateChanged(Participant.WiFiStatus state) {
                Log.e(TAG, "Wifi state changed to " + state);
                // An ENABLED event caused by the prompt only consumes the flag, so the previous
                // state stays false; otherwise Wi-Fi came on from outside and is recorded as
                // previously on.
                if (Participant.WiFiStatus.ENABLED == state) {
                    if (mIsWifiOnByPopup) {
                        mIsWifiOnByPopup = false;
                    } else {
                        mIsPreviousWifiEnabled = true;
                    }
                } else if (Participant.WiFiStatus.ENABLING == state) {

                } else if (Participant.WiFiStatus.DISABLED == state) {
                    // Wi-Fi turned off outside the prompt flow is recorded as off; while the
                    // prompt flag is set the recorded value is left alone.
                    if (!mIsWifiOnByPopup) {
                        mIsPreviousWifiEnabled = false;
                    }
                } else if (Participant.WiFiStatus.DISABLING == state) {

                }
            }
        });
        // Auto band is requested before the first start or scan.
        mParticipant.setFrequencyBand(Participant.FrequencyBand.FREQUENCY_BAND_AUTO);
        // Snapshot of Wi-Fi at creation. For example, with Wi-Fi off, the user taps Turn on, the
        // flag is set, ENABLED clears it, and exit later still receives false.
        mIsPreviousWifiEnabled = mParticipant.getCurrentNetworkEnabled();
        mIsWifiOnByPopup = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initUI();
    }

    /**
     * Looks up and sizes the views, restores or fills the device name, binds the adapter and the
     * click handlers, and sets the scan button; it does nothing until mContainer exists.
     */
    private void initUI() {
        if (mContainer != null) {
            LinearLayout joinerLayouts = (LinearLayout) mContainer.findViewById(R.id.joiner_layouts);
            if (joinerLayouts != null) {
                if (!SUPPORT_HUAWEI_EMUI_3_0)
                    setViewPanddings(joinerLayouts, getCalculatedDpToPx(15), getCalculatedDpToPx(3), getCalculatedDpToPx(15), getCalculatedDpToPx(12));

                // Text typed before a rebind is copied out of the old field so it survives the new
                // lookup.
                String tempDeviceName = null;
                if (mDeviceNameEditText != null) {
                    tempDeviceName = mDeviceNameEditText.getText().toString();
                }
                mDeviceNameEditText = (RenameEditText) joinerLayouts.findViewById(R.id.device_name);
                if (mDeviceNameEditText != null) {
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
                        // On the first bind the name saved in GRSettings is used, falling back to
                        // the user name from Utils when none is stored.
                        String instanceName = GRSettings.getDeviceName(getActivity());
                        if (instanceName == null) {
                            instanceName = Utils.getUserName(getActivity());
                        }
                        mDeviceNameEditText.setText(instanceName);
                    }
                }

                // The adapter is created only once per view lifetime, so scanned entries survive a
                // configuration change; onDestroyView drops it.
                if (mDirectorsListAdapter == null) {
                    mDirectorsListAdapter = new DirectorListAdapter(getActivity(), R.layout.wifi_ap_list_item, new ArrayList<AccessPoint>());
                }

                RelativeLayout listParentlayout = (RelativeLayout) joinerLayouts.findViewById(R.id.mobile_ap_layout);
                if (listParentlayout != null) {
                    LinearLayout.LayoutParams listParentlayoutParams = (LinearLayout.LayoutParams) listParentlayout.getLayoutParams();
                    if (listParentlayoutParams != null) {
                        // The list container is fixed at 100dp tall with 14dp above and 12dp
                        // below, each converted to pixels for the current screen.
                        listParentlayoutParams.setMargins(0, getCalculatedDpToPx(14), 0, getCalculatedDpToPx(12));
                        listParentlayoutParams.height = getCalculatedDpToPx(100);
                        listParentlayout.setLayoutParams(listParentlayoutParams);
                    }
                    mWifiApListView = (ListView) listParentlayout.findViewById(R.id.mobile_ap_listview);
                    if (mWifiApListView != null) {
                        mEmptyView = (TextView) listParentlayout.findViewById(R.id.empty_mobile_ap);
                        if (mEmptyView != null) {
                            // The ListView shows mEmptyView whenever the adapter is empty, which
                            // is where setEmptyMessage writes its text.
                            mWifiApListView.setEmptyView(mEmptyView);
                        }
                        mWifiApListView.setAdapter(mDirectorsListAdapter);
                        mWifiApListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The variable holds the trimmed device name, not a network name;
                                // a blank or whitespace-only entry yields null.
                                String ssid = getParticipantName();
                                if (ssid == null) {
                                    // On a blank name the field is refilled with the stored or
                                    // default name and focused, and no connection is tried.
                                    showToast(R.string.msg_wrongDeviceName);
                                    if (mDeviceNameEditText != null) {
                                        String instanceName = GRSettings.getDeviceName(getActivity());
                                        if (instanceName == null) {
                                            instanceName = Utils.getUserName(getActivity());
                                        }
                                        mDeviceNameEditText.setText(instanceName);
                                        mDeviceNameEditText.requestFocus();
                                    }
                                } else {
                                    // A valid name is saved first, so it is already stored by the
                                    // time onConnected reads the field again.
                                    GRSettings.setDeviceName(getActivity(), ssid);
                                    connectNetwork(position);
                                }
                            }
                        });
                    }
                }

                mScanButton = (TextView) joinerLayouts.findViewById(R.id.scan_button);
                if (mScanButton != null) {
                    LinearLayout.LayoutParams scanButtonLayoutParams = (LinearLayout.LayoutParams) mScanButton.getLayoutParams();
                    if (scanButtonLayoutParams != null) {
                        scanButtonLayoutParams.setMargins(getCalculatedDpToPx(2), getCalculatedDpToPx(4), getCalculatedDpToPx(2), getCalculatedDpToPx(4));
                        mScanButton.setLayoutParams(scanButtonLayoutParams);
                    }
                    mScanButton.setHeight(getCalculatedDpToPx(56));
                    // A tap starts a participant scan; the results come back through onScanResult,
                    // which also toggles this button.
                    mScanButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mParticipant != null) {
                                mParticipant.scan();
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The root view must be focusable in touch mode to receive the back key through its key
        // listener.
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // pressedBackKey returns false, so the event is not consumed after the dialog
                    // exits.
                    return pressedBackKey();
                }
                return false;
            }
        });
        initUI();
    }

    private View mContainer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // An inflation failure is logged and leaves mContainer null, which initUI then treats
            // as nothing to bind.
            mContainer = inflater.inflate(R.layout.connection_joiner_fragment, container, false);
        } catch (InflateException ife) {
            ife.printStackTrace();
            mContainer = null;
        }
        return mContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mParticipant != null) {
            // Runs on every resume, such as after returning from system settings: with Wi-Fi on
            // the participant is started, otherwise the turn-on prompt is shown.
            showWifiCheckingDialog(mParticipant.getCurrentNetworkEnabled());
        }
    }

    /**
     * The password, connecting and turn-on-Wi-Fi dialogs are dropped on pause and the participant
     * is paused. Scanning and the turn-on prompt are started again through onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mJoinPasswordDialog != null && mJoinPasswordDialog.isShowing()) {
            mJoinPasswordDialog.dismiss();
        }
        if (mWifiCheckingDialog != null && mWifiCheckingDialog.isShowing()) {
            mWifiCheckingDialog.dismiss();
        }
        if (mConnectingDialog != null && mConnectingDialog.isShowing()) {
            mConnectingDialog.dismiss();
            mConnectingDialog = null;
        }
        if (mParticipant != null) {
            mParticipant.pause();
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are detached and view fields cleared, so a later initUI builds a new adapter
        // and binds fresh views.
        super.onDestroyView();
        if (mDirectorsListAdapter != null) {
            mDirectorsListAdapter = null;
        }
        if (mWifiApListView != null) {
            mWifiApListView.setAdapter(null);
            mWifiApListView.setOnItemClickListener(null);
            mWifiApListView = null;
        }
        if (mDeviceNameEditText != null) {
            mDeviceNameEditText.setOnRenameListener(null);
            mDeviceNameEditText = null;
        }
        if (mScanButton != null) {
            mScanButton.setOnClickListener(null);
            mScanButton = null;
        }
        if (getView() != null) {
            getView().setOnKeyListener(null);
        }
        if (mContainer != null) {
            // Drawables under the layout are released through Utils before the root reference is
            // dropped.
            Utils.unbindDrawables(mContainer);
            mContainer = null;
        }
    }

    @Override
    public void onDestroy() {
        // Uses the no-argument exit, unlike exitSelf, which passes the remembered Wi-Fi state; the
        // listener is cleared afterwards and the participant dropped.
        super.onDestroy();
        if (mParticipant != null) {
            mParticipant.exit();
            mParticipant.setListener(null);
            mParticipant = null;
        }

        if (mParentActivity != null) {
            mParentActivity = null;
        }
        // Memory release is left to Utils after every reference held here is gone.
        Utils.freeMemory();
    }

    /**
     * Leaves through exitSelf with the remembered Wi-Fi state and returns false, so the key event
     * is not marked as consumed.
     */
    private boolean pressedBackKey() {
        exitSelf(mIsPreviousWifiEnabled);
        return false;
    }

    /**
     * The listener set here gets onJoinDone and onDismissed; null disables both calls.
     */
    public void setOnParticipantFragmentListener(OnParticipantFragmentListener listener) {
        mOnParticipantFragmentListener = listener;
    }

    /**
     * Wraps the list it was given and reads rows straight from it; its add and reset edit that
     * list without notifying, so onScanResult calls notifyDataSetChanged afterwards.
     */
    private final class DirectorListAdapter extends ArrayAdapter<AccessPoint> {
        private final Context mContext;
        /**
         * Indexed by signal level, from 0 for no signal to 4 for strong;
         * getWifiSignalLevelDrawable clamps levels into this range.
         */
        private final int[] wifiSignalLevelDrawable = {
                R.drawable.ic_wifi_signal_none,
                R.drawable.ic_wifi_signal_very_weak,
                R.drawable.ic_wifi_signal_weak,
                R.drawable.ic_wifi_signal_less_strong,
                R.drawable.ic_wifi_signal_strong
        };
        private final ArrayList<AccessPoint> mAccessPointList;

        public DirectorListAdapter(Context context, int textViewResourceId, ArrayList<AccessPoint> wifiApList) {
            super(context, textViewResourceId, wifiApList);
            mContext = context;
            mAccessPointList = wifiApList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.wifi_ap_list_item, null);
                if (convertView != null) {
                    holder = new ViewHolder();
                    holder.name = (TextView) convertView.findViewById(R.id.wifi_name);
                    if (holder.name != null) {
                    }
                    holder.lock = (ImageView) convertView.findViewById(R.id.wifi_lock);
                    if (holder.lock != null) {
                        LinearLayout.LayoutParams lockparams = (LinearLayout.LayoutParams) holder.lock.getLayoutParams();
                        // The lock and signal icons are both 22dp square, right-aligned and
                        // vertically centered, with a 2dp right margin.
                        lockparams.width = getCalculatedDpToPx(22);
                        lockparams.height = getCalculatedDpToPx(22);
                        lockparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        lockparams.setMargins(0, 0, getCalculatedDpToPx(2), 0);
                        holder.lock.setLayoutParams(lockparams);
                    }
                    holder.level = (ImageView) convertView.findViewById(R.id.wifi_signal_level);
                    if (holder.level != null) {
                        LinearLayout.LayoutParams trafficLightparams = (LinearLayout.LayoutParams) holder.level.getLayoutParams();
                        trafficLightparams.width = getCalculatedDpToPx(22);
                        trafficLightparams.height = getCalculatedDpToPx(22);
                        trafficLightparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        trafficLightparams.setMargins(0, 0, getCalculatedDpToPx(2), 0);
                        holder.level.setLayoutParams(trafficLightparams);
                    }
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (holder != null) {
                // The row comes from the shared backing list by position, the same list
                // connectNetwork reads on a click.
                AccessPoint accessPoint = mAccessPointList.get(position);
                if (accessPoint != null) {
                    // The shown name has the participant prefix removed, matching the name
                    // reported on join.
                    String displayName = removePrefixSSID(mParticipant, accessPoint.getSSID());
                    holder.name.setText(displayName);

                    boolean isSecurity = accessPoint.isSecurity();
                    Drawable securityDrawable = getWifiSecurityDrawable(mContext, isSecurity);
                    if (securityDrawable != null) {
                        holder.lock.setImageDrawable(securityDrawable);
                    } else {
                        holder.lock.setImageDrawable(null);
                    }
                    Drawable wifiSignalLevelDrawable = getWifiSignalLevelDrawable(mContext, accessPoint.getLevel());
                    if (wifiSignalLevelDrawable != null) {
                        holder.level.setImageDrawable(wifiSignalLevelDrawable);
                    }
                }
            }
            return convertView;
        }

        private class ViewHolder {
            TextView name;
            ImageView lock;
            ImageView level;
        }

        /**
         * Returns the lock drawable only for secured points with a non-null context, otherwise
         * null.
         */
        private Drawable getWifiSecurityDrawable(Context context, boolean isSecurity) {
            Drawable drawable = null;
            if (context != null) {
                if (isSecurity) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_wifi_lock);
                }
            }
            return drawable;
        }

        /**
         * A level of -1 gives null; other levels clamp into 0..4, so 7 maps to the strong icon, -3
         * to none and 2 to weak.
         */
        private Drawable getWifiSignalLevelDrawable(Context context, int signalLevel) {
            Drawable drawable = null;
            if (signalLevel == -1) {
                drawable = null;
            } else {
                int level = signalLevel;
                if (level <= 0) {
                    level = 0;
                } else if (level >= (wifiSignalLevelDrawable.length - 1)) {
                    level = wifiSignalLevelDrawable.length - 1;
                }

                drawable = context.getResources().getDrawable(wifiSignalLevelDrawable[level]);
            }
            return drawable;
        }

        /**
         * Returns the live backing list, not a copy, so connectNetwork sees exactly what the rows
         * show.
         */
        public ArrayList<AccessPoint> getWifiApList() {
            return mAccessPointList;
        }

        @Override
        public void add(AccessPoint ap) {
            if (mAccessPointList != null) {
                mAccessPointList.add(ap);
            }
        }

        /**
         * Empties the shared list in place, so the ListView shows the empty view after the next
         * notify.
         */
        public void reset() {
            if (mAccessPointList != null) {
                mAccessPointList.clear();
            }
        }
    }

    private DirectorListAdapter mDirectorsListAdapter = null;
    private ListView mWifiApListView = null;
    private TextView mScanButton = null;
    private TextView mEmptyView = null;
    private RenameEditText mDeviceNameEditText = null;

    /**
     * Outside airplane mode any radio is allowed; in airplane mode only when the toggleable-radios
     * global setting lists the given type.
     */
    private boolean isRadioAllowed(Context context, String type) {
        if (!isAirplaneModeOn(context)) {
            return true;
        }

        String toggleable = Settings.Global.getString(context.getContentResolver(),
                "airplane_mode_toggleable_radios");

        return toggleable != null && toggleable.contains(type);
    }

    /**
     * The global airplane setting counts as on for any non-zero value and as off when it is
     * missing.
     */
    private boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    private void setEmptyMessage(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setText(resId);
        }
    }

    /**
     * Resolves the tapped position against the adapter's list, ignoring positions outside
     * 0..size-1, then connects an open point directly or asks for a password.
     */
    private void connectNetwork(int position) {
        AccessPoint selectedAccessPoint = null;
        if (mDirectorsListAdapter != null) {
            ArrayList<AccessPoint> wifiApList = mDirectorsListAdapter.getWifiApList();
            if (wifiApList != null && position < wifiApList.size() && position >= 0) {
                selectedAccessPoint = wifiApList.get(position);
            }
        }

        if (selectedAccessPoint != null) {
            // Stored before connecting, so the connecting dialog and onConnected can derive the
            // server name from it.
            mConnectSSID = selectedAccessPoint.getSSID();
            // Security 0 means an open network that needs no password
            if (selectedAccessPoint.getSecurity() == AccessPoint.SECURITY_NONE) {
                if (mParticipant != null) {
                    mParticipant.connect(selectedAccessPoint, null);
                }
            } else {
                showInputPasswordDialog(selectedAccessPoint);
            }
        }
    }

    /**
     * Any earlier prompt is discarded first. With Wi-Fi on, the participant is started and a
     * failure toasts and exits; with it off, a turn-on prompt is built and shown.
     */
    private void showWifiCheckingDialog(boolean isWifiOn) {
        if (mWifiCheckingDialog != null && mWifiCheckingDialog.isShowing()) {
            mWifiCheckingDialog.dismiss();
        }
        mWifiCheckingDialog = null;

        if (isWifiOn) {
            if (mParticipant != null && !mParticipant.start()) {
                if (!Utils.isChinaOPTB(mContainer.getContext())) {
                    showToast(R.string.msg_wifiError);
                } else {
                    showToast(R.string.msg_wifiError_optb);
                }
                exitSelf(mIsPreviousWifiEnabled);
            }
        } else {
            if (mWifiCheckingDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                if (builder != null) {
                    if (!Utils.isChinaOPTB(mContainer.getContext())) {
                        builder.setTitle(R.string.title_WiFi);
                        builder.setMessage(R.string.msg_turnOnWiFiConfirm);
                    } else {
                        builder.setTitle(R.string.title_WiFi_optb);
                        builder.setMessage(R.string.msg_turnOnWiFiConfirm_optb);
                    }
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    // Turn on starts the participant; on success the prompt flag is set before
                    // ENABLED arrives and the prompt closes, and on failure the user is told and
                    // the dialog exits.
                    builder.setPositiveButton(R.string.btn_turnOn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mParticipant != null) {
                                boolean isWifiOn = mParticipant.start();
                                if (isWifiOn) {
                                    mIsWifiOnByPopup = true;
                                    dialog.dismiss();
                                } else {
                                    if (!Utils.isChinaOPTB(mContainer.getContext())) {
                                        showToast(R.string.msg_wifiError);
                                    } else {
                                        showToast(R.string.msg_wifiError_optb);
                                    }
                                    exitSelf(mIsPreviousWifiEnabled);
                                }
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining Wi-Fi leaves the join dialog, returning the remembered
                            // Wi-Fi state to the participant.
                            exitSelf(mIsPreviousWifiEnabled);
                        }
                    });
                    // Back or an outside cancel on the prompt exits the same way as the cancel
                    // button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            exitSelf(mIsPreviousWifiEnabled);
                        }
                    });
                }
                mWifiCheckingDialog = builder.create();
            }

            // A freshly built prompt is shown only if it is not already on screen.
            if (!mWifiCheckingDialog.isShowing()) {
                mWifiCheckingDialog.show();
            }
        }
    }

    /**
     * Builds a password prompt for the chosen secured point; OK checks the length before
     * connecting, and the checkbox toggles whether the text is masked.
     */
    private void showInputPasswordDialog(final AccessPoint selectedAccessPoint) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        final EditText passwordEditText;
        View passwordDialogLayout = LayoutInflater.from(getActivity()).inflate(R.layout.password_input_dialog, null);
        if (passwordDialogLayout != null) {
            RelativeLayout inputPasswordLayout = (RelativeLayout) passwordDialogLayout.findViewById(R.id.password_input_layout);
            if (inputPasswordLayout != null) {
                // Margins are set unless the platform flag is on outside director mode; when the
                // flag is on, the top and bottom margins are zero.
                if (!SUPPORT_HUAWEI_EMUI_3_0 || Utils.isDirectorMode(getActivity())) {
                    Utils.setViewMargins(
                            inputPasswordLayout,
                            getCalculatedDpToPx(15),
                            (!SUPPORT_HUAWEI_EMUI_3_0) ? getCalculatedDpToPx(3) : 0,
                            getCalculatedDpToPx(15),
                            (!SUPPORT_HUAWEI_EMUI_3_0) ? getCalculatedDpToPx(12) : 0);
                }
                passwordEditText = (EditText) inputPasswordLayout.findViewById(R.id.et_input_pw);
                if (passwordEditText != null) {
                    passwordEditText.setHeight(getCalculatedDpToPx(46));
                    // Each prompt starts empty and masked, so no earlier password is carried over.
                    passwordEditText.setText("");
                    passwordEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    setPasswordInputType(passwordEditText, false);
                }
                CheckBox showPassword = (CheckBox) inputPasswordLayout.findViewById(R.id.cb_show_pw);
                if (showPassword != null) {
                    RelativeLayout.LayoutParams passwordShowLayoutParams = (RelativeLayout.LayoutParams) showPassword.getLayoutParams();
                    if (passwordShowLayoutParams != null) {
                        passwordShowLayoutParams.width = getCalculatedDpToPx(27);
                        passwordShowLayoutParams.height = getCalculatedDpToPx(27);
                        passwordShowLayoutParams.setMarginEnd(getCalculatedDpToPx(7));
                        showPassword.setLayoutParams(passwordShowLayoutParams);
                    }
                    showPassword.setChecked(false);
                    showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The final field captured here lets the checkbox switch the same
                            // EditText between masked and plain text.
                            setPasswordInputType(passwordEditText, isChecked);
                        }
                    });
                }
                adb.setView(passwordDialogLayout);
                adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The prompt is closed and its reference cleared, so a new one is built on
                        // the next secured pick.
                        if (mJoinPasswordDialog != null && mJoinPasswordDialog.isShowing()) {
                            mJoinPasswordDialog.dismiss();
                            mJoinPasswordDialog = null;
                        }
                    }
                });
                final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passwords shorter than 8 characters are rejected: a 7-character entry
                        // shows the minimum-length toast and returns with the prompt still open.
                        String password = null;
                        if (passwordEditText != null) {
                            password = passwordEditText.getText().toString();
                            int passwordLen = password.length();
                            if (8 > passwordLen) {
                                showToast(R.string.msg_passwordMinimum);
                                return;
                            }
                        }
                        // The keyboard is hidden before the prompt closes and the connection
                        // starts.
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(passwordEditText.getApplicationWindowToken(), 0);
                        }
                        if (selectedAccessPoint != null) {
                            if (mJoinPasswordDialog != null && mJoinPasswordDialog.isShowing()) {
                                mJoinPasswordDialog.dismiss();
                                mJoinPasswordDialog = null;
                            }

                            if (mOnParticipantFragmentListener != null) {
                                if (mParticipant != null) {
                                    if (!mParticipant.connect(selectedAccessPoint, password)) {
                                    }
                                }
                            }
                        }
                    }
                };
                // No listener is given to the builder; after show the positive button gets a
                // custom one so a rejected password does not close the dialog.
                adb.setPositiveButton(android.R.string.ok, null);
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                adb.setTitle(R.string.txt_passwordTitle);
                // The dialog must be shown before getButton can return the positive button that
                // the handler is attached to.
                if (adb != null) {
                    mJoinPasswordDialog = adb.create();
                    mJoinPasswordDialog.show();
                    // The button's own click handler would close the dialog after any click, so
                    // OK calls the listener directly and a short password leaves it open.
                    mJoinPasswordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            okListener.onClick(mJoinPasswordDialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Changing the transformation method moves the cursor, so the position is read first and
     * restored afterwards.
     */
    private void setPasswordInputType(EditText editTextView, boolean isShow) {
        if (editTextView != null) {
            int originPos = editTextView.getSelectionStart();
            if (!isShow) {
                editTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                editTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
            editTextView.setSelection(originPos);
        }
    }

    // Yields null when a participant is given but the SSID or its prefix is missing
    public String removePrefixSSID(Participant joinerWifi, String SSID) {
        // For example, with prefix P- the SSID P-Room becomes Room and Other stays Other; with a
        // null participant the SSID is returned unchanged.
        if (joinerWifi != null) {
            String result = null;
            if ((SSID != null) && ((joinerWifi.getPrefix() != null) && (joinerWifi.getPrefix().length() > 0))) {
                if (SSID.startsWith(joinerWifi.getPrefix())) {
                    result = SSID.substring(joinerWifi.getPrefix().length());
                } else {
                    result = SSID;
                }
            }
            SSID = result;
        }
        return SSID;
    }

    /**
     * Returns the field text trimmed, or null when the field is missing or holds only whitespace,
     * so a name of three spaces gives null.
     */
    private String getParticipantName() {
        String participantName = null;

        if (mDeviceNameEditText != null && mDeviceNameEditText.getText() != null) {
            participantName = mDeviceNameEditText.getText().toString();
            if (participantName != null) {
                participantName = participantName.trim();
            }
            if (participantName == null || participantName.isEmpty()) {
                participantName = null;
            }
        }

        return participantName;
    }

    /**
     * Builds the dialog only when none exists, and its message names the SSID without the prefix.
     * Cancelling clears the reference and asks the participant to cancel the connection.
     */
    private void showConnectingDialog() {
        if (mConnectingDialog == null && mParticipant != null) {
            String ssid = removePrefixSSID(mParticipant, mConnectSSID);
            String initMsg = String.format(getResources().getString(R.string.msg_connectingDirector), ssid);
            mConnectingDialog = new ProgressDialog(mParentActivity);
            mConnectingDialog.setMessage(initMsg);
            mConnectingDialog.setIndeterminate(true);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mConnectingDialog = null;
                    if (mParticipant != null) {
                        mParticipant.cancelConnection();
                    }
                }
            });
            mConnectingDialog.show();
        }
    }

    /**
     * The listener is removed before exit so no callbacks reach this fragment during shutdown; the
     * participant gets the remembered Wi-Fi state, and the dialog is dismissed through the
     * superclass.
     */
    private void exitSelf(boolean isPreviousWifiEnabled) {
        if (mParticipant != null) {
            mParticipant.setListener(null);
            mParticipant.exit(isPreviousWifiEnabled);
            mParticipant = null;
        }
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (this.mOnParticipantFragmentListener != null) {
            this.mOnParticipantFragmentListener.onDismissed();
        }
    }

    /**
     * Posts to the UI thread so participant callbacks can show toasts whatever thread they run on;
     * nothing happens once the fragment is detached.
     */
    private void showToast(final int strId) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Utils.getToastManager().showToast(getActivity().getApplicationContext(), strId, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Converts dp to pixels for the current activity through Utils; every size in this class goes
     * through it.
     */
    private int getCalculatedDpToPx(int valueInDp) {
        return Utils.getCalculatedDpToPx(valueInDp, getActivity());
    }

    private float getCalculatedDpToSp(int valueInDp) {
        return Utils.getCalculatedDpToSp(valueInDp, getActivity());
    }

    private float getCalculatedSp(int valueInSp) {
        return Utils.getCalculatedSp(valueInSp, getActivity());
    }

    /**
     * A negative width or height leaves that dimension unchanged, so -1 keeps the current value.
     */
    private void setViewSize(View view, int width, int height) {
        if (view != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (width >= 0) {
                params.width = width;
            }
            if (height >= 0) {
                params.height = height;
            }
            view.setLayoutParams(params);
        }
    }

    /**
     * Margins are set only when the view already has layout params; the cast assumes they support
     * margins.
     */
    private void setViewMargins(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (params != null) {
                params.setMargins(left, top, right, bottom);
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Sets padding on the view directly and skips a null view.
     */
    private void setViewPanddings(View view, int left, int top, int right, int bottom) {
        if (view != null) {
            view.setPadding(left, top, right, bottom);
        }
    }
}

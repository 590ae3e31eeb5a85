/*
 * Shows a developer settings screen as a list of rows. Each row is an enum entry that onCreate
 * adds only when GRSettings reports the matching setting is present. A nested ArrayAdapter turns
 * each entry into one of four row kinds (text summary, switch, seek bar, number field) and reads
 * the current value from GRSettings every time it builds a row. Switch, seek bar and number rows
 * write back to GRSettings from their own listeners, while text rows open single-choice dialogs
 * from the list's item-click handler. After each write the adapter is notified, so all rows are
 * rebuilt and their values and enabled states are read again; choosing a camera file takes two
 * dialogs in order, a product folder and then a ".264" file, which share state through activity
 * fields.
 */
package com.drataza.grouprecorder.test;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.R;
import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Hosts the list: onCreate fills mListItems and attaches the adapter, and every dialog below
 * starts from a list click or a row listener.
 */
public class DevSettingsActivity extends ListActivity {

	/**
	 * Extension that loadFileList keeps; names not ending in it are left out of the file chooser.
	 */
	private final static String FTYPE = ".264";
	/**
	 * Rows in display order; filled once in onCreate and handed to the adapter, which reads from
	 * this same list.
	 */
	private final ArrayList<SettingItems> mListItems = new ArrayList<SettingItems>();
	private ListAdapter mArrayListAdapter = null;
	/**
	 * The position in this array is the value stored by GRSettings.setResolution and is also used
	 * as the checked item and the summary lookup, so its order must match the stored resolution
	 * indices.
	 */
	private final String[] mResolutionItems = {"VGA (640x480)", "576P (1024x576)", "HD (1280x720)"};
	/**
	 * Position equals count, so choosing entry 2 stores 2 cameramen; getView enables the file rows
	 * by comparing against this count.
	 */
	private final String[] mCamCountItems = {"0", "1", "2", "3"};
	/**
	 * Position is the stored mode; any nonzero mode enables the sharpness row.
	 */
	private final String[] mVEModeItems = {"VE Off", "VE On (DUMP)", "VE On (Display)"};
	/**
	 * Position is the stored band index, which getSavedStringValue reads back into a label.
	 */
	private final String[] mWifiFrequencyBands = {"Auto", "5GHz", "2.4GHz"};
	/**
	 * Minutes stored when the recording-time field is empty or parses to zero.
	 */
	private final int DEFAULT_RECORDING_TIME = 5 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order of these checks sets the order of rows on screen.
		if(GRSettings.hasUseNativeCameraman(this)) {
			mListItems.add(SettingItems.USE_NATIVE_CAMERAMAN_TYPE);
		}

		// Sharpness is only offered together with the VE mode row, since getView enables it from
		// the VE mode value.
		if (GRSettings.hasVideoExperienceMode(this)) {
			mListItems.add(SettingItems.SET_VIDEO_EXPERIENCE_MODE);
			if (GRSettings.hasVESharpnessLevel(this)) {
				mListItems.add(SettingItems.SET_VE_SHARPNESS_LEVEL);
			}
		}

		if (GRSettings.hasResolution(this)) {
			mListItems.add(SettingItems.SET_RESOULTION);
		}
		// The cameraman count and the three file rows appear only with the development-mode row,
		// because getView enables them only while development mode is on.
		if (GRSettings.hasDevelopmentMode(this)) {
			mListItems.add(SettingItems.START_DEV_VERSION);
			if (GRSettings.hasCameramanCounts(this)) {
				mListItems.add(SettingItems.SET_CAMERAMAN_COUNTS);
				mListItems.add(SettingItems.SET_CAM_FILE_PATH_1);
				mListItems.add(SettingItems.SET_CAM_FILE_PATH_2);
				mListItems.add(SettingItems.SET_CAM_FILE_PATH_3);
			}
		}
		if (GRSettings.hasLogToFile(this)) {
			mListItems.add(SettingItems.SET_LOG_TO_FILE);
		}
		if (GRSettings.hasLoadLibFromSDCard(this)) {
			mListItems.add(SettingItems.LOAD_LIB_FROM_SDCARD);
		}
		if (GRSettings.hasCaptureSnapshotEnable(this)) {
			mListItems.add(SettingItems.SET_CAPTURE_SNAPSHOT);
		}
		if(GRSettings.hasLowFrameRate(this)) {
			mListItems.add(SettingItems.SET_SUPPORT_LOW_FRAME_RATE);
		}
        if(GRSettings.hasWifiFrequencyBand(this)) {
            mListItems.add(SettingItems.SET_DIRECTOR_WIFI_FREQUENCY_BAND);
        }
        if(GRSettings.hasWifiApDetection(this)) {
        	mListItems.add(SettingItems.SET_DIRECTOR_WIFI_CHANNEL_DETECTION);
        }
        if(GRSettings.hasDisplayFrameRate(this)) {
        	mListItems.add(SettingItems.SET_DISPLAY_FRAME_RATE);
        }

        if(GRSettings.hasTouchAutoFocus(this)) {
        	mListItems.add(SettingItems.SET_SUPPORT_AUTO_FOCUS);
        }
        if(GRSettings.hasScreenSleepMode(this)) {
        	mListItems.add(SettingItems.SET_SUPPORT_SCREEN_SLEEP);
        }
        if(GRSettings.hasRecordingTime(this)){
            mListItems.add(SettingItems.SET_RECORDING_TIME);
        }

        if(GRSettings.hasLowBatteryLevel(this))
        {
        	mListItems.add(SettingItems.SET_LOW_BATTERY_LEVEL);
        }

        // The adapter wraps mListItems itself, so the rows follow this list and its order.
        mArrayListAdapter = new ListAdapter(this, mListItems);
        setListAdapter(mArrayListAdapter);
        
        ListView container = getListView();
        // Only text-summary rows act here; switch, seek and edit rows take input through their own
        // widgets and fall to default.
        container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The enum is read back from the adapter by position, so the switch works
				// whichever rows were added.
				SettingItems items = (SettingItems) parent.getAdapter().getItem(position);
				switch (items) {
				case SET_RESOULTION:
					showSetResolutionDialog();	
					break;
				case SET_CAMERAMAN_COUNTS:
					showSetCamCountsDialog();
					break;
				case SET_CAM_FILE_PATH_1:
				case SET_CAM_FILE_PATH_2:
				case SET_CAM_FILE_PATH_3:
					showChooseCamProduct(items);
					break;
				case SET_VIDEO_EXPERIENCE_MODE:
					showSetVideoExperienceModeDialog();
					break;
				case VERSION_INFO:
					showVersionInfoDialog();
					break;
				case SET_DIRECTOR_WIFI_FREQUENCY_BAND:
					showSetDirectorWifiFrequencyBandDialog();
					break;
				default:
					break;
				}
				
			}
        });        
	}
	
    /**
     * Lets the user pick a resolution from mResolutionItems; the chosen position is stored and the
     * list refreshed.
     */
    private void showSetResolutionDialog() {   
		int savedIndex = GRSettings.getResolution(getApplicationContext());
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Choice resoultion");
		// The stored index preselects the radio button, and tapping any entry saves at once, with
		// no OK button.
		adb.setSingleChoiceItems(mResolutionItems, savedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {	
				Context context = getApplicationContext();
				// In development mode camera files are picked from a folder per resolution (see
				// showCamFilePathDialog), so paths chosen under the old resolution are cleared
				// before the new one is saved.
				if (GRSettings.getDevelopmentMode(context)) {
					GRSettings.setCamFilePath(context, 0, null);
					GRSettings.setCamFilePath(context, 1, null);
					GRSettings.setCamFilePath(context, 2, null);	
				}									
				// The dialog position is stored directly as the resolution value.
				GRSettings.setResolution(getApplicationContext(), whichButton);
				// Refreshing rebuilds the resolution summary and the cleared file rows from
				// GRSettings.
				if (mArrayListAdapter != null) {
					mArrayListAdapter.notifyDataSetChanged();
				}				
				dialog.dismiss();
			}
		});
		// Cancel only closes; nothing has been saved because no entry was tapped.
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		adb.create().show();
    }
    
    /**
     * Stores the number of cameramen as the picked position (0 to 3); the refresh then
     * re-evaluates which of the three file rows are enabled.
     */
    private void showSetCamCountsDialog() {   
		int savedIndex = GRSettings.getCameramanCounts(getApplicationContext());		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Choice number of cameraman");		
		adb.setSingleChoiceItems(mCamCountItems, savedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				GRSettings.setCameramanCounts(getApplicationContext(), whichButton);
				if (mArrayListAdapter != null) {
					mArrayListAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		adb.create().show();
    }
    
    /**
     * Stores the VE mode position; the refresh enables or disables the sharpness row, which is
     * enabled for any nonzero mode.
     */
    private void showSetVideoExperienceModeDialog() {   
		int savedIndex = GRSettings.getVideoExperienceMode(getApplicationContext());		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Choice VE Mode");		
		adb.setSingleChoiceItems(mVEModeItems, savedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				GRSettings.setVideoExperienceMode(getApplicationContext(), whichButton);
				if (mArrayListAdapter != null) {
					mArrayListAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		adb.create().show();
    }
    
	/**
	 * Builds an HTML page from the lines of the raw version resource and shows it in a WebView
	 * inside a dialog.
	 */
	private void showVersionInfoDialog() {
		String androidVersion = Build.VERSION.RELEASE;
		int i = 0;
		String[] strVersion = new String[5];
		InputStream is;
		is = this.getResources().openRawResource(R.raw.version);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			// Reads line by line until readLine returns null; i ends as the number of lines read,
			// and an IOException keeps the lines read so far.
			strVersion[i] = br.readLine();
			while(strVersion[i] != null) {
				i++;
				strVersion[i] = br.readLine();
			}
		} catch (IOException e) {			
		}		
		try {
			br.close();
		} catch (IOException e) {
		}
		// count excludes the null that ended the loop.
		int count = i;
		String strLibVersion = "<html><body><h2><font color=blue>Library Version</font></h2>";
		for(i = 0; i < count; i++){
			// A line that contains the device's Android release string is drawn in red so the
			// matching entry stands out; the other lines use the default colour.
			if(strVersion[i].contains(androidVersion)) {
				strLibVersion += "<p><font size=2 color=red>" + strVersion[i] + "</font></p>";
			}
			else {
				strLibVersion += "<p><font size=2>" + strVersion[i] + "</font></p>";
			}
		}
		strLibVersion += "</body></html>";

		WebView webView = new WebView(this);
		// loadData takes the assembled markup directly, so no file or URL is involved.
		webView.loadData(strLibVersion, "text/html", "utf-8");
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setView(webView);
		dialog.setPositiveButton("OK", null);
		dialog.show();
	}
	
    /**
     * Maps the stored resolution to the dump folder name, for example HD for 1280x720; an
     * unrecognised value returns null, which makes showCamFilePathDialog stop with a toast.
     */
    private String getDirectoryOfResolution() {    	
    	String directory = null;
		int iCodecResolution = GRSettings.getResolution(this);
		switch (iCodecResolution) {
			case GRSettings.RESOULTION_640X480:
				directory = "VGA";
				break;
			case GRSettings.RESOULTION_1024X576:
				directory = "576P";
				break;			
			case GRSettings.RESOULTION_1280X720:
				directory = "HD";
				break;
		}		
		return directory;
    }
    
	/**
	 * Returns the names in folder that end in FTYPE, or null when the folder is null or doesn't
	 * exist; for example "a.264" is kept and "a.mp4" dropped.
	 */
	private String [] loadFileList(String folder) {
		String[] fileNames = null;

		if (folder != null) {
			File path = new File(folder);
			if (path != null && path.exists())
			{
				FilenameFilter filter = new FilenameFilter(){
					@Override
					public boolean accept(File dir, String filename) {	
						return filename.endsWith(FTYPE);
					}
				};
				
				// list gives bare names, not full paths, so callers prefix the folder themselves.
				fileNames = path.list(filter);
			}
		}
		return fileNames;
	}
	
	/**
	 * These fields carry the choice from the product dialog to the file dialog and into its click
	 * listener, because the dialogs run one after another on later clicks.
	 */
	private String [] mFileList = null;
	private String mLoadFolder = null;
	private SettingItems mSelectedItemForFile = SettingItems.UNKNOWN;
	private String mLoadFileProductFolder = null;
	/**
	 * Maps a file row to its cameraman slot: path 1 to 0, path 2 to 1, path 3 to 2, and anything
	 * else to -1, which callers treat as no file row.
	 */
	private int getIndexOfCameramanFile(SettingItems items) {
		int index = -1;
		switch (items) {
		case SET_CAM_FILE_PATH_1:
			index = 0;
			break;
		case SET_CAM_FILE_PATH_2:
			index = 1;
			break;
		case SET_CAM_FILE_PATH_3:
			index = 2;
			break;
		default:
			break;
		}
		return index;
	}

	/**
	 * First step of picking a camera file: remembers which row was tapped, asks for the product
	 * folder, then opens the file dialog.
	 */
	private void showChooseCamProduct(SettingItems items) {

		mSelectedItemForFile = items;
		// Reset so a folder from an earlier pick isn't reused; only tapping an entry sets it, even
		// though entry 0 is shown preselected.
		mLoadFileProductFolder = null;

		final String[] list = {"Galaxy Nexus", "Nexus 4", "Nexus 5"};
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Choice product of file");
		adb.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Each position maps to a folder code; any other position returns without closing,
				// so the dialog stays open.
				switch (whichButton) {
				case 0:
					mLoadFileProductFolder = "GN";
					break;
				case 1:
					mLoadFileProductFolder = "N4";
					break;
				case 2:
					mLoadFileProductFolder = "N5";
					break;
				default:
					return;
				}

				dialog.dismiss();
				// The row saved in mSelectedItemForFile is passed on, since this listener cannot
				// reach the original argument.
				showCamFilePathDialog(mSelectedItemForFile);        
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});	
		adb.create().show();        		
	}
	
    /**
     * Second step: lists the ".264" files in the folder for the chosen product and current
     * resolution, and stores the picked one as that slot's path.
     */
    private void showCamFilePathDialog(SettingItems items) {  
    	String resolutionDirectory = getDirectoryOfResolution();   
    	// Checked first, because without a known resolution there is no folder to list.
    	if (resolutionDirectory == null) {    		
    		Utils.getToastManager().showToast(this, "Not exist folder!", Toast.LENGTH_SHORT);
    		return;
    	}		
		// Each guard returns early with no dialog; the slot index comes from the row saved in the
		// first step.
		int index = getIndexOfCameramanFile(mSelectedItemForFile);
		if (index < 0) {			
			return;		
    	}
		if (mLoadFileProductFolder == null) {
			Utils.getToastManager().showToast(this, "Not choiced product folder!", Toast.LENGTH_SHORT);
			return;
		}
		mSelectedItemForFile = items;
		// For example, product N4 with resolution 1280x720 gives "<external
		// storage>/GR_Dump/N4/HD".
		mLoadFolder = Environment.getExternalStorageDirectory() + "/GR_Dump" + "/" + mLoadFileProductFolder + "/" + resolutionDirectory;		
		mFileList = loadFileList(mLoadFolder);
		// A null list means the folder is missing; an existing folder with no matching files still
		// opens the dialog, with no entries.
		if(mFileList != null) {			
			AlertDialog.Builder adb = new AlertDialog.Builder(this); 
			// The title names the folder being listed, such as "N4/HD".
			adb.setTitle("Choose file for " + mLoadFileProductFolder + "/" + resolutionDirectory);			
			adb.setItems(mFileList, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mFileList holds names only, so the folder is joined back on to form the full
					// path that GRSettings stores.
					String chosenFile = mLoadFolder + "/" + mFileList[which];
					int index = getIndexOfCameramanFile(mSelectedItemForFile);
					if (index > -1) {
						GRSettings.setCamFilePath(getApplicationContext(), index, chosenFile);
						// The refresh shows the new path as the row summary.
						mArrayListAdapter.notifyDataSetChanged();
					}
					dialog.dismiss();
				}
			});
			
			adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});				
			adb.create().show();						
		}
		else {
			Utils.getToastManager().showToast(this, mLoadFolder + " is not exist!", Toast.LENGTH_SHORT);
			// Resets the selection to UNKNOWN, which getIndexOfCameramanFile maps to -1.
			mSelectedItemForFile = SettingItems.UNKNOWN;	
		}
    }
	
    /**
     * Stores the band position from mWifiFrequencyBands (Auto, 5GHz, 2.4GHz) and refreshes its
     * summary.
     */
    private void showSetDirectorWifiFrequencyBandDialog() {   
		int savedIndex = GRSettings.getWifiFrequencyBand(getApplicationContext());		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Choice");		
		adb.setSingleChoiceItems(mWifiFrequencyBands, savedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {			
				GRSettings.setWifiFrequencyBand(getApplicationContext(), whichButton);
				if (mArrayListAdapter != null) {
					mArrayListAdapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();					
			}
		});
		adb.create().show();
    }
    
    //Picker Number
    
    private int mScreenSleepTimeMinute = 1;
    /**
     * Minute and second values held between the pickers' change listeners and the OK handler,
     * which packs them into one int.
     */
    private int mScreenSleepTimeSeconds = 0;

    /**
     * Asks for the screen sleep timeout when the sleep-mode switch is turned on; OK saves the time
     * and turns the mode on, and Cancel turns it off.
     */
    private void showSleepScreenTimeoutDialog(final ArrayAdapter<SettingItems> arrayAdapter) {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
    	
    	// Minutes are kept in the upper 16 bits, seconds in the lower 16 bits
    	int sleepTime = GRSettings.getScreenSleepTime(getApplicationContext());
    	// For example, a stored 131102 masks to 131072 in the upper half, giving 2 minutes, and to
    	// 30 seconds in the lower half.
    	mScreenSleepTimeMinute = (0xFFFF0000 & sleepTime) >> 16;
    	mScreenSleepTimeSeconds = 0x0000FFFF & sleepTime;    	
    	
    	// Both pickers range from 0 to 60 and don't wrap, so scrolling stops at the ends.
    	final NumberPicker minNumberPicker = new NumberPicker(getApplicationContext());
    	minNumberPicker.setTag("MIN");
    	minNumberPicker.setMaxValue(60);
    	minNumberPicker.setMinValue(0);    	
    	minNumberPicker.setWrapSelectorWheel(false);
    	// The picker starts at the stored value; the listener keeps the field in step with later
    	// changes.
    	minNumberPicker.setValue(mScreenSleepTimeMinute);
    	minNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mScreenSleepTimeMinute = newVal;
			}
    	});
    	
    	
    	final NumberPicker secNumberPicker = new NumberPicker(getApplicationContext());
    	secNumberPicker.setTag("SEC");
    	secNumberPicker.setMaxValue(60);
    	secNumberPicker.setMinValue(0);    	
    	secNumberPicker.setWrapSelectorWheel(false);
    	secNumberPicker.setValue(mScreenSleepTimeSeconds);
    	
    	secNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mScreenSleepTimeSeconds = newVal;
				
			}
    	});

    	// The two pickers sit side by side, minutes on the left and seconds on the right.
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));    	
    	layout.addView(minNumberPicker);
    	layout.addView(secNumberPicker);
    	layout.setGravity(Gravity.CENTER);
    	
		adb.setTitle("Screen sleep time");
		// Not cancelable, so back or an outside tap can't close it; one of the two buttons always
		// runs and sets the mode that the switch row reads.
		adb.setCancelable(false);
		adb.setView(layout);
		adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Clearing focus makes a picker commit a value typed into its text field, which
				// fires its listener before the fields are read.
				minNumberPicker.clearFocus();
				secNumberPicker.clearFocus();
				// Reverse of the unpacking above: 2 minutes and 30 seconds become (2 << 16) + 30 =
				// 131102.
				int timeout = ((mScreenSleepTimeMinute) << 16) + mScreenSleepTimeSeconds;										
				GRSettings.setScreenSleepTime(getApplicationContext(), timeout);										
				GRSettings.setScreenSleepMode(getApplicationContext(), true);										
				// The adapter passed in is the one that drew the switch, so its rows are rebuilt
				// from the saved mode.
				arrayAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// Cancel stores the mode as off, and the refresh turns the switch, which the user
				// had just set on, back off.
				GRSettings.setScreenSleepMode(getApplicationContext(), false);										
				arrayAdapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});		

		if (adb != null) {
			adb.create().show();
		}
    }

    // Class ListAdapter
    private class ListAdapter extends ArrayAdapter<SettingItems> {

    	/**
    	 * Row kinds chosen by getType, each selecting a layout in getView; TYPE_UNKNOWN is for
    	 * items that none of getType's cases list.
    	 */
    	private final int TYPE_UNKNOWN = 0;
    	private final int TYPE_NORMAL = 1;
    	private final int TYPE_SWITCH = 2;
    	private final int TYPE_SEEK = 3;
    	private final int TYPE_EDIT = 4;
    	private final LayoutInflater mInflater;
    	private final Context mContext;

    	/**
    	 * Resource id 0 is passed because getView inflates its own layouts and never uses the
    	 * ArrayAdapter default.
    	 */
    	public ListAdapter(Context context, ArrayList<SettingItems> objects) {
    		super(context, 0, objects);
    		mContext = context;
    		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	/**
    	 * Picks the row kind for an item; enum values not listed keep TYPE_UNKNOWN.
    	 */
    	private int getType(SettingItems item) {
    		int type = TYPE_UNKNOWN;
    		switch (item) {
    		case SET_RESOULTION:
    		case SET_CAMERAMAN_COUNTS:
    		case SET_CAM_FILE_PATH_1:
    		case SET_CAM_FILE_PATH_2:
    		case SET_CAM_FILE_PATH_3:
    		case SET_VIDEO_EXPERIENCE_MODE:
    		case VERSION_INFO:
    		case SET_DIRECTOR_WIFI_FREQUENCY_BAND:
    			type = TYPE_NORMAL;
    			break;    		
    		case START_DEV_VERSION:
    		case SET_LOG_TO_FILE:
    		case LOAD_LIB_FROM_SDCARD:
    		case SET_CAPTURE_SNAPSHOT:
    		case SET_SUPPORT_LOW_FRAME_RATE:    		
    		case USE_NATIVE_CAMERAMAN_TYPE:	
    		case SET_DIRECTOR_WIFI_CHANNEL_DETECTION:
    		case SET_DISPLAY_FRAME_RATE:
    		case SET_SUPPORT_AUTO_FOCUS:
    		case SET_SUPPORT_SCREEN_SLEEP:
    		case SET_DISPLAY_CAMERAMAN_INDICATOR:
    			type = TYPE_SWITCH;
    			break;
    		case SET_VE_SHARPNESS_LEVEL:
    		case SET_LOW_BATTERY_LEVEL:
    			type = TYPE_SEEK;
    			break;
    		case SET_RECORDING_TIME:
    			type = TYPE_EDIT;
    			break;
    		}
    		return type;
    	}

    	/**
    	 * Display title for each row; items not listed get an empty string.
    	 */
    	private String getTitle(SettingItems item) {
    		String title = "";
    		switch (item) {
    		case SET_RESOULTION:
    			title = "Resolution";
    			break;
    		case SET_CAMERAMAN_COUNTS:
    			title = "Number of cameraman";
    			break;
    		case SET_CAM_FILE_PATH_1:
    			title = "Cam #1 file";
    			break;
    		case SET_CAM_FILE_PATH_2:
    			title = "Cam #2 file";
    			break;
    		case SET_CAM_FILE_PATH_3:
    			title = "Cam #3 file";
    			break;
    		case SET_VIDEO_EXPERIENCE_MODE:
    			title = "Video Experience Mode";
    			break;
    		case VERSION_INFO:
    			title = "Version";
    			break;
    			
    		case SET_DIRECTOR_WIFI_FREQUENCY_BAND:
    			title = "Director Frequency Band";
    			break;
    		case START_DEV_VERSION:
    			title = "Start development version";
    			break;
    		case SET_LOG_TO_FILE:
    			title = "Log to file";
    			break;
    		case LOAD_LIB_FROM_SDCARD:
    			title = "Load library from sdcard";
    			break;
    		case SET_CAPTURE_SNAPSHOT:
    			title = "Use capture snapshot";
    			break;
    		case SET_SUPPORT_LOW_FRAME_RATE:
    			title = "Support low frame-rate";
    			break;
    		case USE_NATIVE_CAMERAMAN_TYPE:
    			title = "Use native Cameraman";
    			break;
    			
    		case SET_DIRECTOR_WIFI_CHANNEL_DETECTION:
    			title = "Support Wifi-ap detection";
    			break;
    		case SET_DISPLAY_FRAME_RATE:
    			title = "Display Frame-rate";
    			break;
    		case SET_SUPPORT_AUTO_FOCUS:
    			title = "Support touch auto focus";
    			break;
    		case SET_SUPPORT_SCREEN_SLEEP:
    			title = "Support screen sleep mode";
    			break;    			 
    		case SET_DISPLAY_CAMERAMAN_INDICATOR:
    			title = "Display cameraman indicator";
    			break;
    		case SET_VE_SHARPNESS_LEVEL:
    			title = "Sharpness level (0 ~ 100)";
    			break;
    		case SET_LOW_BATTERY_LEVEL:
    			title = "Low battery level (0 ~ 100)";
    			break;
    		case SET_RECORDING_TIME:
    			title = "Recording Time(in minute)";
    			break;
    		}
    		return title;
    	}

    	/**
    	 * Reads the current value for a switch row from GRSettings; non-switch items give false.
    	 */
    	private boolean getSavedBooleanValue(SettingItems item) {
    		boolean value = false;
    		switch (item) {
    		case START_DEV_VERSION:
    			value = GRSettings.getDevelopmentMode(mContext);
    			break;
    		case SET_LOG_TO_FILE:
    			value = GRSettings.isLogToFile(mContext);
    			break;
    		case LOAD_LIB_FROM_SDCARD:
    			value = GRSettings.isLoadLibFromSDCard(mContext);    			
    			break;
    		case SET_CAPTURE_SNAPSHOT:
    			value = GRSettings.getCaptureSnapshotEnabled(mContext);
    			break;
    		case SET_SUPPORT_LOW_FRAME_RATE:
    			value = GRSettings.isLowFrameRate(mContext);
    			break;
    		case USE_NATIVE_CAMERAMAN_TYPE:
    			value = GRSettings.isUseNativeCameraman(mContext);
    			break;
    		case SET_DIRECTOR_WIFI_CHANNEL_DETECTION:
    			value = GRSettings.isWifiApDetection(mContext);
    			break;
    		case SET_DISPLAY_FRAME_RATE:
    			value = GRSettings.isDisplayFrameRate(mContext);
    			break;    			
    		case SET_SUPPORT_AUTO_FOCUS:
    			value = GRSettings.isTouchAutoFocus(mContext);
    			break;
    		case SET_SUPPORT_SCREEN_SLEEP:
    			value = GRSettings.isScreenSleepMode(mContext);
    			break;
    		case SET_DISPLAY_CAMERAMAN_INDICATOR:
    			value = GRSettings.isDisplayCameramanIndicator(mContext);
    			break;
    		}
    		return value;
    	}

    	/**
    	 * Summary text for a text row; items not listed return null, which hides the summary view.
    	 */
    	private String getSavedStringValue(SettingItems item) {
    		String value = null;
    		int result;
    		switch (item) {
    		case SET_RESOULTION:
    			result = GRSettings.getResolution(mContext);
    			// An index inside the array shows its label, so 1 gives "576P (1024x576)"; an
    			// out-of-range value such as 5 is shown as the number "5".
    			value = (result < 0 || result >= mResolutionItems.length) ? Integer.toString(result) : mResolutionItems[result];
    			break;
    		case SET_CAMERAMAN_COUNTS:
    			value = Integer.toString(GRSettings.getCameramanCounts(mContext));
    			break;
    		case SET_CAM_FILE_PATH_1:
    			value = GRSettings.getCamFilePath(mContext, 0);    			
    			break;
    		case SET_CAM_FILE_PATH_2:
    			value = GRSettings.getCamFilePath(mContext, 1);
    			break;
    		case SET_CAM_FILE_PATH_3:
    			value = GRSettings.getCamFilePath(mContext, 2);
    			break;
    		case SET_VIDEO_EXPERIENCE_MODE:
    			result = GRSettings.getVideoExperienceMode(mContext);
    			// VE mode is clamped rather than shown as a number: -1 shows "VE Off" and 7 shows
    			// "VE On (Display)".
    			if (result < 0) {
    				result = 0;
    			}
    			else if (result >= mVEModeItems.length) {
    				result = mVEModeItems.length - 1;
    			}
    			value = mVEModeItems[result];
    			break;	
    		case SET_DIRECTOR_WIFI_FREQUENCY_BAND:
    			result = GRSettings.getWifiFrequencyBand(mContext);
    			value = (result < 0 || result >= mWifiFrequencyBands.length) ? Integer.toString(result) : mWifiFrequencyBands[result];
    			break;
    		}
    		return value;
    	}

    	/**
    	 * Value for the seek and edit rows; other items give 0.
    	 */
    	private int getSavedIntValue(SettingItems item)
    	{
    		int value = 0;
    		switch (item) {
    		case SET_VE_SHARPNESS_LEVEL:
    			value = GRSettings.getVESharpnessLevel(mContext);
    			break;
    		case SET_LOW_BATTERY_LEVEL:
    			value = GRSettings.getLowBatteryLevel(mContext);
    			break;
    		case SET_RECORDING_TIME :
    			value = GRSettings.getRecordingTime(mContext) ;    		
    		}
    		return value;
    	}
    	
    	/**
    	 * Holds the widgets of one row; only those for the row's kind are filled, and the rest
    	 * stay null.
    	 */
    	private class ViewHolder {
    		TextView title;
        	TextView summary;
        	Switch switchView;
        	SeekBar seekbar;
        	TextView seekVal;
        	EditText edit;
        }
    	
    	
    	/**
    	 * The recording-time field bound most recently, used by afterTextChanged to move the
    	 * cursor.
    	 */
    	EditText mRecordingTimeEditText = null ;
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		SettingItems items = getItem(position);
    		
    		int type = getType(items);
    		View view = null;
    		final ViewHolder holder = new ViewHolder();
    		// The first switch inflates the layout for the row kind and finds its widgets; the
    		// second switch fills them from saved values.
    		switch (type) {
    		case TYPE_NORMAL:
    			view = mInflater.inflate(R.layout.dev_settings_header_item, parent, false);
    			holder.title = (TextView)view.findViewById(R.id.title);
    			holder.summary = (TextView)view.findViewById(R.id.summary);      			
    			break;
    		case TYPE_SWITCH:
    			view = mInflater.inflate(R.layout.dev_settings_header_switch_item, parent, false);
    			holder.title = (TextView)view.findViewById(R.id.title);
    			holder.switchView = (Switch)view.findViewById(R.id.switchWidget); 
                // The row itself is made non-clickable with no click listener, so input for this
                // kind goes through the switch.
                view.setLongClickable(false);
                view.setClickable(false);
                view.setOnClickListener(null);
    			break;
    		case TYPE_SEEK:
    			view = mInflater.inflate(R.layout.dev_settings_header_progressbar_item, parent, false);
    			holder.title = (TextView)view.findViewById(R.id.title);  
    			holder.seekbar = (SeekBar)view.findViewById(R.id.seekbar);
    			holder.seekVal = (TextView)view.findViewById(R.id.seekVal);
    			break;
    		case TYPE_EDIT:
    			view = mInflater.inflate(R.layout.dev_settings_header_edit_item, parent, false);
    			holder.title = (TextView)view.findViewById(R.id.title);
    			holder.edit = (EditText)view.findViewById(R.id.edit);
    			holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER);
      			break;
    		}
    		view.setTag(holder);
    		String title = getTitle(items);
    		switch (type) {
    		case TYPE_NORMAL:
    			holder.title.setText(title);
    			String summary = getSavedStringValue(items);
    			// An empty or null summary hides that line, so the title is shown alone.
    			if (TextUtils.isEmpty(summary) == false) {
    				holder.summary.setVisibility(View.VISIBLE);
    				holder.summary.setText(summary);
    			}
    			else {
    				holder.summary.setVisibility(View.GONE);
    			}
    			break;
    		case TYPE_SWITCH:
    			holder.title.setText(title);
    			boolean savedValue = getSavedBooleanValue(items);
    			// setChecked runs before any listener is attached, so showing the saved value does
    			// not write it back.
    			holder.switchView.setChecked(savedValue);    			
    			// Each switch item gets its own listener, which saves the new state and refreshes
    			// the list.
    			if (items == SettingItems.START_DEV_VERSION) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							GRSettings.setDevelopmentMode(mContext, isChecked);
							// Refreshing rebuilds every row, so the rows that depend on
							// development mode (cameraman count and file rows) are re-enabled or
							// disabled.
							notifyDataSetChanged();		
						}			
					});    				
    			}
    			else if (items == SettingItems.SET_LOG_TO_FILE) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							GRSettings.setLogToFile(mContext, isChecked);
							notifyDataSetChanged();		
						}			
					});  
    			}
    			else if (items == SettingItems.LOAD_LIB_FROM_SDCARD) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							GRSettings.setLoadLibFromSDCard(mContext, isChecked);
							notifyDataSetChanged();		
						}			
					});    				
    			}
    			else if (items == SettingItems.SET_CAPTURE_SNAPSHOT) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    					
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GRSettings.setCaptureSnapshotEnable(mContext, isChecked);
							notifyDataSetChanged();							
						}
					});    				
    			}
    			else if (items == SettingItems.SET_SUPPORT_LOW_FRAME_RATE) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GRSettings.setLowFrameRate(mContext, isChecked);
							notifyDataSetChanged();							
						}
					});    				
    			}
    			else if (items == SettingItems.SET_DIRECTOR_WIFI_CHANNEL_DETECTION) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GRSettings.setWifiApDetection(mContext, isChecked);
							notifyDataSetChanged();							
						}    					
    				});
    			}
    			else if (items == SettingItems.USE_NATIVE_CAMERAMAN_TYPE) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override						
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GRSettings.setUseNativeCameraman(mContext, isChecked);								
							notifyDataSetChanged();
						}
					});    				
    			}
    			else if (items == SettingItems.SET_DISPLAY_FRAME_RATE) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							GRSettings.setDisplayFrameRate(mContext, isChecked);
							notifyDataSetChanged();							
						}
					});
    			}
    			else if (items == SettingItems.SET_SUPPORT_AUTO_FOCUS) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    					
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {							
							GRSettings.setTouchAutoFocus(mContext, isChecked);
							notifyDataSetChanged();
						}
					});
    			}
    			else if (items == SettingItems.SET_SUPPORT_SCREEN_SLEEP) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    					
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {							
							// Enabling asks for the timeout first; the dialog stores the mode
							if (isChecked) {
								// The switch stays on while the dialog is open; the dialog's
								// buttons save the mode and refresh the list.
								showSleepScreenTimeoutDialog(ListAdapter.this);
							}
							else {
								GRSettings.setScreenSleepMode(mContext, isChecked);
								notifyDataSetChanged();
							}
						}
					});    				
    			}
    			else if (items == SettingItems.SET_DISPLAY_CAMERAMAN_INDICATOR) {
    				holder.switchView.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    					
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {							
							GRSettings.setDisplayCameramanIndicator(mContext, isChecked);
							notifyDataSetChanged();
						}
					});    				
    			}    			
    			break;
    		case TYPE_SEEK:
    			holder.title.setText(title);
    			int level = getSavedIntValue(items);
    			// Both seek rows behave alike: the label follows the bar while dragging, and the
    			// value is saved only when the touch ends.
    			if (items == SettingItems.SET_VE_SHARPNESS_LEVEL) {
    				if (holder.seekbar != null) {        	    			
    					holder.seekbar.setProgress(level);        	    		
    					holder.seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

    						@Override
    						public void onStopTrackingTouch(SeekBar seekBar) {
    							int progress = seekBar.getProgress();
    							// Clamps to 0 to 100, matching the range in the title.
    							if (progress >= 100) {
    								progress = 100;
    							}
    							else if (progress < 0) {
    								progress = 0;
    							}
    							GRSettings.setVESharpnessLevel(mContext, progress);    							
    						}

    						@Override
    						public void onStartTrackingTouch(SeekBar seekBar) {

    						}

    						@Override
    						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    							// Updates only the label; nothing is saved until
    							// onStopTrackingTouch.
    							if (holder.seekVal != null) {
    								holder.seekVal.setText(Integer.toString(progress));
    							}
    						}
    					});        
    				}        	    			    		
    			}
    			else if (items == SettingItems.SET_LOW_BATTERY_LEVEL) {					

    				if (holder.seekbar != null) {
    					holder.seekbar.setProgress(level);        	    		
    					holder.seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

    						@Override
    						public void onStopTrackingTouch(SeekBar seekBar) {
    							int progress = seekBar.getProgress();
    							if (progress >= 100) {
    								progress = 100;
    							}
    							else if (progress < 0) {
    								progress = 0;
    							}
    							GRSettings.setLowBatteryLevel(mContext, progress);    							
    						}

    						@Override
    						public void onStartTrackingTouch(SeekBar seekBar) {

    						}

    						@Override
    						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    							if (holder.seekVal != null) {
    								holder.seekVal.setText(Integer.toString(progress));
    							}
    						}
    					});
    				}
    			}
    			
    			// Shows the saved level before any drag, because the listener is attached after
    			// setProgress and so does not set the label for the initial value.
    			if (holder.seekVal != null) { 
    				holder.seekVal.setText(Integer.toString(level));
    			}
    			break;
    			
    		case TYPE_EDIT :    			    			
    			holder.title.setText(title);
    			if (items == SettingItems.SET_RECORDING_TIME) {
        			// Retrieve saved value
    				int recordingTime = getSavedIntValue(items);;
        			if(holder.edit != null) {    				
	        			
	        			// set it to edittext
	        			holder.edit.setText(Integer.toString(recordingTime));
	        			holder.edit.setInputType(InputType.TYPE_CLASS_NUMBER) ;
	        			holder.edit.setMaxLines(1) ;
	        			holder.edit.setSelectAllOnFocus(true); 	        			
	        			InputFilter[] filterArray = new InputFilter[1];
	        			// Three digits at most, so the largest time that can be typed is 999.
	        			filterArray[0] = new InputFilter.LengthFilter(3);        			
	        			holder.edit.setFilters(filterArray);
	        			// Each change is saved at once; there is no separate confirm step.
	        			holder.edit.addTextChangedListener(new TextWatcher() {
	        			
	        				@Override
	        				public void onTextChanged(CharSequence s,int start,int before,int count) {
	        					
	        					String editString = new String("" + s) ;
	        					// Leading and trailing spaces are removed before the emptiness
	        					// check, so a field of spaces counts as empty.
	        					editString = editString.trim() ;
	        					
	        					int editTime; 
	        						
	    						// Empty or zero input falls back to the default time
	    						if(null != editString && !editString.isEmpty()) {
	    							
	    							// For example, "12" stores 12, "0" stores
	    							// DEFAULT_RECORDING_TIME (5), and clearing the field also
	    							// stores 5.
	    							editTime = Integer.parseInt(editString);
	    							if (editTime == 0) {
	    								editTime = DEFAULT_RECORDING_TIME;			
	    							}
	    						} else {
	    							editTime = DEFAULT_RECORDING_TIME; 
	    						}
	    						
	    						// Saved on every change, including the values in between while
	    						// typing, such as 1 and then 12.
	    						GRSettings.setRecordingTime(mContext, editTime);	    						
	    					}
	    					@Override
	    					public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
	    					@Override
	    					public void afterTextChanged(Editable s) {    						
	    						
	    						// Moves the cursor to the end of the last bound field's text after
	    						// each change.
	    						if(mRecordingTimeEditText != null) {
	    							Editable edit_text = mRecordingTimeEditText.getText();
	    												
	    							if(edit_text != null && edit_text.length() > 0)
	    								mRecordingTimeEditText.setSelection(edit_text.length());    							
	    						}
	    						
	    					}	        				
	    				});
	        			
	        			// Remembered for afterTextChanged; with a single recording-time row, this
	        			// is that row's field.
	        			mRecordingTimeEditText = holder.edit;        			
        			}
    			}
    			break;
    		}        	    		
    		// After filling, some rows are enabled only when the setting they depend on is set.
    		switch (items) {
    		case SET_CAMERAMAN_COUNTS:
    			// The cameraman count can be changed only in development mode.
    			if (GRSettings.getDevelopmentMode(mContext)) {
    				setEnableView(view, true);
    			}
    			else {
    				setEnableView(view, false);
    			}
    			break;
    		case SET_CAM_FILE_PATH_1:
    			// For example, with 2 cameramen and development mode on, file rows 1 and 2 are
    			// enabled and row 3 is disabled.
    			if (GRSettings.getCameramanCounts(mContext) > 0 && GRSettings.getDevelopmentMode(mContext)) {
    				setEnableView(view, true);
    			}
    			else {
    				setEnableView(view, false);
    			}
    			break;
    		case SET_CAM_FILE_PATH_2:
    			if (GRSettings.getCameramanCounts(mContext) > 1 && GRSettings.getDevelopmentMode(mContext)) {
    				setEnableView(view, true);
    			}
    			else {
    				setEnableView(view, false);
    			}
    			break;
    		case SET_CAM_FILE_PATH_3:
    			if (GRSettings.getCameramanCounts(mContext) > 2 && GRSettings.getDevelopmentMode(mContext)) {
    				setEnableView(view, true);
    			}
    			else {
    				setEnableView(view, false);
    			}
    			break;    		
    		case SET_VE_SHARPNESS_LEVEL:
    			// Sharpness is usable only when a VE mode other than 0 (VE Off) is stored.
    			if (GRSettings.getVideoExperienceMode(mContext) != 0) {
    				setEnableView(view, true);
    			}
    			else {
    				setEnableView(view, false);
    			}
    			break;
    		}
    		return view;
    	}        
    	
    	/**
    	 * Enables or disables every view returned by getAllChildren, then sets the row's clickable
    	 * state opposite to enable.
    	 */
    	private void setEnableView(View view, boolean enable) {    		
    		ArrayList<View> viewArrayList = getAllChildren(view);    		
    		for (View v : viewArrayList) {
    			v.setEnabled(enable);	
    		}  		
    		// A disabled row is made clickable, so it takes the tap itself and the list's
    		// item-click handler isn't reached; an enabled row is non-clickable, so taps go to the
    		// list.
    		view.setLongClickable(!enable);
            view.setClickable(enable ? false : true);        
    	}	

        /**
         * Collects a view and its descendants recursively; a view that is not a group gives a list
         * holding just itself.
         */
        private ArrayList<View> getAllChildren(View v) {
            if (!(v instanceof ViewGroup)) {
                ArrayList<View> viewArrayList = new ArrayList<>();
                viewArrayList.add(v);         
                return viewArrayList;
            }

            ArrayList<View> result = new ArrayList<>();

            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {

                View child = viewGroup.getChildAt(i);

                ArrayList<View> viewArrayList = new ArrayList<>();
                // Each pass adds the group and then the child's whole subtree, so the group itself
                // appears once per child.
                viewArrayList.add(v);
                viewArrayList.addAll(getAllChildren(child));

                result.addAll(viewArrayList);
            }
            return result;
        }  
    }        

    /**
     * Identifiers for the rows; the adapter maps each one to a row kind, a title and a saved
     * value, and onCreate and the click handler switch on them.
     */
    private enum SettingItems {  	
    	/**
    	 * Marks that no file row is selected; getIndexOfCameramanFile maps it to -1.
    	 */
    	UNKNOWN,
    	START_DEV_VERSION,
    	SET_RESOULTION,
   		SET_CAMERAMAN_COUNTS,
    	SET_CAM_FILE_PATH_1,
    	SET_CAM_FILE_PATH_2,
    	SET_CAM_FILE_PATH_3,    	
    	SET_VE_SHARPNESS_LEVEL,
    	SET_VIDEO_EXPERIENCE_MODE,
    	SET_LOG_TO_FILE,
    	LOAD_LIB_FROM_SDCARD,
    	SET_CAPTURE_SNAPSHOT,
    	VERSION_INFO,   
    	SET_DIRECTOR_WIFI_FREQUENCY_BAND,
    	SET_DIRECTOR_WIFI_CHANNEL_DETECTION,
    	SET_SUPPORT_LOW_FRAME_RATE,
    	SET_DISPLAY_FRAME_RATE,
    	SET_SUPPORT_AUTO_FOCUS,
    	SET_SUPPORT_SCREEN_SLEEP,
    	SET_DISPLAY_CAMERAMAN_INDICATOR,    	
    	USE_NATIVE_CAMERAMAN_TYPE,
    	SET_RECORDING_TIME,
    	SET_LOW_BATTERY_LEVEL
    }

    
}

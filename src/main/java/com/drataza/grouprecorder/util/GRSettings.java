/*
 * Keeps the app's tunable settings in one private SharedPreferences file and layers them over
 * defaults read from the dev_settings XML resource. Most typed getters start from a constant
 * fallback, replace it with the XML default when getDefaultSettingValue can produce one, and then
 * let a value already stored in preferences win, so stored beats XML and XML beats the constant.
 * The matching has method only reports whether the XML declares a usable default for a key, and
 * each setter writes one key and commits at once. The XML is parsed by the nested SettingXMLParser
 * on the first default lookup, and the result is kept in a static field and reused by every later
 * lookup.
 */
package com.drataza.grouprecorder.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.drataza.grouprecorder.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * All members are static and no instance state exists; every method that takes a Context reopens
 * the same preferences file by name instead of holding on to it.
 */
public class GRSettings {

	/**
	 * Shared by every getter and setter; a different name would open a different file, so values
	 * saved under this one would no longer be seen.
	 */
	private static final String PREFS_NAME = "com.drataza.grouprecorder.pref";
	
	/**
	 * These three public keys have no entry in the XML default handling, so their getters fall
	 * back only to constants or null.
	 */
	public static final String PREFS_DEVICE_NAME_KEY         = "device_name";
	public static final String PREFS_INTRODUCTION_SCREEN_AGAIN = "introduction_screen_again";
	public static final String PREFS_ONSCREEN_HELP_AGAIN = "on_screen_help_again";
	
	// Hidden preference key need to sync with the key define in xml files
	private static final String HIDDEN_PREFS_DEV_KEY         = "hidden_dev";
	private static final String HIDDEN_PREFS_RESOLUTION_KEY  = "hidden_resolution";
	private static final String HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY = "hidden_cam_counts";
	private static final String HIDDEN_PREFS_CAM1_PRODUCT_KEY = "hidden_cam1_product";
	/**
	 * The three path keys are picked by a zero-based index in getCamFilePath and setCamFilePath:
	 * index 0 maps to cam1, 1 to cam2 and 2 to cam3.
	 */
	private static final String HIDDEN_PREFS_CAM1_FILE_PATH_KEY = "hidden_cam1_path";
	private static final String HIDDEN_PREFS_CAM2_PRODUCT_KEY = "hidden_cam2_product";
	private static final String HIDDEN_PREFS_CAM2_FILE_PATH_KEY = "hidden_cam2_path";
	private static final String HIDDEN_PREFS_CAM3_PRODUCT_KEY = "hidden_cam3_product";
	private static final String HIDDEN_PREFS_CAM3_FILE_PATH_KEY = "hidden_cam3_path";
	private static final String HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY = "hidden_ve_sharpness_level";
	private static final String HIDDEN_PREFS_VE_MODE_KEY = "hidden_ve_mode";
	private static final String HIDDEN_PREFS_LOG_TO_FILE_KEY = "hidden_log_to_file";
	private static final String HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY = "hidden_load_library_from_sdcard";
	private static final String HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY = "hidden_capture_snapshot";
	private static final String HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY = "hidden_frequency_band";
	private static final String HIDDEN_PREFS_LOW_FRAME_RATE_KEY = "hidden_low_frame_rate";
	private static final String HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY = "hidden_display_frame_rate";
	private static final String HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY = "hidden_touch_auto_focus";
	private static final String HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY = "hidden_screen_sleep_mode";
	private static final String HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY = "hidden_cameraman_indicator";
	private static final String HIDDEN_PREFS_SCREEN_SLEEP_TIME = "hidden_screen_sleep_time";
	private static final String HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY = "hidden_wifi_ap_cannel_detection";
	private static final String HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY = "hidden_use_native_cameraman";
	private static final String HIDDEN_PREFS_RECORDING_TIME_KEY = "hidden_recording_time";
	private static final String HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY = "hidden_low_battery_level";
	private static final String HIDDEN_PREFS_USER_AGREEMENT_KEY = "hidden_user_agreement";


	/**
	 * Codes stored as plain ints; getDefaultSettingValue maps the XML words hd, 576p and vga onto
	 * them, while setResolution stores whatever int it is given without comparing it to these.
	 */
	public static final int RESOULTION_640X480  = 0;
	public static final int RESOULTION_1024X576 = 1;
	public static final int RESOULTION_1280X720 = 2;
	
	/**
	 * Codes produced from the XML words auto, 5ghz and 2.4ghz; as with resolution, the setter
	 * stores any int and readers get it back unchanged.
	 */
	public static final int FREQUENCY_BAND_AUTO = 0;
	public static final int FREQUENCY_BAND_5GHZ = 1;
	public static final int FREQUENCY_BAND_2_4GHZ = 2;
	
	private static final String TAG = "";
	
	/**
	 * Reads every Item element of the dev_settings resource into a key-to-default-string map
	 * during construction; after that, lookups only read the map and never touch the resource
	 * again.
	 */
	private static class SettingXMLParser { 	    
	    /**
	     * A null namespace makes getAttributeValue match plain, unprefixed attribute names such as
	     * key and defaultValue.
	     */
	    private static final String NAME_SPACE          = null;
	    /**
	     * Stays null if parsing fails before the map is created, and then getDefaultValue answers
	     * null for every key; the LinkedHashMap keeps keys in the order they first appear in the
	     * document.
	     */
	    private LinkedHashMap<String, String> mSettings = null;
	    /**
	     * Counts closing Item tags, so items without a key and repeated keys are all counted, and
	     * the total can be larger than the map's size.
	     */
	    private int mSettingCounts                      = 0;
	    
	    public SettingXMLParser(Context context) { 
	        parseXML(context, R.xml.dev_settings);
	    }
	    
	    /**
	     * Gives null both for a key the XML lacks and for an Item whose defaultValue attribute is
	     * absent, so callers cannot tell those two cases apart.
	     */
	    public String getDefaultValue(String key) {
	    	return (mSettings != null) ? mSettings.get(key) : null;
	    }
	    
	    public int getItemCounts() {
	    	return mSettingCounts;
	    }
        
	    /**
	     * Walks pull-parser events until END_DOCUMENT, saving key and defaultValue from each Item
	     * start tag and bumping the count at each Item end tag. Any exception is logged and
	     * swallowed, leaving whatever entries were already stored in place, and the parser is
	     * closed in every case.
	     */
	    private void parseXML(Context context, int xmlResId) {
	    	XmlResourceParser xmlParser = null;
	    	try {
	    	    Resources res = context.getResources();
	            xmlParser = res.getXml(xmlResId);
	                        
	            // Moves off the initial START_DOCUMENT event so the loop starts with the first
	            // real event; if the resource holds nothing more, END_DOCUMENT comes back here and
	            // the loop body never runs.
	            xmlParser.next();
	            int eventType = xmlParser.getEventType();

	            // Created only after the first next() succeeds, so a failure while opening or
	            // starting the resource leaves mSettings null rather than an empty map.
	            mSettings = new LinkedHashMap<String, String>();
	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {               	
	                case XmlPullParser.START_TAG:
	                	// Names compare without case, so item or ITEM match too; other elements
	                	// are passed over but the parser still visits their children, so nested
	                	// Items are found.
	                	if (xmlParser.getName().equalsIgnoreCase("Item")) {
	                	    String key     = xmlParser.getAttributeValue(NAME_SPACE, "key");
	                	    String value   = xmlParser.getAttributeValue(NAME_SPACE, "defaultValue");
	                	    
	                	    // An Item with no key attribute is kept out of the map; when a key
	                	    // repeats, the later defaultValue replaces the earlier one while the
	                	    // entry keeps its first position.
	                	    if (key != null) {
	                		    mSettings.put(key, value);
	                	    }
	                	}
	                    break;
	                    
	                case XmlPullParser.END_TAG:	                    
	                	if (xmlParser.getName().equalsIgnoreCase("Item")) {
	                	    mSettingCounts++;
	                	}
	                	break;
	                	
	                default:
	                	break;
	                }
	                
	                // next() returns the new event type, which drives the loop condition; a
	                // malformed document throws from here into the catch blocks below and ends the
	                // walk early.
	                eventType = xmlParser.next();
	            }
	    	} catch (FileNotFoundException e) {
	    		// FileNotFoundException is a subclass of IOException, so it must be caught first;
	    		// XmlPullParserException and runtime errors such as a null context fall through to
	    		// the general Exception block.
	    		Log.e(TAG, "FileNotFoundException");
	    	} catch (IOException e) {
	    		Log.e(TAG, "IOException");
	    	} catch (Exception e) {
	    		Log.e(TAG, "Exception");
	    	} finally {
	    		// The null check covers failures that happen before getXml returns, such as a null
	    		// context or a missing resource.
	    		if (xmlParser != null) {
	    			xmlParser.close();
	    		}
	    	}
	    }
	}
	
	/**
	 * Built by getDefaultSettingValue on the first default lookup and never replaced, so the
	 * resources read are those of the context passed to that first call, and a parse that failed
	 * then is not retried later.
	 */
	private static SettingXMLParser mSettingXMLParser = null;
	
	/**
	 * True only when the XML holds a default for the dev key that converts to a non-null value; a
	 * value stored by setDevelopmentMode does not change the answer.
	 */
	public static boolean hasDevelopmentMode(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_DEV_KEY);
		
		return (value != null) ? true : false;		
	}
	
	/**
	 * A null context returns false without reading the XML; otherwise, for example, XML
	 * defaultValue TRUE with nothing stored gives true, and after setDevelopmentMode(false) the
	 * stored false wins.
	 */
	public static boolean getDevelopmentMode(Context context) {
	    boolean ret = false;
	    
	    if (context != null) {
	    	// getDefaultSettingValue builds a Boolean for this key, which is what the cast
	    	// expects; a null result keeps the false fallback.
	    	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_DEV_KEY);
	    	if (value != null) {
	    		ret = value.booleanValue();
	    	}
	    	
	        // Android hands back the same preferences object for the same name within a process,
	        // so reopening it on each call still sees what the setters wrote.
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        if (settings != null) {
	            // The value worked out so far is passed as the default argument, so a key never
	            // stored passes it through unchanged.
	            ret = settings.getBoolean(HIDDEN_PREFS_DEV_KEY, ret);
	        }
	    }	
		
		return ret;
	}
	
	/**
	 * commit() writes to disk before returning and its boolean result is not used; a null context
	 * makes the call do nothing.
	 */
	public static void setDevelopmentMode(Context context, boolean enable) {
	    if (context != null) {
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();	        
	        editor.putBoolean(HIDDEN_PREFS_DEV_KEY, enable);
	        editor.commit();		    
	    } 
	}
	
	public static boolean hasResolution(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_RESOLUTION_KEY);
		
		return (value != null) ? true : false;		
	}
	
	// Should use RESOULTION_XXX
	public static int getResolution(Context context) {
	    // The XML default is looked up before the context check, so a null context still yields
	    // the XML value when the parser already holds one, and 1280x720 otherwise.
	    int ret = RESOULTION_1280X720;
	    
	    // An XML word other than hd, 576p or vga converts to null and keeps the 1280x720 fallback;
	    // for example defaultValue VGA yields RESOULTION_640X480, which is 0.
	    Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_RESOLUTION_KEY);
	    if (value != null) {
	    	ret = value.intValue();
	    }
	    
	    if (context != null) {    	
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        if (settings != null) {
	            // A stored int is returned as it is, even when it is not one of the RESOULTION_
	            // codes.
	            ret = settings.getInt(HIDDEN_PREFS_RESOLUTION_KEY, ret);
	        }
	    }
		
		return ret;
	}
	
	// Should use RESOULTION_XXX
	public static void setResolution(Context context, int value) {
	    // Writes the int as given; with a null context nothing is stored.
	    if (context != null) {
	        SharedPreferences settings   = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();	        
	        editor.putInt(HIDDEN_PREFS_RESOLUTION_KEY, value);
	        editor.commit();		    
	    } 
	}
	
	public static boolean hasVESharpnessLevel(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * Order of precedence is stored value, then XML, then the constant 50.
     */
    public static int getVESharpnessLevel(Context context) {
        // The 50 applies only when the XML gives no defaultValue for this key and nothing is
        // stored; a non-numeric XML value makes Integer.valueOf throw NumberFormatException out of
        // this call.
        int ret = 50;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getInt(HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setVESharpnessLevel(Context context, int level) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY, level);
            editor.commit();            
        } 
    }
	
	public static boolean hasCameramanCounts(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * With a null context this returns 0 at once, reading neither the XML nor preferences.
     */
    public static int getCameramanCounts(Context context) {
        int ret = 0;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                // For example XML defaultValue 3 and nothing stored gives 3; after
                // setCameramanCounts(2) the stored 2 is returned instead.
                ret = settings.getInt(HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setCameramanCounts(Context context, int count) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY, count);
            editor.commit();            
        } 
    }
	
	/**
	 * Reads one of three stored paths by zero-based index without any XML default. A valid index
	 * with no stored path yields the text Unknown, while an index outside 0 to 2 or a null context
	 * yields null, so callers see two different empty results.
	 */
	public static String getCamFilePath(Context context, int index) {
	    String ret = null;
	    
	    if (context != null) {    	
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        if (settings != null) {
	        	if (index == 0) {
	        		ret = settings.getString(HIDDEN_PREFS_CAM1_FILE_PATH_KEY, "Unknown");
	        	} else if (index == 1) {
	        		ret = settings.getString(HIDDEN_PREFS_CAM2_FILE_PATH_KEY, "Unknown");
	        	} else if (index == 2) {
	        		ret = settings.getString(HIDDEN_PREFS_CAM3_FILE_PATH_KEY, "Unknown");	        		
	        	}
	        }
	    }	
		
		return ret;
	}
	
	/**
	 * An index outside 0 to 2 returns before commit, so the editor is dropped and nothing is
	 * written.
	 */
	public static void setCamFilePath(Context context, int index, String path) {
	    if (context != null) {
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit(); 
	        
        	if (index == 0) {
        		// Passing a null path to putString removes the key, after which getCamFilePath
        		// reports Unknown again for that index.
        		editor.putString(HIDDEN_PREFS_CAM1_FILE_PATH_KEY, path);	        		
        	} else if (index == 1) {
        		editor.putString(HIDDEN_PREFS_CAM2_FILE_PATH_KEY, path);
        	} else if (index == 2) {
        		editor.putString(HIDDEN_PREFS_CAM3_FILE_PATH_KEY, path);
        	} else {
        		return;
        	}	        
	        
	        editor.commit();		    
	    }
	}
	
	/**
	 * Returns null when no name was ever stored or the context is null, so callers must handle
	 * null.
	 */
	public static String getDeviceName(Context context) {
	    String deviceName = null;
	    
	    if (context != null) {    	
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        if (settings != null) {
	        	deviceName = settings.getString(PREFS_DEVICE_NAME_KEY, null);
	        }
	    }	
		
		return deviceName;
	}
	
	/**
	 * Passing null removes the stored name, so getDeviceName goes back to returning null.
	 */
	public static void setDeviceName(Context context, String name) {
	    if (context != null) {
	        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();	        
	        editor.putString(PREFS_DEVICE_NAME_KEY, name);
	        editor.commit();		    
	    }
	}
	
	/**
	 * Reports only whether the XML holds a numeric default for the mode key; it says nothing about
	 * stored values.
	 */
	public static boolean hasVideoExperienceMode(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_VE_MODE_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * Falls back to 0 when neither the XML nor preferences supply a mode, or when the context is
     * null.
     */
    public static int getVideoExperienceMode(Context context) {
        int ret = 0;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_VE_MODE_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getInt(HIDDEN_PREFS_VE_MODE_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setVideoExperienceMode(Context context, int mode) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_VE_MODE_KEY, mode);
            editor.commit();            
        } 
    }
	
	public static boolean hasLogToFile(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_LOG_TO_FILE_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * Same layering as the other flags: false, then the XML default, then the stored value.
     */
    public static boolean isLogToFile(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_LOG_TO_FILE_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getBoolean(HIDDEN_PREFS_LOG_TO_FILE_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setLogToFile(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_LOG_TO_FILE_KEY, enable);
            editor.commit();            
        } 
    }
    
	public static boolean hasLoadLibFromSDCard(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * Looks up the XML default before checking the context, so a null context still returns the
     * XML value when the parser already holds one, unlike most of the other getters.
     */
    public static boolean isLoadLibFromSDCard(Context context) {
        boolean ret = false;
        
    	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY);
    	if (value != null) {
    		ret = value.booleanValue();
    	}         
        
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getBoolean(HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setLoadLibFromSDCard(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY, enable);
            editor.commit();            
        } 
    }
	
	public static boolean hasCaptureSnapshotEnable(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY);
		
		return (value != null) ? true : false;		
	}
	
    /**
     * Falls back to false; an XML defaultValue of true, in any case, turns it on until a stored
     * value replaces it.
     */
    public static boolean getCaptureSnapshotEnabled(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
                ret = settings.getBoolean(HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setCaptureSnapshotEnable(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasWifiFrequencyBand(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY);		
		return (value != null) ? true : false;		
	}
	
    /**
     * Falls back to FREQUENCY_BAND_AUTO; for example XML defaultValue 2.4GHz maps to
     * FREQUENCY_BAND_2_4GHZ, which is 2, while an unknown word such as 6ghz converts to null and
     * leaves AUTO.
     */
    public static int getWifiFrequencyBand(Context context) {
        int ret = FREQUENCY_BAND_AUTO;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getInt(HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setWifiFrequencyBand(Context context, int band) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY, band);
            editor.commit();            
        } 
    }
    
    public static boolean hasLowFrameRate(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_LOW_FRAME_RATE_KEY);
		return (value != null) ? true : false;		
	}
	
    /**
     * Here the fallback is true, so with no XML entry and nothing stored the flag is on, and a
     * null context also returns true.
     */
    public static boolean isLowFrameRate(Context context) {
        boolean ret = true;
        
        if (context != null) {
        	// An XML defaultValue other than true, such as yes or 1, converts to false and turns
        	// the flag off, because the conversion treats every other word as false.
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_LOW_FRAME_RATE_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_LOW_FRAME_RATE_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setLowFrameRate(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_LOW_FRAME_RATE_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasDisplayFrameRate(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY);
		return (value != null) ? true : false;		
	}
	
    /**
     * Falls back to false; a stored value set by setDisplayFrameRate overrides any XML default.
     */
    public static boolean isDisplayFrameRate(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setDisplayFrameRate(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasTouchAutoFocus(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Also falls back to true, so a null context or a missing XML entry leaves touch auto focus
     * reported as on.
     */
    public static boolean isTouchAutoFocus(Context context) {
        boolean ret = true;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setTouchAutoFocus(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasScreenSleepMode(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to false; the XML default and then the stored value may change it.
     */
    public static boolean isScreenSleepMode(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setScreenSleepMode(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasDisplayCameramanIndicator(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to false and follows the same XML-then-stored order.
     */
    public static boolean isDisplayCameramanIndicator(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setDisplayCameramanIndicator(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasScreenSleepTime(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_SCREEN_SLEEP_TIME);
		return (value != null) ? true : false;		
	}
    
    /**
     * The constant 65536 is returned only when neither the XML nor preferences give a value, or
     * when the context is null.
     */
    public static int getScreenSleepTime(Context context) {
        int ret = 65536;
        
        if (context != null) {
        	// A non-numeric XML value here throws NumberFormatException from Integer.valueOf,
        	// which this method does not catch.
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_SCREEN_SLEEP_TIME);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getInt(HIDDEN_PREFS_SCREEN_SLEEP_TIME, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setScreenSleepTime(Context context, int sleep_time) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_SCREEN_SLEEP_TIME, sleep_time);
            editor.commit();            
        } 
    }
    
    public static boolean hasWifiApDetection(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to false; a true stored by setWifiApDetection takes priority over the XML.
     */
    public static boolean isWifiApDetection(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setWifiApDetection(Context context, boolean enable) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY, enable);
            editor.commit();            
        } 
    }
    
    public static boolean hasUseNativeCameraman(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to false and follows the usual XML-then-stored order.
     */
    public static boolean isUseNativeCameraman(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setUseNativeCameraman(Context context, boolean use) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY, use);
            editor.commit();            
        } 
    }
    
    public static boolean hasRecordingTime(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_RECORDING_TIME_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to 5 when neither source supplies a value; for example XML defaultValue 10 with
     * nothing stored gives 10.
     */
    public static int getRecordingTime(Context context) {
        int ret = 5;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_RECORDING_TIME_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getInt(HIDDEN_PREFS_RECORDING_TIME_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setRecordingTime(Context context, int time) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_RECORDING_TIME_KEY, time);
            editor.commit();            
        } 
    }
    
    /**
     * A plain stored flag with no XML default: false until setIntruductionScreenAgain stores true,
     * and always false for a null context.
     */
    public static boolean getIntruductionScreenAgain(Context context) {
        boolean ret = false;
        
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(PREFS_INTRODUCTION_SCREEN_AGAIN, false);
            }   
        }   
        
        return ret;
	}
	
    public static void setIntruductionScreenAgain(Context context, boolean again) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(PREFS_INTRODUCTION_SCREEN_AGAIN, again);
            editor.commit();            
        } 
    }
    
    /**
     * Like the introduction flag, read only from preferences, with false when nothing is stored.
     */
    public static boolean getOnScreenHelpAgain(Context context) {
        boolean ret = false;
        
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(PREFS_ONSCREEN_HELP_AGAIN, false);
            }   
        }   
        
        return ret;
	}
	
    public static void setOnScreenHelpAgain(Context context, boolean again) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(PREFS_ONSCREEN_HELP_AGAIN, again);
            editor.commit();            
        } 
    }
    
    public static boolean hasLowBatteryLevel(Context context) {
		Object value = getDefaultSettingValue(context, HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY);
		return (value != null) ? true : false;		
	}
    
    /**
     * Falls back to 15; for example XML defaultValue 20 gives 20 until setLowBatteryLevel stores
     * another level.
     */
    public static int getLowBatteryLevel(Context context) {
        int ret = 15;
        
        if (context != null) {
        	Integer value = (Integer)getDefaultSettingValue(context, HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY);
        	if (value != null) {
        		ret = value.intValue();
        	}
        	
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getInt(HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setLowBatteryLevel(Context context, int level) {    	
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putInt(HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY, level);
            editor.commit();            
        } 
    }
    
    /**
     * Falls back to false, then the XML default, then the stored answer; once
     * setUserAgreement(true) is stored, the XML no longer matters.
     */
    public static boolean isUserAgreemented(Context context) {
        boolean ret = false;
        
        if (context != null) {
        	Boolean value = (Boolean)getDefaultSettingValue(context, HIDDEN_PREFS_USER_AGREEMENT_KEY);
        	if (value != null) {
        		ret = value.booleanValue();
        	}

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null) {
            	ret = settings.getBoolean(HIDDEN_PREFS_USER_AGREEMENT_KEY, ret);
            }   
        }   
        
        return ret;
	}
	
    public static void setUserAgreement(Context context, boolean agree) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();          
            editor.putBoolean(HIDDEN_PREFS_USER_AGREEMENT_KEY, agree);
            editor.commit();            
        } 
    }
    
    
    /**
     * Turns the raw XML string for a key into the typed object the matching getter casts to. It
     * returns null when the key is null, when the XML lacks it or its defaultValue, when the key
     * has no branch below, or when a word table has no match; each has method treats null as no
     * default.
     */
    private static Object getDefaultSettingValue(Context context, String key) {
    	Object ret = null;
    	
        if (key != null) {
            // The first caller's context is used to build the parser; if that context is null,
            // parsing fails, the map stays null and this and every later lookup return null.
            if (mSettingXMLParser == null) {
        	    mSettingXMLParser = new SettingXMLParser(context);
            }
        
            String defaultValue = mSettingXMLParser.getDefaultValue(key);
            if (defaultValue != null) {      
        	    // Keys compare without case, and each branch picks the type its getter expects:
        	    // Boolean for flags, Integer for counts, levels and times, and a code from a word
        	    // table for resolution and band.
        	    if (key.equalsIgnoreCase(HIDDEN_PREFS_DEV_KEY)) {
                    ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_RESOLUTION_KEY)) {
                	// Words compare without case; hd gives 2, 576p gives 1 and vga gives 0, and
                	// any other word leaves ret null.
                	if (defaultValue.equalsIgnoreCase("hd")) {
                	    ret = RESOULTION_1280X720;
                    } else if (defaultValue.equalsIgnoreCase("576p")) {
                	    ret = RESOULTION_1024X576;
                    } else if (defaultValue.equalsIgnoreCase("vga")) {                    	
                        ret = RESOULTION_640X480;
                    } 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_CAMERAMAN_COUNTS_KEY)) {                	
                    ret = convertStringToInteger(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_VE_SHARPNESS_LEVEL_KEY)) {                	
                    ret = convertStringToInteger(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_VE_MODE_KEY)) {                	
                    ret = convertStringToInteger(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_LOG_TO_FILE_KEY)) {                	
                    ret = convertStringToBoolean(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_LOAD_LIB_FROM_SDCARD_KEY)) {                	
                    ret = convertStringToBoolean(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_CAPTURE_SNAPSHOT_KEY)) {                	
                    ret = convertStringToBoolean(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_WIFI_FREQUENCY_BAND_KEY)) {
                	// auto gives 0, 5ghz gives 1 and 2.4ghz gives 2, compared without case;
                	// anything else leaves ret null.
                	if (defaultValue.equalsIgnoreCase("auto")) {
                		ret = FREQUENCY_BAND_AUTO;
                	} else if (defaultValue.equalsIgnoreCase("5ghz")) {
                		ret = FREQUENCY_BAND_5GHZ;
                	} else if (defaultValue.equalsIgnoreCase("2.4ghz")) {
                		ret = FREQUENCY_BAND_2_4GHZ;
                	}
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_LOW_FRAME_RATE_KEY)) {
                	ret = convertStringToBoolean(defaultValue); 
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_DISPLAY_FRAME_RATE_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_SUPPORT_TOUCH_AUTO_FOCUS_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_SUPPORT_SCREEN_SLEEP_MODE_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_DISPLAY_CAMERAMAN_INDICATOR_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_SCREEN_SLEEP_TIME)) {
                	ret = convertStringToInteger(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_WIFI_AP_CANNEL_DETECTION_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_USE_NATIVE_CAMERAMAN_KEY)) {
                	ret = convertStringToBoolean(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_RECORDING_TIME_KEY)) {
                	ret = convertStringToInteger(defaultValue);
                } else if (key.equalsIgnoreCase(HIDDEN_PREFS_LOW_BATTERY_LEVEL_KEY)) {
                	// Every integer branch can throw NumberFormatException from
                	// convertStringToInteger, and nothing in this method catches it.
                	ret = convertStringToInteger(defaultValue);
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Only true, in any case, gives true; words such as yes or 1 give false, and null stays null
     * so the caller keeps its own fallback.
     */
    private static Boolean convertStringToBoolean(String value) {
    	return (value == null) ? null : ((value.equalsIgnoreCase("true")) ? true : false); 
    }
    
    /**
     * Integer.valueOf takes an optional sign followed by decimal digits, so 15 gives 15 and -3
     * gives -3; text such as 15% or a number beyond the int range throws NumberFormatException,
     * which no method in this class catches.
     */
    private static Integer convertStringToInteger(String value) {
    	return (value == null) ? null : Integer.valueOf(value);
    }
    
}

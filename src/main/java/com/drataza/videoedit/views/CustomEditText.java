/*
 * Keeps the text to at most one line break, placed right after the first ten characters: a
 * TextWatcher strips every other break on each change and inserts that one when the text reaches
 * ten characters. Both the watcher and an Enter-key listener put back editTextValue when the line
 * count exceeds getMaxLines. The remaining methods set a locale-based length limit and show or
 * hide the soft keyboard through the InputMethodManager fetched in the constructor.
 */
package com.drataza.videoedit.views;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.drataza.videoedit.utils.Utils;

import java.util.Locale;

public class CustomEditText extends EditText {

    /**
     * Text to restore when an edit overflows the line limit: either the text as it was before each
     * change, or the text with the inserted break.
     */
    CharSequence editTextValue;
    TextWatcher watcher;
    InputMethodManager imm;
    private Activity mParentActivity = null;
    /**
     * Whether afterTextChanged may insert the break; it is cleared once the break goes in.
     */
    private boolean mIsReadyToAppendNewLine = true;
    
    private static final String TAG = CustomEditText.class.getName();

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        watcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                if (s != null) {
                    Utils.log(TAG, "beforeTextChanged: " +s.toString());
                    editTextValue = s.toString();
                    // A single character typed at index 10, right after the first ten, re-arms the
                    // break so it is put in front of that character.
                    if(start == 10 && after == 1){
                        mIsReadyToAppendNewLine = true;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                Utils.log(TAG, "onTextChanged: " +s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Drop every line break except the one after the first 10 characters
                    for(int i = s.length(); i > 0; i--){
                        if(i != 11 && s.subSequence(i-1, i).toString().equals("\n"))
                            s.replace(i-1, i, "");

                    }
                    try{
                            // Re-armed only below ten characters: deleting from twelve down to
                            // nine characters lets the break come back when the tenth is typed.
                            if(!mIsReadyToAppendNewLine){
                                if(s.length() < 10){
                                    mIsReadyToAppendNewLine = true;
                                }else{
                                    mIsReadyToAppendNewLine = false;
                                }
                            }
                            
                            if((s.length() >= 10) && mIsReadyToAppendNewLine){
                                
                                // Cleared before setText, which runs this watcher again, so that
                                // the nested pass adds no second break.
                                mIsReadyToAppendNewLine = false;
                                // Example: abcdefghij becomes abcdefghij plus a newline, with the
                                // cursor at 11; a pasted abcdefghijkl becomes abcdefghij, newline,
                                // kl, with the cursor at the end.
                                if(s.length() == 10){
                                    editTextValue = s.toString() + "\n";
                                    setText(editTextValue);
                                    setSelection(11);
                                } else {
                                    String text = s.toString();
                                    editTextValue = text.subSequence(0, 10) + "\n" + text.substring(10, s.length());
                                    setText(editTextValue);
                                    
                                    setSelection(editTextValue.length());
                                } 
                            }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    Utils.log(TAG, "afterTextChanged: s.length = " +s.length()+", length = "+length());
                    if (getLineCount() > getMaxLines()) {
                        Utils.log(TAG, "getLineCount() > getMaxLines() : " + getLineCount() + " > " + getMaxLines());
                        setText(editTextValue);
                    }

                }
            }
        };
        this.addTextChangedListener(watcher);
        // mOnKeyListener is already set at this point, because field initializers run before the
        // rest of the constructor body.
        setOnKeyListener(mOnKeyListener);
    }

    /**
     * Replaces all input filters with one length limit: 20 characters when the locale's display
     * name contains English, 16 otherwise.
     */
    protected void setMaxLengthBasedOnLocale() {
        Locale locale = getResources().getConfiguration().locale;

        int maxLength = 20;

        // If locale is not English, restrict to 16
        if (!locale.getDisplayName().contains("English")) {
            maxLength = 16;
        }

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(maxLength);
        this.setFilters(filters);
    }

    OnKeyListener mOnKeyListener = new OnKeyListener() {
        
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean keyReturn = false;
            
            // Only the key-down of Enter is checked; returning true consumes it, while false lets
            // the newline in for the watcher to strip or keep.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){           
                if (((EditText)v).getLineCount() > getMaxLines()) {
                    ((EditText)v).setText(editTextValue);
                    keyReturn = true;
                }
            }
            
            return keyReturn;
        }
    };

    public void setParentActivity(Activity activity) {
        mParentActivity = activity;
    }
    
    public void showKeypad() {
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void dismissKeyboard() {
        this.clearFocus();
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }
    
    public void clean () {
            mParentActivity = null;
    }

}

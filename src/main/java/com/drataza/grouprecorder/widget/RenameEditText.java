/*
 * An EditText that keeps a typed name within a byte budget and strips characters from a fixed
 * list. Two input filters check each edit in turn: the first counts UTF-8 bytes and the second
 * removes listed characters. An optional OnRenameListener is told whenever input is rejected or
 * cut. setText(String) trims a String to the budget before showing it and moves the cursor to its
 * end.
 */
package com.drataza.grouprecorder.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.nio.charset.Charset;

public class RenameEditText extends EditText {
    private final String TAG="RenameEditText";
    private OnRenameListener mOnRenameListener = null;
    /**
     * Byte budget for the name; init subtracts the byte length of "LVGR-" (5), leaving 27.
     */
    private int mMaxByte = 32;
    /**
     * ignoreChar compares only charAt(0) of each entry, so every entry must be a single character.
     */
    private final String[] mInvalidChar = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n",};



    public RenameEditText(Context context) {
        super(context);
        init();
    }

    public RenameEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public RenameEditText(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    /**
     * The byte filter comes first in the array, so it measures the source before any listed
     * characters are removed.
     */
    private InputFilter[] getEditTextFilter() {
        InputFilter byteFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned spanned, int dstart, int dend) {
                // Builds the text as it would read after the edit.
                String editingText = new String();
                editingText += spanned.subSequence(0, dstart);
                editingText += source.subSequence(start, end);
                editingText += spanned.subSequence(dend, spanned.length());
                int replaceCount = end - start;

                // The char budget is the byte budget minus the extra bytes of multi-byte chars;
                // with 27 bytes and "abcé" (5 bytes, 4 chars) it is 26.
                int maxLengthAvailable = calculateMaxLength( editingText );
                // Chars still free for this insertion; with current "abc" and nothing replaced it
                // is 26 - 3 = 23, so inserting "é" passes.
                int replaceLimit = maxLengthAvailable - (spanned.length() - (dend - dstart));

                if( replaceLimit < replaceCount ) {
                    if( mOnRenameListener != null )
                    	mOnRenameListener.onMaxBytes();
                    // Rejects the whole insertion rather than a prefix of it; returning null below
                    // keeps the source unchanged.
                    return "";
                }
                return null;
            }

        };

        InputFilter ignoreChar = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned spanned, int dstart, int dend) {
            	CharSequence invalidFilterdSource = source;
                boolean isFirstSpaceChar = false;
            	
                if (getText() != null) {
                    String currentString = getText().toString();
                    if (currentString != null) {
                        if (currentString.equals("")) {
                            isFirstSpaceChar = true;
                        } 
                    }
                }

                String filteredString = "";
                for (int idx = 0; idx < source.length(); idx++) {
                    boolean invalid = false;
                    char c = source.charAt(idx);
                    for (int i = 0; i < mInvalidChar.length; i++) {
                        if( mInvalidChar[i].charAt(0) == c ) {
                            invalid = true;
                        }
                    }
                    // A lone whitespace char typed into an empty field is dropped; multi-char
                    // input keeps its whitespace.
                    if (!invalid && isFirstSpaceChar && (source.length() == 1) && (Character.isWhitespace(c))) {
                        invalid = true;
                    }
                    if ( !invalid ) {
                        filteredString = filteredString.concat(String.valueOf(c));
                    }
                }

                // Equal lengths mean nothing was removed, so the original source with its spans is
                // kept.
                if( source.length() == filteredString.length() ) {
                    invalidFilterdSource = source;
                } else {
                    if( mOnRenameListener != null )
                    mOnRenameListener.onInvalidChar();
                    invalidFilterdSource = filteredString;
                }

                return invalidFilterdSource;
            }

        };

        InputFilter[] filter = {byteFilter, ignoreChar};
        return filter;
    }

    private void init() {
        // Runs once per constructor.
        mMaxByte = mMaxByte - getByteLength("LVGR-");
        // Replaces the view's whole filter array.
        super.setFilters(getEditTextFilter());
    }

    /**
     * Overloads setText for String; null or untrimmable input leaves the text as it was, and the
     * trimmed text still passes the input filters.
     */
    public void setText(String name) {
        String trimmedName = null;

        if( name == null )
            return;
        
        trimmedName = trimStringByByte(name);

        if( trimmedName == null )
            return;
        
        super.setText(trimmedName);
        // Puts the cursor at the end of the set name, as the input filter stored it.
        if(trimmedName.length() > 0)
        super.setSelection(length());
    }

    /****************************
     * Listener
     ***************************/
    public void setOnRenameListener(OnRenameListener listener) {
        mOnRenameListener = listener;
    }

    public interface OnRenameListener {
        public void onInvalidChar();

        public void onMaxBytes();
    }

    /****************************
     * Byte Utils
     ***************************/
    private int calculateMaxLength ( String str ) {
        int byteLength = 0;

        if ( str == null )  {
            return byteLength;
        }

        byteLength = getByteLength( str );
        int extraByteCount = byteLength - str.length();

        return ( mMaxByte - extraByteCount );
    }

    private int getByteLength(String str) {
        if( str == null || str.isEmpty() )
            return 0;

        return str.getBytes(Charset.forName("UTF-8")).length;
    }

    /**
     * Returns the longest prefix within mMaxByte bytes of the default charset, or null when
     * mMaxByte is not positive; 30 ASCII chars with 27 bytes first exceed at i = 28 and give
     * substring(0, 27).
     */
    private String trimStringByByte(String string) {
        String trimmedString = null;

        if( string == null || mMaxByte <= 0 ) {
            return trimmedString;
        }

        trimmedString = string;
        int stringLength = string.length();
        for(int i = 0; i <= stringLength; i++ ) {
            String currentString = string.substring(0, i);
            if( currentString != null && currentString.getBytes().length > mMaxByte ) {
                if( i == 0 )
                    return null;
                trimmedString = string.substring(0, i-1);
                break;
            }
        }

        return trimmedString;
    }
}

/*
 * Shows a centered horizontal strip of video thumbnails, with one ImageView per slot inside
 * mThumbnailLayout. init fills the strip with placeholder frames, as many as
 * Utils.getMaxThumbnailCount reports. replaceThumbnail later swaps one slot for a frame cropped to
 * a 3:4 width-to-height region according to the video's orientation. Every change to the strip is
 * posted with runOnUiThread, so the constructor's context must be an Activity. The strip owns its
 * views' bitmaps: replacing a slot recycles the old bitmap, and cleanUp recycles all that remain.
 */
package com.drataza.videoedit.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drataza.grouprecorder.R;
import com.drataza.videoedit.utils.Utils;

public class VideoThumbnailLayout extends RelativeLayout {

    LinearLayout mThumbnailLayout;
    /**
     * Must be an Activity, because both addThumbnails and replaceThumbnail cast it in order to
     * post their work to the UI thread.
     */
    private Context mContext;
    /**
     * Number of slots, read once in init; replaceThumbnail adds one view and removes one, so the
     * strip keeps this count.
     */
    private int mThumbnailCount;
    
    private static final String TAG = "VideoThumbnailLayout";
    public VideoThumbnailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init(){
        RelativeLayout.LayoutParams layoutParams;
        mThumbnailLayout = new LinearLayout(getContext());
        // The strip has a fixed width taken from resources and is centered horizontally; each
        // thumbnail inside it gets its width and height from Utils.
        layoutParams = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.thumnail_layout_width),LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mThumbnailLayout.setLayoutParams(layoutParams);
        mThumbnailLayout.setPadding(0, 0, 0, 0);
        mThumbnailLayout.setOrientation(LinearLayout.HORIZONTAL);
        mThumbnailLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(mThumbnailLayout);
        mThumbnailCount = Utils.getMaxThumbnailCount(getContext());
        System.out.println("------- thumbnail count: "+mThumbnailCount);
        addThumbnails(createEmptySet(getContext()));
    }

    /**
     * Clears the strip and then adds one view per bitmap, so calling it again replaces the
     * thumbnails rather than appending to them.
     */
    private  void addThumbnails(final Bitmap[] bitmaps){
        ((Activity)mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mThumbnailLayout.removeAllViews();
                for(Bitmap bmps: bitmaps){
                    ImageView imgView = new ImageView(getContext());
                    imgView.setImageDrawable(new BitmapDrawable(getResources(), bmps));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Utils.getThumbnailWidth(getContext()), Utils.getThumbnailHeight(getContext()));
                    imgView.setLayoutParams(param);
                    mThumbnailLayout.addView(imgView);
                }
                invalidate();
            }
        });
    }

    private Bitmap[] createEmptySet(Context context){
        // With a count of zero the array is empty and the strip is left with no views.
        Bitmap[] emptyBitmaps = new Bitmap[mThumbnailCount];
        for(int i = 0;i<mThumbnailCount;i++) {
            emptyBitmaps[i]= Bitmap.createBitmap(Utils.getBitmap(context,R.drawable.frame_empty));
            Utils.log("Bitmap", "Bitmap Created: "+ emptyBitmaps[i]);
        }
        return emptyBitmaps;
    }

    public void replaceThumbnail(final Bitmap thumbnail, final int index
                                ,final int videoDisplayAngle) {
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap croppedImg = thumbnail;
                Bitmap rotatedBitmap = null;
                Bitmap scaledBmp = null;
                int origHeight = croppedImg.getHeight();
                int origWidth = croppedImg.getWidth();
                int newWidth;
                // Any angle other than landscape or portrait keeps the frame uncropped, so
                // croppedImg stays the thumbnail itself.
                switch (videoDisplayAngle) {
                    // Example: a 1920 by 1080 frame gives a crop width of (int)(1080 * 0.75) = 810
                    // starting at x = 960 - 405 = 555, so columns 555 to 1364 are kept.
                    case Utils.VIDEO_LANDSCAPE:
                        // Crop a centered region three quarters as wide as the frame is high
                        croppedImg = Bitmap.createBitmap(croppedImg
                                        , origWidth / 2 - (int) (origHeight / 2 * 0.75F), 0, (int) (origHeight * 0.75F), origHeight);
                        Utils.log("Bitmap", "Bitmap Created: " + croppedImg);
                        break;
                    case Utils.VIDEO_PORTRAIT:
                        // Example: a 1920 by 1080 frame is turned 90 degrees into 1080 by 1920;
                        // newWidth is 1080, and the crop starts at y = 960 - 720 = 240 and is 1440
                        // high, a 3:4 region.
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90);

                        // Scales to the frame's own size, so this copy has the same dimensions as
                        // the thumbnail; both it and the rotated copy are recycled once the crop
                        // is made.
                        scaledBmp = Bitmap.createScaledBitmap(croppedImg, origWidth, origHeight, true);
                        rotatedBitmap = Bitmap.createBitmap(scaledBmp, 0, 0,
                                scaledBmp.getWidth(), scaledBmp.getHeight(), matrix, true);
                        Utils.log("Bitmap", "Scaled Bitmap Created: " + scaledBmp);
                        Utils.log("Bitmap", "Rotated Bitmap Created: " + rotatedBitmap);
                        newWidth = rotatedBitmap.getWidth();
                        // Crop a vertically centered 3:4 region of the rotated frame
                        croppedImg = Bitmap.createBitmap(rotatedBitmap
                                , 0, rotatedBitmap.getHeight() / 2 - newWidth * 2 / 3, newWidth, newWidth * 4 / 3);
                        Utils.log("Bitmap", "Bitmap Created: " + croppedImg);
                        scaledBmp.recycle();
                        rotatedBitmap.recycle();
                        Utils.log("Bitmap", "Scaled Bitmap Recycled: " + scaledBmp);
                        Utils.log("Bitmap", "Rotated Bitmap Recycled: " + rotatedBitmap);
                        break;
                    default:
                        break;
                }

                ImageView imgView = getThumbnailView(croppedImg, videoDisplayAngle);
                // The new view takes the slot at index and pushes the old view to index + 1, where
                // its bitmap is recycled before the view is removed; index must name an existing
                // slot.
                mThumbnailLayout.addView(imgView,index);
                ((BitmapDrawable)((ImageView)mThumbnailLayout.getChildAt(index + 1)).getDrawable())
                .getBitmap().recycle();
                Utils.log("Bitmap", "Bitmap Recycled: "
                        + ((BitmapDrawable)((ImageView)mThumbnailLayout.getChildAt(index + 1)).getDrawable())
                        .getBitmap());

                mThumbnailLayout.removeViewAt(index+1);
                // The thumbnail is recycled once cropped or rotated into a new bitmap; when the
                // new view shows the thumbnail itself, it is kept.
                if (croppedImg != thumbnail) {
                    thumbnail.recycle();

                    Utils.log("Bitmap", "Bitmap Recycled: " + String.valueOf(thumbnail));
                }
            }
        });
    }

    /**
     * Also resets the whole strip's top and bottom padding for the given orientation, so the most
     * recently replaced thumbnail decides the padding for every slot.
     */
    private ImageView getThumbnailView(Bitmap croppedImg
                                        , int videoDisplayAngle){
        ImageView imgView = new ImageView(getContext());
        imgView.setImageDrawable(new BitmapDrawable(getResources(), croppedImg));
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(Utils.getThumbnailWidth(getContext())
                                             ,Utils.getThumbnailHeight(getContext()));
        imgView.setLayoutParams(param);
        mThumbnailLayout.setPadding(0, getPaddingTop(videoDisplayAngle), 0, getPaddingBottom(videoDisplayAngle));
        return imgView;
    }
    
    private int getPaddingTop(int videoDisplayAngle) {
        int paddingTop;
        
        // Landscape uses its own dimension; portrait and every other angle use the portrait one.
        switch (videoDisplayAngle){
        
            case Utils.VIDEO_LANDSCAPE:
                paddingTop = (int) getResources().getDimension(R.dimen.thumbnail_layout_padding_top_landscape);
                break;
            default:
                paddingTop = (int) getResources().getDimension(R.dimen.thumbnail_layout_padding_top_portrait);
                break;
            
        }
        return paddingTop;
    }
    
    private int getPaddingBottom(int videoDisplayAngle) {
        int paddingBottom;
        // The system navigation bar height, looked up by name in the android package, is
        // subtracted from the bottom padding for both orientations.
        int navigationBarHeight = getResources().getDimensionPixelSize(
                getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        switch (videoDisplayAngle){
        
            case Utils.VIDEO_LANDSCAPE:
                paddingBottom = (int) getResources().getDimension(R.dimen.thumbnail_layout_padding_bottom_landscape) - navigationBarHeight;
                break;
            default:
                paddingBottom = (int) getResources().getDimension(R.dimen.thumbnail_layout_padding_bottom_portrait) - navigationBarHeight;
                break;

        }
        return paddingBottom;
    }
    
    /**
     * Recycles the bitmap of every child but leaves the views in place; the casts rely on each
     * child being an ImageView with a BitmapDrawable, as both adding methods create.
     */
    public void cleanUp() {        
        
        if (mThumbnailLayout != null) {
            for(int i=0; i< mThumbnailLayout.getChildCount(); i++) {
                if (Utils.enable_bitmap_debugging) {
                    Utils.log(TAG, "cleanUp Bitmap RECYCLE "
                            + i + " "
                            + ((BitmapDrawable)((ImageView)mThumbnailLayout.getChildAt(i)).getDrawable())
                            .getBitmap());
                }
                    ((BitmapDrawable)((ImageView)mThumbnailLayout.getChildAt(i)).getDrawable()).getBitmap().recycle();
            }
        }
    }

}

/*
 * Shows a three-page swipeable introduction over a wallpaper background and reports back to its
 * caller how the user left it. onCreate stores the application context in the static mContext,
 * which the static pager adapter reads. It then sets the window background and builds the
 * ViewPager, the page dots and the start button in initializeUI. Each page selection updates
 * mCurrentPagePosition, repaints the dots and shows or hides the start button. Pressing that
 * button saves a setting and returns RESULT_OK, while backing out returns RESULT_CANCELED. Once
 * the blur-wallpaper callback is registered, each wallpaper change re-runs updateWindowBackground
 * on the main thread.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.AbsWallpaperManager;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drataza.grouprecorder.util.GRSettings;
import com.drataza.grouprecorder.util.Utils;

import java.lang.reflect.Method;

public class IntroduceScreenActivity extends FragmentActivity implements AbsWallpaperManager.IBlurWallpaperCallback {
    /**
     * Holds one image per page and is filled in initializeUI; it stays null if the indicator
     * layout is missing or the adapter reports no pages.
     */
    private ImageView[] mIndicatorViews = null;
    private final int INDICATOR_FOCUSED = R.drawable.ic_point_selected;
    private final int INDICATOR_NORMAL = R.drawable.ic_point_normal;
    /**
     * Index of the selected page; it starts at 0, so the first dot is drawn focused when the dots
     * are built.
     */
    private int mCurrentPagePosition = 0;
    private ViewPager mPager = null;
    /**
     * Static so that the static nested adapter can reach it; it holds the application context, not
     * the activity.
     */
    private static Context mContext;

    private IntroduceFragmentPagerAdapter mPagerAdapter = null;
    private Button mStartGroupRecorderButton;

    /**
     * Evaluated once per instance when the activity object is constructed, before onCreate runs.
     */
    private final boolean SUPPORT_EMUI_3_0 = Utils.isSupportHwEMUI3_0();
    /**
     * Set only after setCallback has been invoked without error, so registration is tried again on
     * every later background refresh until it succeeds.
     */
    private boolean mIsRegistedWallpaperCallback = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Must be assigned before initializeUI creates the adapter, because getItem reads it for
        // page 0.
        mContext = getApplicationContext();

        setContentView( R.layout.introduce_screen_layout );

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // The background is set before the UI is built and does not depend on the pager.
        updateWindowBackground();

        initializeUI();
    }

    private void initializeUI() {
        // 1. 뷰 페이저 셋팅
        mPagerAdapter = new IntroduceFragmentPagerAdapter(
                getSupportFragmentManager() );

        mPager = (ViewPager) this.findViewById( R.id.pager );
        if ( null != mPager ) {
            mPager.setAdapter( mPagerAdapter );
            mPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
                }

                @Override
                public void onPageScrollStateChanged( int state ) {
                }

                @Override
                public void onPageSelected( int position ) {
                    mCurrentPagePosition = position;
                    // Repaints every dot, so the previously focused dot goes back to normal
                    // without having to remember which one it was.
                    updateIndicator(position, mPagerAdapter.getCount());

                    // The button is looked up later in initializeUI and cleared in onDestroy,
                    // hence the null check.
                    if (null != mStartGroupRecorderButton) {
                        // Index 2 is the last of the three pages; the button appears only there,
                        // and swiping from page 2 back to page 1 hides it again.
                        if (2 == position) {
                            mStartGroupRecorderButton.setVisibility(View.VISIBLE);
                        } else {
                            mStartGroupRecorderButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            } );
        }

        // 2. 인디케이터 처리
        final LinearLayout indicatorLayout = (LinearLayout) findViewById( R.id.indicator_layout );
        if ( null != indicatorLayout ) {
            int indicatorCounts = 0;

            if ( null != mPagerAdapter ) {
                indicatorCounts = mPagerAdapter.getCount();
            }

            if ( indicatorCounts > 0 ) {
                // 1. 인디케이터 뷰 생성
                mIndicatorViews = new ImageView[indicatorCounts];
                // Only indices 0 to 2 map to layout views; PAGE_TITLES has three entries, so every
                // slot gets a view.
                for ( int i = 0; i < indicatorCounts; i++ ) {
                    if ( i == 0 ) {
                        mIndicatorViews[i] = (ImageView) indicatorLayout
                                .findViewById( R.id.indicator_view_1 );
                    } else if ( 1 == i ) {
                        mIndicatorViews[i] = (ImageView) indicatorLayout
                                .findViewById( R.id.indicator_view_2 );
                    } else if ( 2 == i ) {
                        mIndicatorViews[i] = (ImageView) indicatorLayout
                                .findViewById( R.id.indicator_view_3 );
                    }

                    // 현재 페이지 위치에 따라 선택된 이지미로 교체한다.
                    if ( i == mCurrentPagePosition ) {
                        mIndicatorViews[i].setImageResource( INDICATOR_FOCUSED );
                    } else {
                        mIndicatorViews[i].setImageResource( INDICATOR_NORMAL );
                    }
                }
            }
        }

        // 3. 녹화 버튼
        mStartGroupRecorderButton = (Button)findViewById(R.id.btn_start_groupvideo);
        if (null != mStartGroupRecorderButton) {
            mStartGroupRecorderButton.setOnClickListener(new View.OnClickListener () {
                @Override
                public void onClick(View view) {
                    // 메시지 카드를 다시 보지 않도록 설정
                    GRSettings.setIntruductionScreenAgain(getApplicationContext(), true);

                    // This is the only path that returns RESULT_OK; a back press returns
                    // RESULT_CANCELED.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Sets the dot at index to focused and all others to normal, and counts must not exceed
     * mIndicatorViews.length; for example, index 1 with counts 3 leaves dots 0 and 2 normal.
     */
    private void updateIndicator(int index, int counts) {
        for(int i = 0; i < counts; ++i) {
            // 현재 페이지 위치에 따라 선택된 이지미로 교체한다.
            if ( i == index) {
                mIndicatorViews[i].setImageResource( INDICATOR_FOCUSED );
            } else {
                mIndicatorViews[i].setImageResource( INDICATOR_NORMAL );
            }
        }
    }

    /**
     * Builds one IntroducePageFragment per page from a message string and an image drawable;
     * because it is static, it reaches a context only through the outer static mContext.
     */
    public static class IntroduceFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Its length sets the page count; the titles themselves are used only by getPageTitle.
         */
        final private String[] PAGE_TITLES = { "1page", "2page", "3page" };

        public IntroduceFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            int messageResId, imageResId;
            // The position is wrapped modulo 3, so position 4 maps to case 1; a negative position
            // such as -1 stays -1 in Java, falls to default and returns null.
            switch (( position % PAGE_TITLES.length )) {
                case 0:
                    imageResId = R.drawable.pic_help_1;
                    // Only page 0 switches its message on Utils.isChinaOPTB; its image is the same
                    // either way.
                    if (!Utils.isChinaOPTB(mContext)) {
                        messageResId = R.string.msg_introPage1;
                    } else {
                        messageResId = R.string.msg_introPage1_optb;
                    }
                    break;
                case 1:
                    messageResId = R.string.msg_introPage2;
                    imageResId = R.drawable.pic_help_2;
                    break;
                case 2:
                    messageResId = R.string.msg_introPage3;
                    imageResId = R.drawable.pic_help_3;
                    break;
                default:
                    return null;
            }

            return IntroducePageFragment.newInstance(messageResId, imageResId);
        }

        @Override
        public int getCount() {
            return PAGE_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same wrap as getItem, so position 5 gives 5 % 3 = 2 and returns "3page".
            return PAGE_TITLES[( position % PAGE_TITLES.length )];
        }
    }

    /**
     * Registers for blur-wallpaper change callbacks when supported, then sets the window
     * background to the wallpaper drawable sized to the screen, falling back to solid black.
     */
    @SuppressLint( "ServiceCast" )
    private void updateWindowBackground() {
        // EMUI3.0인경우 블러효과 백그라운드 등록
        if ( SUPPORT_EMUI_3_0 && false == mIsRegistedWallpaperCallback ) {
            WallpaperManager wm = (WallpaperManager) getApplication()
                    .getSystemService( Context.WALLPAPER_SERVICE );

            try {
                // setCallback is looked up by reflection on the manager's runtime class;
                // getDeclaredMethod sees only methods declared on that exact class. Any failure,
                // including a missing method, is swallowed and leaves the flag false.
                Method m = wm.getClass().getDeclaredMethod( "setCallback",
                        AbsWallpaperManager.IBlurWallpaperCallback.class );
                m.invoke( wm, this );
                mIsRegistedWallpaperCallback = true;
            } catch ( Throwable e ) {
            }
        }

        // 바탕화면과 블러 효과 백그라운드 설정
        Drawable drawable = null;
        // These zero defaults keep the rect empty when no screen size is available.
        int screenHeight = 0;
        int screenWidth = 0;

        Point screenSize = Utils.getDisplayScreenSize(this);
        if (null != screenSize) {
            screenHeight = screenSize.y;
            screenWidth = screenSize.x;
        }

        Rect rect = new Rect( 0, 0, screenWidth, screenHeight );

        // For example, if getDisplayScreenSize returns null, the rect is 0 by 0, the wallpaper
        // lookup is skipped and the background becomes black.
        if ( rect.width() > 0 && rect.height() > 0 ) {
            drawable = Utils.getWallpaperDrawable( getApplicationContext(),
                    rect );

            if ( drawable != null ) {
                getWindow().setBackgroundDrawable( drawable );
                // Returning here skips the black fallback below.
                return;
            }
        }

        // 에러 처리
        getWindow().setBackgroundDrawable( new ColorDrawable( Color.BLACK ) );
    }

    @Override
    public void onBlurWallpaperChanged() {
        // Posts to the main looper so the window background is changed on the UI thread, whichever
        // thread delivers the callback.
        Handler refresh = new Handler( Looper.getMainLooper() );
        refresh.post( new Runnable() {
            @Override
            public void run() {
                // Re-running the method also retries callback registration if it has not succeeded
                // yet.
                updateWindowBackground();
            }
        } );
    }

    @Override
    public void onBackPressed() {
        // Checks the platform fragment manager's back stack; with one entry or none, the activity
        // finishes with RESULT_CANCELED instead of using the default back handling.
        if ( getFragmentManager().getBackStackEntryCount() <= 1 ) {
            setResult( Activity.RESULT_CANCELED );
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaches the click listener and background from the button before the field is released.
        if (null != mStartGroupRecorderButton) {
            mStartGroupRecorderButton.setOnClickListener(null);
            mStartGroupRecorderButton.setBackground(null);
            mStartGroupRecorderButton = null;
        }

        if (null != mPagerAdapter) {
            for (int index = 0; index < mPagerAdapter.getCount(); ++index) {
                mPagerAdapter.getItem(index);
            }
            mPagerAdapter = null;
        }

        if (null != mPager) {
            // Removing the adapter and page listener leaves the pager holding no callbacks into
            // this activity.
            mPager.setAdapter(null);
            mPager.setOnPageChangeListener(null);
            mPager = null;
        }

        // super.onDestroy runs last, after the fields are cleared.
        super.onDestroy();
    }

    /**
     * Mirrors a page index for right-to-left layouts: 0 and 2 swap, while 1 and any other value
     * come back unchanged; when not right-to-left, every value is returned as is.
     */
    private static int getRtlPosition(int position) {
        if (Utils.isRtlLayoutDirection()) {
            switch (position) {
                case 0:
                    position = 2;
                    break;
                case 1:
                    break;
                case 2:
                    position = 0;
                    break;
            }
        }
        return position;
    }
}

/*
 * Shows and hides a grid of directing commands inside a host activity's layout and reports the
 * user's choice to a listener. createView must run first: it finds the command layout, binds the
 * grid to an adapter, sets the grid margins and leaves the layout hidden. Picking a command takes
 * two taps on the same cell. The first tap gives that cell a pressed icon. The second calls
 * onSelected with its position and hides the grid. A single tap handled by the layout's gesture
 * detector hides the grid and calls onCanceled. The selection index and the touchable flag are
 * reset together on every show and hide.
 */
package com.drataza.grouprecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataza.grouprecorder.util.DirectingCommand;
import com.drataza.grouprecorder.util.Utils;

import java.util.ArrayList;

/**
 * The touch listener below handles taps through a gesture detector and never calls performClick,
 * which this lint check would otherwise flag.
 */
@SuppressLint("ClickableViewAccessibility")
public class DirectingCommands
{
    private final String TAG = "DirectingCommands";
    private View mContentView = null;
    private GridView mCommandGridView = null;
    private CommandAdapter mCommandAdapter = null;
    private Activity mParentActivity = null;
    /**
     * True only while the grid is shown; the layout's touch listener ignores events while it is
     * false.
     */
    private boolean mIsTouchable = false;
    /**
     * Created on the first show and emptied on each later show.
     */
    private ArrayList<String> mCommandString = null;

    private OnDirectingCommandListener mOnDirectingCommandListener = null;

    /**
     * Built once in initializeUIs and fed the touches that reach the visible, touchable layout.
     */
    private GestureDetector mClickDetector = null;

    // 현재 선택된 명령어 그리드 항목 위치
    private int mSelectedIndex = -1;

    // 대기 화면에 명령어 그리드 뷰 DP 처리
    private final int DIRECTING_GRID_LAYOUT_MARGIN_TOP_DP = 62;
    /**
     * Margins and sizes below are in dp and become pixels through getCalculatedDpToPx, which uses
     * the parent activity.
     */
    private final int DIRECTING_GRID_LAYOUT_MARGIN_LEFT_DP = 42;
    private final int DIRECTING_GRID_LAYOUT_MARGIN_RIGHT_DP = 42;
    private final int DIRECTING_CMD_TEXT_WIDTH_DP = 136;
    private final int DIRECTING_CMD_TEXT_MARGIN_TOP_DP = 3;
    private final int DIRECTING_CMD_IMAGE_SIZE = 80; // IMAGE SIZE
    /**
     * setTextSize(float) takes sp units, so the value that getCalculatedDpToSp returns for this
     * number is applied as sp.
     */
    private final int DIRECTING_CMD_TEXT_SIZE_DP = 12; // SP

    /**
     * Keeps the activity for unit conversions, the gesture detector and the adapter's application
     * context; no views are touched until createView.
     */
    public DirectingCommands(Activity activity)
    {
        this.mParentActivity = activity;
    }

    /**
     * Returns null for a null contentView; otherwise returns the command layout found inside it.
     * showDirectingCommands and hideDirectingCommands set that layout's visibility directly, so
     * this must find it before either is called.
     */
    public View createView(View contentView)
    {
        if (contentView == null)
            return null;

        mContentView = contentView.findViewById(R.id.directing_command_layout);
        initializeUIs(mContentView);

        return mContentView;
    }

    /**
     * The grid view and the detector are created only once, but a fresh adapter and item listener
     * are set on every call. Ends with the layout hidden and untouchable.
     */
    private void initializeUIs(View contentView)
    {
        if (contentView != null)
        {
            if (mCommandGridView == null)
            {
                mCommandGridView = (GridView) contentView.findViewById(R.id.cmd_grid_view);
            }
            // 명령어 그리드 뷰에 아답터와 항목 클릭 리스너 연결
            if (mCommandGridView != null)
            {
                mCommandAdapter = new CommandAdapter(mParentActivity.getApplicationContext());
                mCommandGridView.setAdapter(mCommandAdapter);
                // Two-step choice. For example, with nothing selected, tapping cell 3 sets
                // mSelectedIndex to 3 and redraws icon 3 as pressed. Tapping cell 3 again reports
                // position 3 and hides the grid. Tapping cell 5 instead moves the highlight to 5.
                mCommandGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public synchronized void onItemClick(AdapterView<?> parent, View v, int pos, long id)
                    {
                        // 리스트 항목이 선택되었다면
                        if (mSelectedIndex != pos)
                        {
                            // 선택된 항목이 클릭된 항목이 아니라면
                            if (mCommandAdapter != null)
                            {
                                // -1 means no cell is selected, so the adapter is told only about
                                // a real previous cell.
                                if (-1 < mSelectedIndex)
                                {
                                    mCommandAdapter.setItemSelected(mSelectedIndex);
                                }

                                // 유저가 클릭한 리스트 항목을 선택한다.
                                mSelectedIndex = pos;

                                // 유저가 새로 선택한 리스트 항목을 선택 된 상태로 변경한다.
                                if (-1 < mSelectedIndex)
                                {
                                    mCommandAdapter.setItemSelected(mSelectedIndex);
                                }
                                // 아답터에 데이터 변경을 통지하고, 화면 갱신을 요청한다.
                                mCommandAdapter.notifyDataSetChanged();
                            }
                        }
                        else
                        // 이미 선택되어 있는 항목이 다시 선택되면
                        {
                            // 선택된 명령어를 리스너에 통지
                            if (mOnDirectingCommandListener != null)
                            {
                                // The listener gets the raw grid position. hideCommands then
                                // resets the selection to -1, so the next opening starts with
                                // nothing selected.
                                mOnDirectingCommandListener.onSelected(pos);
                            }
                            hideCommands();
                        }
                    }
                });
                // 그리드 뷰의 간격을 변경한다.
                Utils.setViewMargins(mCommandGridView, getCalculatedDpToPx(DIRECTING_GRID_LAYOUT_MARGIN_LEFT_DP),
                        getCalculatedDpToPx(DIRECTING_GRID_LAYOUT_MARGIN_TOP_DP),
                        getCalculatedDpToPx(DIRECTING_GRID_LAYOUT_MARGIN_RIGHT_DP), 0);
            }
            // Relies on createView having set mContentView before calling here; hiding also clears
            // touchability until showDirectingCommands runs.
            hideCommands();
            if (mClickDetector == null)
            {
                // Any single tap up passed to this detector is treated as a cancel: the grid is
                // hidden before the listener hears of it.
                mClickDetector = new GestureDetector(mParentActivity, new GestureDetector.SimpleOnGestureListener()
                {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e)
                    {
                        hideCommands();
                        // 대기 화면 영역에 터치 이벤트 발생 메서드 호출
                        if (mOnDirectingCommandListener != null)
                        {
                            mOnDirectingCommandListener.onCanceled();
                        }
                        return true;
                    }
                });
            }
            if (mContentView != null)
            {
                // Clickable so the layout keeps the rest of a touch sequence even when the
                // detector does not claim the down event, letting it see the up that completes a
                // tap.
                mContentView.setClickable(true);
                mContentView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returns false while the layout is hidden or untouchable. When it is
                        // shown, the detector's answer is returned. Without a detector, every
                        // event is consumed.
                        boolean result = false;
                        if (getTouchable() && mContentView.getVisibility() == View.VISIBLE)
                        {
                            result = true;
                            if (mClickDetector != null)
                            {
                                result = mClickDetector.onTouchEvent(event);
                            }
                        }
                        return result;
                    }
                });
            }
        }
    }

    private void setTouchable(boolean touchable)
    {
        this.mIsTouchable = touchable;
    }

    private boolean getTouchable()
    {
        return this.mIsTouchable;
    }

    /**
     * Only one listener is kept: a later call replaces it, and null stops notifications.
     */
    public void setOnDirectingCommandListener(OnDirectingCommandListener l)
    {
        this.mOnDirectingCommandListener = l;
    }

    // 대기 화면 명령어 그리드 보여주기
    private void showCommands()
    {
        // Resets in order: touchable first, then the selection is cleared and the adapter redrawn
        // so no icon stays pressed from a previous opening, then the layout is shown.
        setTouchable(true);
        mSelectedIndex = -1;
        // 대기 화면 명령어 그리드 인디케이터 초기화
        if (mCommandAdapter != null)
        {
            mCommandAdapter.setItemSelected(mSelectedIndex);
            mCommandAdapter.notifyDataSetChanged();
        }
        // 대기 화면에 명령어 그리드 보여주기
        mContentView.setVisibility(View.VISIBLE);
        // 대기 화면 명령어 데이터 초기화
        if (mCommandString == null)
        {
            mCommandString = new ArrayList<String>();
        }
        else
        {
            mCommandString.clear();
        }
    }

    public void showDirectingCommands()
    {
        showCommands();
    }

    // 대기 화면 명령어 그리드 숨기기
    private void hideCommands()
    {
        setTouchable(false);
        mSelectedIndex = -1;
        if (mCommandAdapter != null)
        {
            mCommandAdapter.setItemSelected(mSelectedIndex);
            mCommandAdapter.notifyDataSetChanged();
        }
        // GONE, so the hidden layout takes no space in its parent.
        mContentView.setVisibility(View.GONE);
    }

    // 명령어 영역 숨기기
    public void hideDirectingCommands()
    {
        hideCommands();
    }

    /**
     * False before createView, after destroy, or while the layout is hidden.
     */
    public boolean isShowing()
    {
        return (mContentView != null && mContentView.getVisibility() == View.VISIBLE);
    }

    // 입력된 DP값을 SP 결과값으로 반환한다.
    private float getCalculatedDpToSp(int dpValue)
    {
        return Utils.getCalculatedDpToSp(dpValue, mParentActivity);
    }

    // 입력된 DP값을 PX 결과값으로 반환한다.
    private int getCalculatedDpToPx(int dpValue)
    {
        return Utils.getCalculatedDpToPx(dpValue, mParentActivity);
    }

    /**
     * Drops the detector and adapter and detaches listeners from the grid and layout. After this,
     * show and hide would reach a null layout, so createView must run again first.
     */
    public void destroy()
    {
        if (mClickDetector != null)
        {
            mClickDetector = null;
        }
        if (mCommandAdapter != null)
        {
            mCommandAdapter = null;
        }
        if (mCommandGridView != null)
        {
            mCommandGridView.setOnItemClickListener(null);
            mCommandGridView.setAdapter(null);
            mCommandGridView = null;
        }
        if (mContentView != null)
        {
            mContentView.setOnTouchListener(null);
            mContentView = null;
        }
    }

    // 대기 화면상에서 명령어 아이템 이미지 그리드뷰 아답터 클래스
    private class CommandAdapter extends BaseAdapter
    {
        /**
         * The position drawn with a pressed icon; -1 means none. It changes only through
         * setItemSelected.
         */
        private int mSelectedItemPos = -1;
        private final Context mContext;
        /**
         * Supplies the count, label string id and drawable id for each position.
         */
        private final DirectingCommand mDirectingCommand;

        public CommandAdapter(Context context)
        {
            mContext = context;
            mDirectingCommand = new DirectingCommand();
        }

        @Override
        public int getCount()
        {
            return mDirectingCommand.getCount();
        }

        /**
         * Items are not exposed as objects; getView reads mDirectingCommand by position instead.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * Reuses recycled views through the ViewHolder tag. Each call reapplies text size, label,
         * sizes and margins and sets the pressed state, so a recycled view never keeps another
         * position's highlight.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View gridView = null;
            ViewHolder viewHolder = null;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                gridView = inflater.inflate(R.layout.directing_command_grid_item, null);
                if (gridView != null)
                {
                    viewHolder = new ViewHolder();
                    viewHolder.command = (TextView) gridView.findViewById(R.id.cmd_text);
                    viewHolder.icon = (ImageView) gridView.findViewById(R.id.cmd_icon);
                    gridView.setTag(viewHolder);
                }
            }
            else
            {
                gridView = convertView;
                viewHolder = (ViewHolder) gridView.getTag();
            }
            if (viewHolder != null)
            {
                // 대기 화면에 명령어 그리드에 텍스트 뷰 사이즈 및 값 변경
                if (viewHolder.command != null)
                {
                    viewHolder.command.setTextSize(getCalculatedDpToSp(DIRECTING_CMD_TEXT_SIZE_DP));
                    viewHolder.command.setText(mDirectingCommand.getStringId(position));
                    Utils.setViewSize(viewHolder.command, getCalculatedDpToPx(DIRECTING_CMD_TEXT_WIDTH_DP),
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    Utils.setViewMargins(viewHolder.command, 0, getCalculatedDpToPx(DIRECTING_CMD_TEXT_MARGIN_TOP_DP),
                            0, 0);
                }
                // 대기 화면에 명령어 그리드 이미지 초기화 및 사이즈 변경
                if (viewHolder.icon != null)
                {
                    viewHolder.icon.setImageResource(mDirectingCommand.getDrawableId(position));
                    // With mSelectedItemPos 2, only the view for position 2 is pressed; with -1,
                    // none is.
                    if ((-1 < mSelectedItemPos) && (mSelectedItemPos == position))
                    {
                        // 선택된 상태 인디케이터가 유효하다면 해당 이미지를 눌린 상태로 표시
                        viewHolder.icon.setPressed(true);
                    }
                    else
                    {
                        viewHolder.icon.setPressed(false);
                    }
                    Utils.setViewSize(viewHolder.icon, getCalculatedDpToPx(DIRECTING_CMD_IMAGE_SIZE),
                            getCalculatedDpToPx(DIRECTING_CMD_IMAGE_SIZE));
                }
                gridView.invalidate();
            }
            return gridView;
        }

        // 대기 화면 명령어 뷰 클래스
        private class ViewHolder
        {
            TextView command;
            ImageView icon;
        }

        /**
         * Only stores the position; the caller must call notifyDataSetChanged for the grid to
         * redraw.
         */
        public void setItemSelected(int position)
        {
            mSelectedItemPos = position;
        }
    }

    // 대기 화면 명령어 선택 관련 인터페이스
    public interface OnDirectingCommandListener
    {
        /**
         * Receives the grid position that was tapped twice in a row.
         */
        void onSelected(int position);

        /**
         * Called after a single tap handled by the layout's gesture detector has already hidden
         * the grid.
         */
        void onCanceled();
    }

}

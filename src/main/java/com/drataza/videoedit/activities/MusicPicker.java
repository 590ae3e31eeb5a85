/*
 * Lists the device's audio files and lets the user pick one as background audio, returning its
 * file path to the caller. onResume runs doQuery once; QueryHandler gets the media-store cursor on
 * the UI thread and starts a background thread that copies each kept song (title, artist name,
 * path) into a table in a scratch SQLite database, which is deleted in onCreate and again in
 * onDestroy. During the copy that thread calls Call_UI_updates, which re-reads the table under the
 * read lock and passes the cursor to TrackListAdapter.changeCursor; that shows either the list or
 * the empty view. Tapping a row previews it and records its path; OK, Cancel and Back all set
 * mIsAbort so the copy stops.
 */
package com.drataza.videoedit.activities;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.drataza.grouprecorder.R;
import com.drataza.videoedit.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MusicPicker extends ListActivity {
    private static final boolean DBG = false;
    private static final String TAG = MusicPicker.class.getName();
    /**
     * Used as the result code in setResult on all three exits (OK, Cancel, Back), so callers must
     * check for this value rather than RESULT_OK.
     */
    public static final int REQUEST_NXP_PICK_MUSIC = 15;

    /**
     * Opened in onCreate and closed in onDestroy; the UI thread reads mDatabase and the copy
     * thread writes it.
     */
    private DatabaseHelper mOpenHelper = null;
    private SQLiteDatabase mDatabase = null;
    /**
     * Cursor over the local table; Call_UI_updates closes it and replaces it on every refresh.
     */
    private Cursor mSupportedAudioFilesCursor = null;
    /**
     * The cursor currently shown by the adapter; changeCursor closes the previous one, and
     * onListItemClick moves it to the tapped position.
     */
    private Cursor mCursor = null;
    private MediaPlayer mMediaPlayer = null;
    /**
     * Path handed back on OK: the path passed in through the intent until a row is tapped,
     * Utils.NONE for the None row, or null after Cancel or Back.
     */
    private String mSelectedMusicFile = null;
    /**
     * bindView gives the radio check to whichever row has this path.
     */
    private String mAlreadySelectedSongPath = null;
    /**
     * Set in onCreate and cleared by the first onResume, so the media query runs once per activity
     * instance.
     */
    private boolean mIsLoadOnResume = false;
    /**
     * False means the None row is still to be inserted; the copy thread adds it just before the
     * first song it keeps.
     */
    private boolean mIsNoneInsert = true;

    private Thread mInsertSongsThread = null;
    /**
     * Volatile so that a write on the UI thread (buttons, Back, onDestroy) is seen by the copy
     * thread at the top of its next iteration.
     */
    private volatile boolean mIsAbort = false;
    /**
     * Set by changeCursor when a refresh returns zero rows; makeListShown reads it to pick the
     * empty view over the list.
     */
    private boolean mIsCursorEmpty = false;

    /**
     * The refresh query holds the read lock and each insert holds the write lock, so a query and
     * an insert never run at the same time.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final Lock mRead = rwl.readLock();
	private final Lock mWrite = rwl.writeLock();
	
    private Parcelable mListState = null;
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "focused";
    private static final String SORT_MODE_KEY = "sortMode";
    /**
     * changeCursor builds a new AlphabetIndexer when this differs from the mode the adapter
     * recorded, and reuses the old one otherwise.
     */
    private int mSortMode = -1;

    /**
     * Lets doQuery cancel a pending media query before it starts a new one.
     */
    private static final int MY_QUERY_TOKEN = 42;

    private static String TABLE_NAME = "NXPSUPPORTEDAUDIOFILES";
    /**
     * In a freshly created AUTOINCREMENT table the first inserted row gets _id 1, and the None row
     * is always inserted first.
     */
    private static final long INDEX_OF_NONE_IN_DB = 1;
    /**
     * Guards makeListShown so its fade animation and list-or-empty decision happen once.
     */
    boolean mListShown;
    View mProgressContainer;
    View mListContainer;
    View mOkayButton;
    View mCancelButton;

    Uri mSelectedUri;

    String mSortOrder;

    private QueryHandler mQueryHandler;

    /**
     * Projection for the media-store query; the copy thread looks these columns up by name, not by
     * the indexes noted here.
     */
    private static final String[] CURSOR_COLS = new String[] {
        //Cursor cols
        "_id",  //0
        "title",  //1
        "artist_id", //2
        "_data", //3
        "is_drm", //4
    };

    private TrackListAdapter mTrackListAdapter;
    private boolean mListHasFocus;

    /**
     * Single-column projection for the artist lookup, read at index 0.
     */
    private static final String[] artist_COLS = new String[] {
        //Cursor cols
        "artist",  //0
    };
    
    private static final int TRACK_MENU = 1;
    private Uri mBaseUri;

    /**
     * Called from the copy thread after every 64 rows and once when the copy ends. It posts to the
     * UI thread because changeCursor touches views. It re-reads the whole local table with no
     * ORDER BY, so rows come back in insertion order: None first, then songs in media-store sort
     * order.
     */
    public void Call_UI_updates() {
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// SQLite column names are case-insensitive, so these match the table. The cursor
				// keeps the names as requested, which is why the adapter looks up "TITLE",
				// "ARTIST" and "PATH", and CursorAdapter needs "_id".
				String[] columnsrequested = new String[] {"_id","TITLE","ARTIST","PATH"};
				if (mSupportedAudioFilesCursor != null){
					mSupportedAudioFilesCursor.close();
					mSupportedAudioFilesCursor = null;
				}
				// If the query fails, this refresh is dropped without a message; the next call
				// tries again. The finally block releases the read lock on those early returns
				// too.
				try {
					mRead.lock();
					mSupportedAudioFilesCursor = mDatabase.query(TABLE_NAME, columnsrequested, null, null, null, null, null);
				} catch (SQLiteDatabaseLockedException e) {
					return;
				} catch (Exception e){
					return;
				} finally {
					mRead.unlock();
				}
				if (mSupportedAudioFilesCursor != null){
					mTrackListAdapter.changeCursor(mSupportedAudioFilesCursor);
					setProgressBarIndeterminateVisibility(false);
					// A saved list position is applied on the first successful refresh only and
					// then cleared, so later refreshes keep the user's current scroll position.
					if (mListState != null) {
						getListView().onRestoreInstanceState(mListState);
						if (mListHasFocus) {
							getListView().requestFocus();
						}
						mListHasFocus = false;
						mListState = null;
					}
				}
				

    		}

    	});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Removing the existing database if it exists
        File databasepath = getApplicationContext().getDatabasePath("nxpswmusic.db");
    	if (!databasepath.exists()){
    		Log.i(TAG, "Database Not Found");
    	}else{
    		Log.i(TAG, "Database Found");
    		/* Delete existing database file.*/
    		databasepath.delete();
    	}
        mOpenHelper = new DatabaseHelper(this);
        // Creates a new file, because the old one was just deleted. DatabaseHelper.onCreate does
        // nothing, so the table is created below.
        mDatabase = mOpenHelper.getWritableDatabase();
        
        Bundle intentData = getIntent().getExtras();
        if (intentData != null){
	        mAlreadySelectedSongPath = intentData.getString(Utils.BG_AUDIO_PATH);
	        mSelectedMusicFile = mAlreadySelectedSongPath;
        }
        // Supported Audio files table
        String createTableSql = "CREATE TABLE " + TABLE_NAME
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, TITLE TEXT, "
				+ " ARTIST TEXT, PATH TEXT)";
        // The statement has no IF NOT EXISTS; an SQLException, for example from a table that
        // already exists, is only logged.
        try{
        	mDatabase.execSQL(createTableSql);	
        }catch(SQLException e){
        	e.printStackTrace();
        }
        
        setActionBar();

        int sortMode = 1;
        mBaseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        setContentView(R.layout.music_picker);

        mSortOrder = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;
        
        {
            ListView lv = getListView();
            lv.setItemsCanFocus(false);
            // The from and to arrays are empty, so SimpleCursorAdapter binds nothing itself;
            // bindView fills each row through its ViewHolder. The adapter starts with no cursor.
            mTrackListAdapter = new TrackListAdapter(
                        this, // Need to use UI Context
                        lv,
                        R.layout.music_picker_item,
                        new String[] {},
                        new int[] {});
            setListAdapter(mTrackListAdapter);
            lv.setTextFilterEnabled(true);
            // The list does not save its own state automatically; onSaveInstanceState stores it
            // under LIST_STATE_KEY.
            lv.setSaveEnabled(false);
            mQueryHandler = new QueryHandler(this);
            mProgressContainer = findViewById(R.id.progressContainer);
            mListContainer = findViewById(R.id.listContainer);
        }

        mSortMode = sortMode;
        mSortOrder = MediaStore.Audio.Media.TITLE_KEY;
        mIsLoadOnResume = true;
        mIsNoneInsert = false;
    }

    /**
     * Replaces the action bar with a custom view: a title and two image buttons. Both buttons set
     * mIsAbort before finish so the copy thread stops.
     */
    private void setActionBar() {
    	Utils.log(TAG, "setActionBar -------------");

        ActionBar bar = getActionBar();
        if(null != bar) {
            Log.d(TAG, "action bar is present");
            
            bar.setDisplayUseLogoEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayShowCustomEnabled(true);

            bar.setCustomView(R.layout.layout_actionbar);
            
            View customNav = bar.getCustomView();
            // If the custom view is missing, only a toast appears and neither button is wired up;
            // Back still exits.
            if(null == customNav) {
                Toast.makeText(getApplicationContext(), "Action Bar View is null", Toast.LENGTH_LONG).show();
            } else {
            	TextView title = (TextView)customNav.findViewById(R.id.head_title);
                title.setText(getResources().getString(R.string.add_music));
                
                
            	ImageView imgCancel = (ImageView)customNav.findViewById(R.id.head_left_btn);
                imgCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_cancel));
                imgCancel.setVisibility(View.VISIBLE);
                imgCancel.setOnClickListener( new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			mIsAbort = true;
            			Intent intent = new Intent();
            			// Cancel always returns a null path, even when a song was tapped.
            			mSelectedMusicFile = null;
            			intent.putExtra(Utils.BG_AUDIO_PATH, mSelectedMusicFile);
            			setResult(REQUEST_NXP_PICK_MUSIC, intent);
            			finish();
            		}
            	});
                
            	ImageView imgOk = (ImageView)customNav.findViewById(R.id.head_right_btn);
            	imgOk.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_ok));
                imgOk.setVisibility(View.VISIBLE);
                imgOk.setOnClickListener( new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			mIsAbort = true;
            			Intent intent = new Intent();
            			// Returns whatever mSelectedMusicFile holds at this moment: the path
            			// passed in if no row was tapped, Utils.NONE for the None row, or null if
            			// no path was passed in and nothing was tapped.
            			intent.putExtra(Utils.BG_AUDIO_PATH, mSelectedMusicFile);
            			setResult(REQUEST_NXP_PICK_MUSIC, intent);
            			finish();
            		}
            	});
                
            }
        } else {
            Log.d(TAG, "action bar is null");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Called when the activity is finally finished.
     */
    @Override
    protected void onDestroy() {
    	// The connection is closed before the file is deleted, and the copy thread is told to
    	// stop through mIsAbort first.
    	mIsAbort = true;
    	File databasepath = getApplicationContext().getDatabasePath("nxpswmusic.db");
    	mDatabase.close();
    	if (!databasepath.exists()){
    		Log.i(TAG, "Database Not Found");
    	}else{
    		Log.i(TAG, "Database Found");
    		/* Delete existing database file.*/
    		databasepath.delete();
    	}
    	// stop() may throw IllegalStateException on a player that never started, such as after
    	// tapping None or a failed prepare; the exception is caught so release and cleanup still
    	// run.
    	if (mMediaPlayer != null) {
    		try {
    			mMediaPlayer.stop();
    			mMediaPlayer.release();
    		} catch (IllegalStateException ex) {
    			ex.printStackTrace();
    		}
    	    mMediaPlayer = null;
    	}
    	if (mCursor != null) {
    		mCursor.close();
    		mCursor = null;
    	}
    	if (mSupportedAudioFilesCursor != null) {
    		mSupportedAudioFilesCursor.close();
    		mSupportedAudioFilesCursor = null;
    	}
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
        outState.putBoolean(FOCUS_KEY, getListView().hasFocus());
        outState.putInt(SORT_MODE_KEY, mSortMode);
        
    }

    /**
     * Releases the preview so audio does not keep playing after the user leaves; invalidateViews
     * redraws the rows.
     */
    @Override
    public void onPause() {
        super.onPause();
    	if (mMediaPlayer != null){
    		try { 
    			mMediaPlayer.stop();
    			mMediaPlayer.release();
    		} catch (IllegalStateException ex) {
    			ex.printStackTrace();
    		}
    		mMediaPlayer = null;
    	}
        getListView().invalidateViews();
    }

    @Override
    public void onResume() { 
        super.onResume();
        // Runs only on the first resume; later resumes keep the list that is already loaded.
        if(mIsLoadOnResume){
	        doQuery(false, "query");
	        mIsLoadOnResume = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called from every changeCursor but acts only the first time. That first refresh decides
     * between the list and the empty text and image.
     */
    void makeListShown() {
        if (!mListShown) {
            mListShown = true;
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                    this, android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.GONE);
            if(mIsCursorEmpty){
            	Log.d(TAG, "---------MUISC EMPTY------");
            	mListContainer.setVisibility(View.GONE);

            	TextView nosong= (TextView) findViewById(R.id.empty);
            	nosong.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            	nosong.setVisibility(View.VISIBLE);
            	
            	ImageView imageViewEmpty= (ImageView) findViewById(R.id.imageView_empty);
            	imageViewEmpty.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            	imageViewEmpty.setVisibility(View.VISIBLE);
            }else{
            	mListContainer.startAnimation(AnimationUtils.loadAnimation(this,
            			android.R.anim.fade_in));
            	mListContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Both parameters are ignored and the return value is always null. The result arrives later in
     * QueryHandler.onQueryComplete.
     */
    Cursor doQuery(boolean async, String async_token) {
        mQueryHandler.cancelOperation(MY_QUERY_TOKEN);
        mTrackListAdapter.setLoading(true);
        setProgressBarIndeterminateVisibility(true);
        
        final Uri uri = MediaStore.Files.getContentUri("external");
        // The five ? placeholders are bound in order to the five MIME strings in selectionArgs.
        String selectionMimeType = "mime_type =? OR mime_type =? OR mime_type =? OR mime_type =? OR mime_type =? AND is_drm != 1";
        final String mimeTypeamr = "audio/amr";
        final String mimeTypemp3 = "audio/mpeg";
        final String mimeTypeaac = "audio/aac";
        final String mimeTypeaacadts = "audio/aac-adts";
        final String mimeTypeaacffmpeg = "audio/ffmpeg";
        Utils.log(TAG, "selectionMimeType " + selectionMimeType);
		final String[] selectionArgs = { mimeTypeamr, mimeTypemp3 ,mimeTypeaac, mimeTypeaacadts,mimeTypeaacffmpeg};
		
        // In SQLite, "TITLE +0" turns a title's leading number into a number and any other title
        // into 0. So "Abc" (0) sorts before "2 Songs" (2), which sorts before "10 Songs" (10), and
        // ties fall back to a case-insensitive title order.
        mQueryHandler.startQuery(MY_QUERY_TOKEN, null, uri, CURSOR_COLS, selectionMimeType, 
        		selectionArgs, "(TITLE +0) ASC, TITLE COLLATE NOCASE ,TITLE ASC");
        return null;
    }

    /**
     * Maps a path's extension to a MIME type through MimeTypeMap; for example "/music/a.mp3" gives
     * "audio/mpeg". Returns null when the extension is missing or not mapped.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Positions in the list match rows of mCursor because changeCursor gives the adapter that
    	// same cursor.
    	mCursor.moveToPosition(position);
        setSelected(mCursor);
    }

    /**
     * Records the tapped row as the selection and previews it. Any earlier player is released
     * first so only one preview plays; prepare() runs synchronously on the UI thread.
     */
    void setSelected(Cursor selectedcursor) {

        if (selectedcursor != null){

            long newId = mCursor.getLong(mCursor.getColumnIndex("_id"));
            int pathIndex  = selectedcursor.getColumnIndex("PATH");

            // The None row maps to Utils.NONE and starts no playback.
            if(newId != INDEX_OF_NONE_IN_DB) {
            	mSelectedMusicFile = selectedcursor.getString(pathIndex);            	
            } else {
            	mSelectedMusicFile = Utils.NONE;
            }
            // bindView sets mSelectedId to whichever row matches mAlreadySelectedSongPath. Without
            // this line, redrawing the originally selected row would take the radio check back
            // from the tapped row.
            mAlreadySelectedSongPath = mSelectedMusicFile;
            try {
            	if (mMediaPlayer != null) {
            		try { 
            			mMediaPlayer.stop();
            			mMediaPlayer.release();
            		} catch (IllegalStateException ex) {
            			ex.printStackTrace();
            		}
            		mMediaPlayer = null;
            	}
            	
            	mMediaPlayer = new MediaPlayer();
            
            	try {
            		if (!mSelectedMusicFile.equals(Utils.NONE)){
		            	mMediaPlayer.setDataSource(mSelectedMusicFile);
		        		mMediaPlayer.prepare();
		        		try {
		        			mMediaPlayer.start();
		        		}catch (IllegalStateException ex) {
		        			ex.printStackTrace();
		        		}
	            	}
            	} catch (IOException e) {
            		e.printStackTrace();
            		mMediaPlayer = null;
            	}
            	
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSelectedId = newId;
            // Rebinds the visible rows so the radio check and highlight move to mSelectedId.
            getListView().invalidateViews();
        }
    }
    
    /**
     * Row id of the checked radio; -1 until a row is tapped or bindView matches
     * mAlreadySelectedSongPath.
     */
    long mSelectedId = -1;
    long mPlayingId = -1;

    /**
     * AsyncQueryHandler runs the query on a worker thread and delivers onQueryComplete on the
     * thread that created it, here the UI thread.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
            Utils.log(TAG, "QueryHandler -------------");            
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, final Cursor cur) {
        	final Cursor threadCursor;
        	threadCursor = cur;
            // If the activity is finishing, the cursor is closed and no copy thread starts.
            if (isFinishing()) {
                if (cur != null) {
                    cur.close();
                }
                return;
            }
            	Log.i(TAG, "onQueryComplete ---- ");
                // Update adapter
                mTrackListAdapter.setLoading(false);

                // A null cursor starts no copy, so no refresh follows.
                if (cur == null) {
                    mTrackListAdapter.notifyDataSetChanged();
                } else {
                	// Copy the supported songs into the local table in the background
                	mInsertSongsThread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                        	// The thread owns threadCursor and closes it both on abort and at the
                        	// end.
                        	int songCount = threadCursor.getCount();
                        	Log.d(TAG, "----MUSIC Count = " + songCount);
                        	if (songCount > 0){
                        		Cursor artistCursor = null;
                        		for (int i = 0; i < songCount; i++){
                        			try{
                        				// mIsAbort is set by OK, Cancel, Back and onDestroy. Checking it at
                        				// the top of each iteration stops the copy and closes both
                        				// cursors before the activity's database is closed and
                        				// deleted.
                        				if (mIsAbort){
                        					if (threadCursor != null)
                        						threadCursor.close();
                        					if(artistCursor != null)
                        						artistCursor.close();
                        					return;
                                    	}
                        				// moveToNext comes right after the abort check, so every
                        				// iteration moves exactly one row, even when the one
                        				// before it hit continue or an exception.
                        				threadCursor.moveToNext();
                        				int titleIndex  = threadCursor.getColumnIndex("title");
                        				int pathIndex  = threadCursor.getColumnIndex("_data");
                        				int artistIdIndex = threadCursor.getColumnIndex("artist_id");
                        				String selection;
                        				String[] selectionArgs;
                        				String artistname;
                        				String artistid = threadCursor.getString(artistIdIndex);
                        				String titlename = threadCursor.getString(titleIndex);
                        				String filepath = threadCursor.getString(pathIndex);

                            			artistname =  null;
                        				// An empty title is replaced by the file path so the row
                        				// still has a label.
                        				if("".equals(titlename)) {
                        					titlename = filepath;
                        				}
				                       
                        				String type = getMimeType(filepath); 
                        				// Refresh the list periodically while songs are being inserted
                        				if ((i%64 == 1)&&(i!=1)) {
                        					Call_UI_updates();
                        				} 
                        				// Skip files whose extension maps to another audio type
                        				if (!"audio/aac".equals(type) && !"audio/amr".equals(type)
                        						&& !"audio/mpeg".equals(type) && type != null) {
                        					continue;
                        				}
                        				// Inserted once, just before the first kept song, so it
                        				// gets _id 1 and heads the list. If no song is kept, the
                        				// table stays empty and the empty view appears.
                        				if (!mIsNoneInsert) {
                        					final String insertNoneSql = "INSERT INTO "+ TABLE_NAME + " (TITLE, ARTIST,  PATH) values('None', 'None', 'None');";
                        					mDatabase.execSQL(insertNoneSql);
                        					mIsNoneInsert = true;
                        				}
                        				// Looks up the artist name by artist_id for each song; the
                        				// previous artist cursor is closed first so at most one is
                        				// open.
                        				selection = MediaStore.Audio.Artists._ID + " =? ";
                        		 		selectionArgs = new String[] { artistid };	
                				        if(artistCursor != null){
               					        	artistCursor.close();
               					        	artistCursor = null;
               					        }
                				        Log.d(TAG, "-----MUSIC -------titlename=" + titlename);
                				        try {
                							artistCursor  = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artist_COLS, selection, selectionArgs, null);
                						} catch (Exception ex) {
                							ex.printStackTrace();
                							Log.d(TAG, "-----MUSIC -------EX art_cur=" + ex.toString());
                						}
                		 		

                		 		if (artistCursor != null){
                		 			if (artistCursor.getCount() > 0){
                		 				artistCursor.moveToNext();
                		 				artistname = artistCursor.getString(0);
                		 			}
                				}
	        					// The media store uses "<unknown>" when it has no artist, so that
	        					// value and a failed lookup both show "Unknown artist".
	        					if ((null == artistname) || (artistname.equals("<unknown>"))) {
	        						artistname = "Unknown artist";
	        					}
	        					
		        				Log.d(TAG, "-----MUSIC -------artistname=" + artistname);
		        				Log.d(TAG, "-----MUSIC -------filepath=" + filepath); 
	        					
                				        ContentValues cv = new ContentValues(3);   
			                	        cv.put("TITLE", titlename);
			    						cv.put("ARTIST", artistname);
				                
			                	        cv.put("PATH", filepath);
			                	        // Held around each single insert, so Call_UI_updates can
			                	        // query between rows.
			                	        mWrite.lock();
			                	        try{
			                	        	mDatabase.insert(TABLE_NAME , null, cv);
			                	        } catch(Exception ex){
			                	        	ex.printStackTrace();
			                	        	Log.d(TAG, "-----MUSIC -------EX1" + ex.toString()); 
			                	        } finally {
			                	        	mWrite.unlock();
			                	        }
                        		}catch(CursorIndexOutOfBoundsException e){
                        			e.printStackTrace();
                			    	Log.d(TAG, "-----MUSIC -------EX2" + e.toString()); 
                        		}catch(Exception e){
                        			e.printStackTrace();
                			    	Log.d(TAG, "-----MUSIC -------EX3" + e.toString()); 
                        		}
                        		
                			}
                        		if(artistCursor != null)
                        			artistCursor.close();
                        	}
                        	if (threadCursor != null){
                        		threadCursor.close();     
                        	}
                        	
                        	// The last refresh shows the rows added since the previous one. With
                        	// zero songs it still runs, and the empty cursor leads changeCursor to
                        	// show the empty view.
                        	Call_UI_updates();
                        }
                    };

                    mInsertSongsThread.setPriority(Thread.MAX_PRIORITY);
                    mInsertSongsThread.start();
                    
                }

        }
    }

    /**
     * Binds rows of the local table to the list item layout, marks the selected row with a radio
     * check and highlight, and gives fast scroll an AlphabetIndexer over the title column.
     */
    class TrackListAdapter extends SimpleCursorAdapter implements
            SectionIndexer {
    	/**
    	 * Starts true so isEmpty reports false, and the list's empty view stays hidden until the
    	 * first results arrive.
    	 */
    	private boolean mLoading = true;
        private static final boolean DBG = false;

        private int mIdIdx;
        private int mTitleIdx;
        private int mArtistIdx;
        private int mPathIdx;

        private AlphabetIndexer mIndexer;
        private int mIndexerSortMode;

        TrackListAdapter(Context context, ListView list, int layout, String[] from, int[] to) {
            super(context, layout, null, from, to);
        }

        public void setLoading(boolean loading) {
        	Utils.log(TAG, "setLoading -------------");                                	
            mLoading = loading;
        }

        @Override
        public boolean isEmpty() {
        	Utils.log(TAG, "isEmpty -------------");            
            if (mLoading) {
                // We don't want the empty state to show when loading.
                return false;
            } else {
                return super.isEmpty();
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            // Caches the row's views in its tag so bindView skips findViewById on recycled rows.
            ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.line1);
            vh.line3 = (TextView) v.findViewById(R.id.line3);
            vh.radio = (RadioButton) v.findViewById(R.id.radio);
            v.setTag(vh);
            return v;
        }

        /**
         * The column indexes come from changeCursor, which must have run with a non-empty cursor
         * first. The None row is labelled from a string resource instead of its stored text, and
         * its artist line is hidden.
         */
        @Override
        public void bindView(View view, Context context, Cursor listcursor) {
            if (listcursor != null){
	            ViewHolder vh = (ViewHolder) view.getTag();
	
	            String titlename = listcursor.getString(mTitleIdx);
	            long id = listcursor.getLong(mIdIdx);
	
	            // Localized label for the "none" item
	            if (id == INDEX_OF_NONE_IN_DB){
	            	vh.line1.setText(getString(R.string.none));
	            }else {
	            	vh.line1.setText(titlename);
	            }
	
	            String artistname = listcursor.getString(mArtistIdx);
	            	vh.line3.setText(artistname);
	            String path = listcursor.getString(mPathIdx);
	            
	            // Lets the path passed in through the intent claim the radio check as soon as its
	            // row is bound, before any tap.
	            if (path.equals(mAlreadySelectedSongPath)){
	            	mSelectedId = id;
	            }
	
	            if(id == mSelectedId){
	            	vh.radio.setChecked(true);
	            	vh.radio.setContentDescription("already selected");
	            	vh.line1.setTextColor(getResources().getColor(R.color.list_first_text_highlight_color));
	            	vh.line3.setTextColor(getResources().getColor(R.color.list_first_text_highlight_color));
	            	vh.line3.setVisibility(View.VISIBLE);
	            	if(id == INDEX_OF_NONE_IN_DB) {
	                    vh.line3.setVisibility(View.GONE);
	            	}
	            }
	            else{
	            	vh.radio.setChecked(false);
	            	vh.radio.setContentDescription("un selected");
	            	vh.line1.setTextColor(getResources().getColor(R.color.list_first_text_color));
	            	vh.line3.setTextColor(getResources().getColor(R.color.list_second_text_color));
	                vh.line3.setVisibility(View.VISIBLE);
                        if(id == INDEX_OF_NONE_IN_DB) {
                            vh.line3.setVisibility(View.GONE);
                        }
	            }
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
        	// The previous cursor is closed here, so callers must not use it after a refresh.
        	if (MusicPicker.this.mCursor != null) {
        		MusicPicker.this.mCursor.close();
        		MusicPicker.this.mCursor = null;
        	}
        	MusicPicker.this.mCursor = cursor;
        	if(cursor!= null){
	        	// A cursor with zero rows only sets mIsCursorEmpty; it is not handed to the
	        	// superclass and no indexes are read from it.
	        	if (cursor.getCount() == 0) {
	                mIsCursorEmpty = true;
	            } else {
			        super.changeCursor(cursor);
			
			        // MediaStore.Audio.Media._ID is "_id", the local table's key column.
			        mIdIdx = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
			        mTitleIdx = cursor.getColumnIndex("TITLE");
			        mArtistIdx = cursor.getColumnIndex("ARTIST");
			        mPathIdx = cursor.getColumnIndex("PATH");
			        
			        // The indexer is reused with the new cursor while the sort mode is unchanged;
			        // otherwise it is rebuilt on the title column.
			        if (mIndexerSortMode == mSortMode && mIndexer != null) {
			            mIndexer.setCursor(cursor);
			        }
			        else {
			            mIndexerSortMode = mSortMode;
			            mIndexer = new AlphabetIndexer(cursor, mTitleIdx,
			                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0020");
			        }
	            }
        	}
        	makeListShown();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        	Utils.log(TAG, "runQueryOnBackgroundThread -------------");                        	        	
            return null;
        }

        public int getPositionForSection(int section) {
            Utils.log(TAG, "getPositionForSection -------------");                                	        	
            Cursor cursor = getCursor();
            // Returns 0 when no cursor or indexer exists yet, so fast scroll during loading jumps
            // to the top.
            if (cursor == null || mIndexer == null) {
                return 0;
            }
            return mIndexer.getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
        	Utils.log(TAG, "getSectionForPosition -------------");                                	        	
            return 0;
        }

        public Object[] getSections() {
        	Utils.log(TAG, "getSections -------------");
            return mIndexer == null ? null : mIndexer.getSections();
        }
        
        class ViewHolder {
            TextView line1;
            TextView line3;
            RadioButton radio;
        }
    }
    /**
     * Opens the scratch database at version 1; onCreate and onUpgrade do nothing because the
     * activity creates the table itself after opening.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context) {
			super(context, "nxpswmusic.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
    
    
    /**
     * Same result as Cancel: a null path with REQUEST_NXP_PICK_MUSIC. It also sets mIsAbort so the
     * copy thread stops before onDestroy closes the database.
     */
    @Override
    public void onBackPressed(){
    	Intent intent = new Intent();
		mSelectedMusicFile = null;
		intent.putExtra(Utils.BG_AUDIO_PATH, mSelectedMusicFile);
		setResult(REQUEST_NXP_PICK_MUSIC, intent);
    	mIsAbort = true;
    	finish();
    }

}

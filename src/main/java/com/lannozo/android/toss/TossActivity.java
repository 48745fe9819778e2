/*
 * Hosts the game: onCreate records the display size, goes full screen, seeds a level 1 score and
 * posts a task whose worker thread decodes and, when needed, rescales all images, then opens level
 * selection. Story and instruction screens report back through onActivityResult, which calls
 * SwitchLevel to load the play layout and start a game in TossView. The scale ratio found for the
 * background is shared by every later rescale, and the loading and selecting flags gate the back
 * key. Best scores per level sit in private files as four big-endian bytes, and the ad callbacks
 * track one load state.
 */
package com.lannozo.android.toss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TossActivity extends Activity implements AdListener, View.OnClickListener {
    /**
     * Display size in pixels, set in onCreate before loading starts; rescaleBackgroundBitmap and
     * the size checks in loadBitmaps and reloadBackgroundBitmap compare against it. Being static,
     * it lasts until the process ends.
     */
    public static int nScreenWidth, nScreenHeight;
    
    /**
     * Public image fields, all filled by loadBitmaps on the worker thread and recycled by
     * releaseBitmaps; until loading ends they may be null. mDrawBitmap is the mutable RGB_565 copy
     * of the background.
     */
    public Bitmap mBackgroundBitmap, mDrawBitmap, 
    mQueryBitmap,mOkUpBitmap,mOkDownBitmap,mCancelUpBitmap,mCancelDownBitmap,
    mStageFailedBitmap, mWinBitmap, mClearedBitmap, mFailedBitmap,
    mNewPlayUpBitmap, mNewPlayDownBitmap, mRePlayUpBitmap, mRePlayDownBitmap,mLevelUpBitmap, mLevelDownBitmap,
    mLaughIconBitmap, mLevelBackgroundBitmap;
    public Bitmap[] mCryIconBitmap, mStarBitmap;
	public Bitmap mLeftBitmap, mScoreBitmap, mTimerBitmap, mTimerFullBitmap, mTimerEmptyBitmap, mTimesUpBitmap;
    public Bitmap[] mNumberBitmap;
    public Bitmap mMenuBackgroundBitmap, mLockBitmap, mUnlockBitmap, mLoadingBitmap;
    /**
     * Indexed [set][bin]: three sets of four bins each, matching the loops in loadBitmaps.
     */
    public Bitmap[][] mTrashBinBitmap, mTrashBinFrontBitmap, mNoSignTrashBinBitmap, mNoSignTrashBinFrontBitmap;
    /**
     * Indexed [item][image]: eight trash items with six images each.
     */
    public Bitmap[][] mTrashBitmap;
    
    public Bitmap[] mInstructionBitmap;
    public Bitmap mCloseBitmap;
    
    public Bitmap[] mStageBitmap, mSmallStarBitmap;
    public Bitmap mBackUpBitmap, mBackDownBitmap;
    
	/**
	 * Cleared by the worker thread only after LevelSelect(1) returns; volatile so the main thread
	 * sees the change in onBackPressed and onDestroy.
	 */
	private volatile boolean bLoading = true;
    /**
     * Set when the back key opens level selection; tells onActivityResult that cancelling that
     * screen should end this activity.
     */
    private boolean bGamePaused = false;
    /**
     * True from LevelSelect until its result arrives, so a second back press cannot stack another
     * level screen.
     */
    private volatile boolean bLevelSelecting = false;
	/**
	 * Scale from background size to screen size; stays 1.0 when the background already fits, in
	 * which case no other image is rescaled.
	 */
	private double fRescaleRatio = 1.0;
    
	// For advertisement
    private AdView mAdView = null;
	/**
	 * Created once in onCreate and reused for every ad load.
	 */
	private AdRequest mAdRequest = null;

	/**
	 * Values kept in m_nAdState: LOADING blocks a new request in loadAdvertising, OK and ERROR
	 * come from the listener callbacks, NONE from hideAdView.
	 */
	public interface AdState
	{
		int ERROR = -1;
		int NONE = 0;
		int OK = 1;
		int LOADING = 2;
	}

	/**
	 * Counters of load requests and received ads; this class only increments them.
	 */
	private int m_nLoadAdCount = 0;
	private int m_nAdReadyCount = 0;
	private int m_nAdState = AdState.NONE;

    public static final int SCORE_PASS = 70;
    
    public static boolean bOpenAllLevels = false;
    
    /**
     * Listener callback for a received ad: counts it and leaves the LOADING state so a later
     * loadAdvertising call may go ahead.
     */
    public void onReceiveAd(Ad ad)
    {
    	ad.isReady(); 
    	m_nAdReadyCount++;
    	setAdState(AdState.OK);
    }

    public void onDismissScreen(Ad ad)
    {
    }

    /**
     * A failed load also leaves LOADING, so the next showAdView can try again.
     */
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
    {
    	setAdState(AdState.ERROR);
    }

    public void onLeaveApplication(Ad ad)
    {
    	// GONE removes the ad view from the layout, not just from sight.
    	mAdView.setVisibility(View.GONE);
    }

    public void onPresentScreen(Ad ad)
    {
    }

	public void setAdState(int nState)
	{
		m_nAdState = nState;
	}

	/**
	 * Starts one ad load. Returns false and does nothing while a load is in flight or before
	 * SwitchLevel has found the ad view; otherwise makes the view visible, marks LOADING and
	 * counts the request.
	 */
	public boolean loadAdvertising()
	{
		if (m_nAdState == AdState.LOADING || mAdView == null)
			return false;
		mAdView.setVisibility(View.VISIBLE);
		setAdState(AdState.LOADING);
		mAdView.loadAd(mAdRequest);
		m_nLoadAdCount++;
		return true;
	}
	
	/**
	 * Resets the state to NONE so the next showAdView may start a fresh load, and stops any load
	 * in progress; INVISIBLE keeps the view's space in the layout.
	 */
	public void hideAdView()
	{
		if (mAdView != null)
		{
			setAdState(AdState.NONE);
			mAdView.stopLoading();
			mAdView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows the ad view and asks for an ad; a request already in flight keeps running because
	 * loadAdvertising refuses a second one.
	 */
	public void showAdView()
	{
		if (mAdView != null)
		{
			mAdView.setVisibility(View.VISIBLE);
			loadAdvertising();
		}
	}
	
    /**
     * Game view from the play layout; null until the first SwitchLevel, which onBackPressed and
     * onActivityResult test for.
     */
    private TossView mTossView;
    
    private ImageView mSettingButton;
    private ImageView mLevelButton;
	private Vibrator mVibrator;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The screen size must be known before the loader thread starts, since every rescale
        // decision compares image sizes with it.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        nScreenWidth = dm.widthPixels;
        nScreenHeight = dm.heightPixels;
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mVibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
        // Volume keys then adjust the music stream even when no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        setContentView(R.layout.main);
        
        mAdRequest = new AdRequest();
                
        // SaveLevelScore writes only when the new score is not below the saved one, so this gives
        // level 1 a saved entry before it is ever played without lowering a better score.
        SaveLevelScore(1, 1);

        // A marker file on external storage unlocks all levels
        String strUnlockPath = Environment.getExternalStorageDirectory() + "/Recycling-Toss.Unlock";
        File oFile = new File(strUnlockPath);
        // Checked only here; the flag is static and nothing in this class clears it, so it holds
        // until the process ends.
        if (oFile.exists()) bOpenAllLevels = true;
 
        // backgroundHandler belongs to the main thread, so this task runs there and only starts
        // the worker thread; onCreate returns at once.
        backgroundHandler.post(mLoadingAllBitmaps);
    }

    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// While the worker thread is still loading, some bitmap fields are null: they are released
    	// only once loading has finished.
    	if (!bLoading) releaseBitmaps();

		// Ends the whole process, so static fields such as bOpenAllLevels and the screen size
		// start fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void onClick(View v) {
    	v.getId();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean b = false;
        // Only the first back key event is handled here and consumed; auto-repeated events from
        // holding the key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            b = true;
        }
        else
        {
            b = super.onKeyDown(keyCode, event);
        }
        return b;
    }
    
    @Override
    public void onBackPressed() {
        // Ignored while loading, before any game view exists, or while level selection is already
        // open; bGamePaused is set first so that cancelling that screen ends the activity.
        if (!bLoading && mTossView != null && !bLevelSelecting)
        {
        	bGamePaused = true;
            // Opens level selection at the stage currently in play.
            LevelSelect(mTossView.getStage());
        }
    }
    
    /**
     * Built during activity construction on the main thread, so it posts to the main looper.
     */
    final Handler backgroundHandler = new Handler();
    final Runnable mLoadingAllBitmaps = new Runnable() {
        public void run() {
        	// Decoding runs off the main thread; a one-second pause follows it, then level
        	// selection is started from this worker thread.
        	new Thread(new Runnable () {
                public void run() {
                	loadBitmaps();
                	try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                    LevelSelect(1);
                    bLoading = false;
                }
            }).start();
        }
    };
    
    protected void onQueryExit() {
    	// Builds a non-cancelable yes/no dialog, so the back key cannot dismiss it; YES finishes
    	// the activity and NO only closes the dialog.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?");
		builder.setTitle(R.string.app_name)
				.setCancelable(false)
				.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									finish();
								}
							})
				.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Adds the OK and Cancel images to the left of the positive and negative buttons; the cast
		// means any dialog managed by this activity must be an AlertDialog with both buttons.
		AlertDialog d = (AlertDialog) dialog;
		Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
		Drawable img = getResources().getDrawable( R.drawable.ok_up );
		b.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

		b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
		img = getResources().getDrawable( R.drawable.cancel_up);
		b.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
	}

    /**
     * Decodes every image in a fixed order: the background comes first because
     * rescaleBackgroundBitmap sets fRescaleRatio, which every later rescaleBitmap call reads. Each
     * group is decoded and then, only if the background did not match the screen, replaced by
     * scaled copies.
     */
    public void loadBitmaps()
    {
    	mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_1);
    	boolean bRescale = false;
    	// bRescale records whether the background needed scaling; that one answer decides for
    	// every other image.
    	if (mBackgroundBitmap.getWidth() != nScreenWidth || mBackgroundBitmap.getHeight() != nScreenHeight)
    	{
			rescaleBackgroundBitmap();
			bRescale = true;
    	}
    	// Create a mutable bitmap.
		mDrawBitmap = mBackgroundBitmap.copy(Bitmap.Config.RGB_565, true);
		
		// Load trash bin pictures
		mTrashBinBitmap = new Bitmap[3][4];
		mTrashBinFrontBitmap = new Bitmap[3][4];
		for (int i=0; i < 4; i++)
		{
			// Relies on the resource IDs for the four bin types being consecutive after
			// trash_bin_1_1; the same holds for every "+ i" lookup in this method.
			mTrashBinBitmap[0][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_1_1 + i);
			mTrashBinFrontBitmap[0][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_front_1_1 + i);
		}
		for (int i=0; i < 4; i++)
		{
			mTrashBinBitmap[1][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_2_1 + i);
			mTrashBinFrontBitmap[1][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_front_2_1 + i);
		}
		for (int i=0; i < 4; i++)
		{
			mTrashBinBitmap[2][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_3_1 + i);
			mTrashBinFrontBitmap[2][i] = BitmapFactory.decodeResource(getResources(), R.drawable.trash_bin_front_3_1 + i);
		}
		// Load no sign trash bin pictures
		mNoSignTrashBinBitmap = new Bitmap[3][4];
		mNoSignTrashBinFrontBitmap = new Bitmap[3][4];
		for (int i=0; i < 4; i++)
		{
			mNoSignTrashBinBitmap[0][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_1_1 + i);
			mNoSignTrashBinFrontBitmap[0][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_front_1_1 + i);
		}
		for (int i=0; i < 4; i++)
		{
			mNoSignTrashBinBitmap[1][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_2_1 + i);
			mNoSignTrashBinFrontBitmap[1][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_front_2_1 + i);
		}
		for (int i=0; i < 4; i++)
		{
			mNoSignTrashBinBitmap[2][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_3_1 + i);
			mNoSignTrashBinFrontBitmap[2][i] = BitmapFactory.decodeResource(getResources(), R.drawable.nosign_trash_bin_front_3_1 + i);
		}
		// Load toss score number
		mNumberBitmap = new Bitmap[10];
		// Index i holds the image for digit i, num_0 through num_9 by consecutive IDs.
		for (int i=0; i < 10; i++)
		{
			mNumberBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.num_0 + i);
		}
		
		// Load trash item pictures
		mTrashBitmap = new Bitmap[8][6];
		// Each pass fills column i of all eight item rows, so every item gets its i-th of six
		// images.
		for (int i=0; i < 6; i++)
		{
			mTrashBitmap[0][i] = BitmapFactory.decodeResource(getResources(), R.drawable.detergent_1 + i);
			mTrashBitmap[1][i] = BitmapFactory.decodeResource(getResources(), R.drawable.bottle_1 + i);
			mTrashBitmap[2][i] = BitmapFactory.decodeResource(getResources(), R.drawable.jar_1 + i);
			mTrashBitmap[3][i] = BitmapFactory.decodeResource(getResources(), R.drawable.can_1 + i);
			mTrashBitmap[4][i] = BitmapFactory.decodeResource(getResources(), R.drawable.milk_1 + i);
			mTrashBitmap[5][i] = BitmapFactory.decodeResource(getResources(), R.drawable.soap_bottle_1 + i);
			mTrashBitmap[6][i] = BitmapFactory.decodeResource(getResources(), R.drawable.paper_cup_1 + i);
			mTrashBitmap[7][i] = BitmapFactory.decodeResource(getResources(), R.drawable.tea_pot_1 + i);
		}
		// Load showing score displaying bitmaps
		mScoreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.score);
		mLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left);
		mTimerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timer);
		mTimerFullBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timer_full);
		mTimerEmptyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timer_empty);
		mTimesUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.times_up);
		// Rescale game play bitmaps if the screen size differs from the background
		if (bRescale) {
	    	// Scaled copies replace the decoded images, sized by fRescaleRatio; for example a
	    	// 100x60 bin at ratio 0.5 becomes 50x30.
	    	for (int i=0; i < 3; i++)
		    	for (int j=0; j < 4; j++)
		    	{
		    		mTrashBinBitmap[i][j] = rescaleBitmap(mTrashBinBitmap[i][j]);
		    		mTrashBinFrontBitmap[i][j] = rescaleBitmap(mTrashBinFrontBitmap[i][j]);
		    		mNoSignTrashBinBitmap[i][j] = rescaleBitmap(mNoSignTrashBinBitmap[i][j]);
		    		mNoSignTrashBinFrontBitmap[i][j] = rescaleBitmap(mNoSignTrashBinFrontBitmap[i][j]);
		    	}
	    	for (int i=0; i < 10; i++)
	    	{
	    		mNumberBitmap[i] = rescaleBitmap(mNumberBitmap[i]);
	    	}
	    	for (int i=0; i < 8; i++)
		    	for (int j=0; j < 6; j++)
		    	{
		    		mTrashBitmap[i][j] = rescaleBitmap(mTrashBitmap[i][j]);
		    	}
	    	mScoreBitmap = rescaleBitmap(mScoreBitmap);
	    	mLeftBitmap = rescaleBitmap(mLeftBitmap);
	    	mTimerBitmap = rescaleBitmap(mTimerBitmap);
	    	mTimerFullBitmap = rescaleBitmap(mTimerFullBitmap);
	    	mTimerEmptyBitmap = rescaleBitmap(mTimerEmptyBitmap);
	    	mTimesUpBitmap = rescaleBitmap(mTimesUpBitmap);
		}
		// Load menu background bitmap
		mMenuBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.menu_background);
		// Query dialog
		mQueryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.query);
		// The query and OK/Cancel images here, and mStageFailedBitmap below, are left out of every
		// rescale pass and keep their decoded size.
		mOkUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ok_up);
		mOkDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ok_down);
		mCancelUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cancel_up);
		mCancelDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cancel_down);
		
		// Stage result dialog
		mStageFailedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.stage_failed);
		mWinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.win);
		mClearedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_cleared);
		mFailedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_failed);		
		mNewPlayUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newplay_up);
		mNewPlayDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.newplay_down);
		mRePlayUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.replay_up);
		mRePlayDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.replay_down);
		mLevelUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_up);
		mLevelDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_down);
		mStarBitmap = new Bitmap[4];
		for (int i=0; i < 4; i++)
		{
			mStarBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.stars_0 + i);
		}
		mLaughIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.laugh_icon);
		mCryIconBitmap = new Bitmap[2];
		for (int i=0; i < 2; i++)
		{
			mCryIconBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.cry_icon_1 + i);
		}
		// Rescale game result dialogs if the screen size differs from the background
		if (bRescale) {
	    	// The menu background is scaled by the same ratio as the game images, not cropped and
	    	// fitted to the screen like the main background.
	    	mMenuBackgroundBitmap = rescaleBitmap(mMenuBackgroundBitmap);
	    	mWinBitmap = rescaleBitmap(mWinBitmap);
	    	mClearedBitmap = rescaleBitmap(mClearedBitmap);
	    	mFailedBitmap = rescaleBitmap(mFailedBitmap);
	    	mNewPlayUpBitmap = rescaleBitmap(mNewPlayUpBitmap);
	    	mNewPlayDownBitmap = rescaleBitmap(mNewPlayDownBitmap);
	    	mRePlayUpBitmap = rescaleBitmap(mRePlayUpBitmap);
	    	mRePlayDownBitmap = rescaleBitmap(mRePlayDownBitmap);
	    	mLevelUpBitmap = rescaleBitmap(mLevelUpBitmap);
	    	mLevelDownBitmap = rescaleBitmap(mLevelDownBitmap);
	    	mLaughIconBitmap = rescaleBitmap(mLaughIconBitmap);
	    	for (int i=0; i < 2; i++) mCryIconBitmap[i] = rescaleBitmap(mCryIconBitmap[i]);
	    	for (int i=0; i < 4; i++) mStarBitmap[i] = rescaleBitmap(mStarBitmap[i]);
		}
		mLevelBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.level_background);
		mBackUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_up);
		mBackDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.back_down);
		mStageBitmap = new Bitmap[5];
		for (int i=0; i < 5; i++)
		{
			// stage_1 onward must be five consecutive IDs; index i holds stage i + 1.
			mStageBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.stage_1 + i);
		}
		mSmallStarBitmap = new Bitmap[4];
		for (int i=0; i < 4; i++)
		{
			mSmallStarBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.small_stars_0 + i);
		}
		mLockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
		mUnlockBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.unlock);
		mLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
		// Rescale level bitmaps if the screen size differs from the background
		if (bRescale) {
	    	mLevelBackgroundBitmap = rescaleBitmap(mLevelBackgroundBitmap);
	    	mLockBitmap = rescaleBitmap(mLockBitmap);
	    	mUnlockBitmap = rescaleBitmap(mUnlockBitmap);
	    	mLoadingBitmap = rescaleBitmap(mLoadingBitmap);
	    	mBackUpBitmap = rescaleBitmap(mBackUpBitmap);
	    	mBackDownBitmap = rescaleBitmap(mBackDownBitmap);
	    	for (int i=0; i < 5; i++) mStageBitmap[i] = rescaleBitmap(mStageBitmap[i]);
	    	for (int i=0; i < 4; i++) mSmallStarBitmap[i] = rescaleBitmap(mSmallStarBitmap[i]);
		}
		// Load instruction bitmaps
		mInstructionBitmap = new Bitmap[4];
		for (int i=0; i < 4; i++)
		{
			mInstructionBitmap[i] = BitmapFactory.decodeResource(getResources(), R.drawable.instruction_1 + i);
		}
		// Decodes ok_up a second time into its own bitmap, apart from mOkUpBitmap, so each can be
		// scaled and recycled on its own.
		mCloseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ok_up);
		// Rescale instruction bitmaps if the screen size differs from the background
		if (bRescale) {
	    	for (int i=0; i < 4; i++) mInstructionBitmap[i] = rescaleBitmap(mInstructionBitmap[i]);
	    	mCloseBitmap = rescaleBitmap(mCloseBitmap);
		}
    }
    
    /**
     * Recycles the images loaded by loadBitmaps, freeing their pixel memory; drawing one of them
     * afterwards throws. Every field is dereferenced without a null check, so this may run only
     * after loadBitmaps has finished, which onDestroy ensures through bLoading.
     */
    public void releaseBitmaps()
    {
    	mBackgroundBitmap.recycle();
    	mDrawBitmap.recycle();
    	
    	for(int i=0; i < 3; i++)
    		for (int j = 0;j < 4; j++)
    		{
    			mTrashBinBitmap[i][j].recycle();
            	mTrashBinFrontBitmap[i][j].recycle();
    		}
    	for(int i=0; i < 10; i++)
    	{
    		mNumberBitmap[i].recycle();
    	}

    	for(int i=0; i < 8; i++)
    		for (int j = 0; j < 6; j++)
    		{
                mTrashBitmap[i][j].recycle();
    		}

    	mScoreBitmap.recycle();
    	mLeftBitmap.recycle();
        mTimerBitmap.recycle();
        mTimerFullBitmap.recycle();
        mTimerEmptyBitmap.recycle();
        mTimesUpBitmap.recycle();
        
    	mMenuBackgroundBitmap.recycle();
    	mQueryBitmap.recycle();
    	mOkUpBitmap.recycle();
    	mOkDownBitmap.recycle();
    	mCancelUpBitmap.recycle();
    	mCancelDownBitmap.recycle();
    	mStageFailedBitmap.recycle();
    	mWinBitmap.recycle();
    	mClearedBitmap.recycle();
    	mFailedBitmap.recycle();
    	mNewPlayUpBitmap.recycle();
    	mNewPlayDownBitmap.recycle();
    	mRePlayUpBitmap.recycle();
    	mRePlayDownBitmap.recycle();
    	mLevelUpBitmap.recycle();
    	mLevelDownBitmap.recycle();
    	for(int i=0; i < 4; i++)
    	{
    		mStarBitmap[i].recycle();
    	}
    	mLaughIconBitmap.recycle();
    	for (int i=0; i < 2; i++)
    	{
    		mCryIconBitmap[i].recycle();
    	}
    	mLevelBackgroundBitmap.recycle();
    	mLockBitmap.recycle();
    	mUnlockBitmap.recycle();
    	mLoadingBitmap.recycle();
    	mBackUpBitmap.recycle();
    	mBackDownBitmap.recycle();
    	for(int i=0; i < 5; i++)
    	{
    		mStageBitmap[i].recycle();
    	}
    	for(int i=0; i < 4; i++)
    	{
    		mSmallStarBitmap[i].recycle();
    	}
    	for(int i=0; i < 4; i++)
    	{
    		mInstructionBitmap[i].recycle();
    	}
    	mCloseBitmap.recycle();
    }
    
    /**
     * Loads the background for nStage, where stage n maps to background_1 + n - 1 through
     * consecutive IDs. If its size differs from the screen it is cropped and scaled, which also
     * recomputes fRescaleRatio; images already loaded are not touched. mDrawBitmap is then rebuilt
     * as a mutable RGB_565 copy.
     */
    public void reloadBackgroundBitmap(int nStage)
    {
    	mBackgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_1 + nStage - 1);
    	if (mBackgroundBitmap.getWidth() != nScreenWidth || mBackgroundBitmap.getHeight() != nScreenHeight)
			rescaleBackgroundBitmap();
    	// Create a mutable bitmap.
		mDrawBitmap = mBackgroundBitmap.copy(Bitmap.Config.RGB_565, true);
    }
    
    /**
     * Rescales the mBackgroundBitmap to the size of the screen and sets the rescale ratio.
     */
    private void rescaleBackgroundBitmap()
    {        
    	int x, y;
        // Create a mutable bitmap.
    	Bitmap bmTempBg = Bitmap.createBitmap(nScreenWidth, nScreenHeight, Bitmap.Config.ARGB_8888);
        Canvas oTempCanvas = new Canvas(bmTempBg);
        
        Rect oDrawRect = new Rect(0, 0, nScreenWidth, nScreenHeight);
        Rect oSrcRect;
        
        // Each ratio is image size over screen size on one axis; the smaller one marks the axis
        // that fits exactly, and the other axis is cropped evenly from both ends.
        float fXRatio = (float)mBackgroundBitmap.getWidth() / (float)nScreenWidth;
        float fYRatio = (float)mBackgroundBitmap.getHeight() / (float)nScreenHeight;
        if ( fXRatio < fYRatio )
        {
        	fRescaleRatio = 1/(double)fXRatio;
        	// Example: a 480x800 image on a 240x320 screen gives fXRatio 2.0 below fYRatio 2.5, so
        	// y = (800 - 320 * 2) / 2 = 80 rows are cut from the top and from the bottom.
        	x = 0; y = (int) (mBackgroundBitmap.getHeight() - nScreenHeight * fXRatio) / 2;
        }
        else
        {
        	fRescaleRatio = 1/(double)fYRatio;
        	x = (int) (mBackgroundBitmap.getWidth() - nScreenWidth * fYRatio) / 2; y = 0;
        }
        // The larger of 1/fXRatio and 1/fYRatio is the scale of the axis that fits exactly, the
        // value set in either branch above. Example: a 480x800 image on a 240x320 screen gives
        // fXRatio 2.0 and fYRatio 2.5, so the ratio is 0.5.
        fRescaleRatio = Math.max(1/(double)fXRatio, 1/(double)fYRatio);
        // Symmetric crop, e.g. (0, 80, 480, 720) for the example above: a 480x640 area with the
        // screen's 3:4 shape, stretched onto the full screen rect.
        oSrcRect = new Rect(x, y, mBackgroundBitmap.getWidth() - x, mBackgroundBitmap.getHeight() - y);
        
        oTempCanvas.drawRGB(255,255,255);
        oTempCanvas.drawBitmap(mBackgroundBitmap, oSrcRect, oDrawRect, null);

        // The decoded original is recycled and replaced by the screen-sized ARGB_8888 bitmap, so
        // callers must not keep a reference to the old mBackgroundBitmap.
        mBackgroundBitmap.recycle();
	    mBackgroundBitmap = bmTempBg;
    }

    public Bitmap rescaleBitmap(Bitmap oBitmap)
    {
    	// Scales both sides by fRescaleRatio and truncates: a 75x41 image at ratio 0.5 gives
    	// 37x20. A side that truncates to 0 makes createScaledBitmap throw.
    	int nWidth = (int)(oBitmap.getWidth() * fRescaleRatio);
    	int nHeight = (int)(oBitmap.getHeight() * fRescaleRatio);
    	return Bitmap.createScaledBitmap(oBitmap, nWidth, nHeight, true);
    }
    
    /**
     * Draws oNewBitmap centered on a new bitmap of the same size.
     * @param oNewBitmap The Bitmap which is drawn on the new bitmap
     * @return The new bitmap
     */
    public Bitmap replaceBackgroundBitmap(Bitmap oNewBitmap)
    {     
        Bitmap bmTempBg = Bitmap.createBitmap(oNewBitmap.getWidth(), oNewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas oTempCanvas = new Canvas(bmTempBg);
   
        int x, y;
        // The new bitmap has the same size as oNewBitmap, so both offsets come out 0 and the
        // result is a plain ARGB_8888 copy.
        x = (bmTempBg.getWidth() - oNewBitmap.getWidth()) / 2;
        y = (bmTempBg.getHeight() - oNewBitmap.getHeight()) / 2;
        oTempCanvas.drawBitmap(oNewBitmap, x, y, null);
        
        return bmTempBg;
    }
    
    public void Vibrate(int nMilliSeconds)
    {
    	// Duration in milliseconds; mVibrator is obtained in onCreate.
    	mVibrator.vibrate(nMilliSeconds);
    }
    
    public static final int LEVEL_SELECT = 1111;
    /**
     * Marks selection as open before starting LevelActivity, and hands over this activity and the
     * stage through its static setters rather than the intent; the result returns to
     * onActivityResult under LEVEL_SELECT.
     */
    public void LevelSelect(int nStage)
    {
        bLevelSelecting = true;
        Intent intent = new Intent(this, LevelActivity.class);
        LevelActivity.SetActivity(this);
        LevelActivity.SetCurrentStage(nStage);
        startActivityForResult(intent, LEVEL_SELECT);
    }
    
    public void ShowLevelButton(boolean bShow)
    {
    }

    public static final int TELL_STORY = 2222;
    /**
     * Whatever result this screen returns, onActivityResult then starts level 1.
     */
    public void TellStory()
    {
        Intent intent = new Intent(this, StoryActivity.class);
        StoryActivity.SetActivity(this);
        startActivityForResult(intent, TELL_STORY);
    }

    public static final int SHOW_INSTRUCTION_1 = 3333;
    public static final int SHOW_INSTRUCTION_2 = 4444;
    public static final int SHOW_INSTRUCTION_3 = 5555;
    /**
     * Indexes 1 and 2 get their own request codes; any other value, such as 3 or 0, uses
     * SHOW_INSTRUCTION_3. The code decides the level onActivityResult starts: 101, 201 or 401.
     */
    public void ShowInstruction(int nInstructionIndex)
    {
        Intent intent = new Intent(this, InstructionActivity.class);
        InstructionActivity.SetActivity(this);
        InstructionActivity.SetInstruction(nInstructionIndex);
        if (nInstructionIndex == 1)
        startActivityForResult(intent, SHOW_INSTRUCTION_1);
        else if (nInstructionIndex == 2)
        startActivityForResult(intent, SHOW_INSTRUCTION_2);
        else
        startActivityForResult(intent, SHOW_INSTRUCTION_3);
    }

    /**
     * Replaces the whole content view with the play layout, so the views are looked up afresh on
     * each call. The game view gets this activity and its init calls before the level starts, and
     * the ad listener is attached before showAdView so load callbacks update m_nAdState.
     */
    public void SwitchLevel(int nLevel)
    {
	    setContentView(R.layout.play);
    	// Find the game view in the play layout.
    	mTossView = (TossView) findViewById(R.id.toss_view);

    	mTossView.setActivity(this);
        mTossView.initTossView();
        mTossView.initMenuView();
        
    	mAdView = (AdView) findViewById(R.id.adView);
		mAdView.setAdListener(this); // 设置监听器
		showAdView();

        mTossView.initNewGameWithLevel(nLevel);
    }
    
    /**
     * Writes nScore only if it is at least the saved score, so the file keeps the best result; a
     * missing file reads as 0. Example: saved 65, new 80 is written, new 50 is not. Mode 0 is
     * private mode, which replaces the file's contents. Failures are printed and otherwise
     * ignored.
     */
    public void SaveLevelScore(int nLevel, int nScore)
    {
    	int nOldScore = LoadLevelScore(nLevel);
    	if (nOldScore <= nScore)
    	{
	    	// One file per level, e.g. level_3.dat.
	    	String strScoreFileName = "level_" + nLevel + ".dat";
			try
			{
			FileOutputStream fos = this.openFileOutput(strScoreFileName, 0);
			xWriteInt(fos, nScore);
			fos.close();
			}
			// Catches any error conditions
			catch (FileNotFoundException e )
			{
			System.out.println("FileStreamsTest: " + e);
			}
			catch (IOException e)
			{
			System.err.println("FileStreamsTest: " + e);
			}
    	}
    }

    /**
     * Returns 0 when the file is missing or cannot be read, the same as a level never scored.
     */
    public int LoadLevelScore(int nLevel)
    {
    	int nScore = 0;
    	String strScoreFileName = "level_" + nLevel + ".dat";
		try
		{
		FileInputStream fis = this.openFileInput(strScoreFileName);
		nScore = xReadInt(fis);
		fis.close();
		}
		// Catches any error conditions
		catch (FileNotFoundException e )
		{
		System.out.println("FileStreamsTest: " + e);
		}
		catch (IOException e)
		{
		System.err.println("FileStreamsTest: " + e);
		}
		return nScore;
    }

	/**
	 * Writes the int as four bytes, most significant first: 70 gives 00 00 00 46 and -1 gives FF
	 * FF FF FF. Write errors are printed, not passed on.
	 */
	private void xWriteInt(OutputStream fos, int nValue)
	{
		byte bytesOut[] = new byte[4];
	    int nHi = (nValue >> 16) & 0xFFFF;
	    int nLo = nValue & 0xFFFF;
		bytesOut[0] = (byte) ((nHi >> 8) & 0xFF);
		bytesOut[1] = (byte) (nHi & 0xFF);
		bytesOut[2] = (byte) ((nLo >> 8) & 0xFF);
		bytesOut[3] = (byte) (nLo & 0xFF);
		try {
			fos.write(bytesOut);
		} catch (IOException e) {
			e.printStackTrace();
		}     
	}

	/**
	 * Reverses xWriteInt: bytes 00 00 00 46 give 70. The count returned by read is not checked, so
	 * bytes it did not fill stay 0 and an empty file reads as 0.
	 */
	private int xReadInt(InputStream fis)
	{
		byte bytesIn[] = new byte[4];
		try {
			fis.read(bytesIn);
		} catch (IOException e) {
			e.printStackTrace();
		}
	    int nHi = (((bytesIn[0] & 0xFF) << 8) | (bytesIn[1] & 0xFF));
	    int nLo = (((bytesIn[2] & 0xFF) << 8) | (bytesIn[3] & 0xFF));
		// The shifts restore the sign bit as well, so FF FF FF FF returns -1.
		return (((nHi & 0xFFFF) << 16) | (nLo & 0xFFFF));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled level screen ends this activity if no game has started yet or if the back
		// key opened it; any other result just clears both flags.
		if (requestCode == LEVEL_SELECT) {
			if (resultCode == RESULT_CANCELED)
	        {
	        	if (mTossView == null || bGamePaused)
	        	finish();
	        }
			bGamePaused = false;
			bLevelSelecting = false;
    	} else if (requestCode == TELL_STORY) {
    		// Story and instruction screens always lead into a level, whatever their result code.
    		SwitchLevel(1);
    	} else if (requestCode == SHOW_INSTRUCTION_1) {
    		SwitchLevel(101);
    	} else if (requestCode == SHOW_INSTRUCTION_2) {
    		SwitchLevel(201);
    	} else if (requestCode == SHOW_INSTRUCTION_3) {
    		SwitchLevel(401);
    	}
	}
}

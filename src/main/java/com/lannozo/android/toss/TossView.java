/*
 * Runs a trash-sorting throw game on a SurfaceView. A swipe on the trash at the bottom centre
 * picks one of three depth rows and a sideways drift, and a precomputed arc is then played back
 * one point per frame. Each RUNNING frame of onDraw tests the trash against that row's bins, to
 * score a matching type, bounce off a rim or trigger a vomit that throws the trash back out. The
 * mMode state machine is advanced by update(), which RefreshHandler calls again after each delay,
 * and touch_up starts it by entering RUNNING. Level layouts and trash queues come from INI-style
 * asset text parsed by readLevelData, and in stage 5 a java.util.Timer counts the time down with
 * each tick posted to the handler thread. setActivity must come before initTossView and
 * initMenuView, which both read bitmaps and services from the activity.
 */
package com.lannozo.android.toss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every constructor registers the view as the callback of its own surface, and it draws by locking
 * that surface rather than through normal View invalidation.
 */
public class TossView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int BANNER_HEIGHT = 50;

	/**
	 * Values of mMode: READY waits for a swipe, RUNNING and VOMIT play back a path, BOUNCING and
	 * BOUNCING_END show the landing, GAME_OVER picks the next trash or ends the level, and
	 * TIMES_UP ends a timed level early.
	 */
	public static final int PAUSE = 0;
	public static final int READY = 1;
	public static final int RUNNING = 2;
	public static final int POP_UP = 3;
	public static final int BOUNCING = 4;
	public static final int BOUNCING_END = 5;
	public static final int VOMIT = 6;
	public static final int GAME_OVER = 7;
	public static final int TIMES_UP = 8;

	
	/**
	 * Written by setMode, update, touch_up, onTimer and QueryExit; assigning it directly, unlike
	 * setMode, does not start the update loop.
	 */
	public int mMode = READY;
	private TossActivity mTossActivity;
	private SoundManager mSoundManager;	
	private Bitmap mBackgroundBitmap;
	/**
	 * Static layer for the current level (background, bins, titles and counters) rendered by
	 * updateBackground; onDraw copies it first in every frame, so counter changes appear only
	 * after updateBackground runs again.
	 */
	public Bitmap mDrawBitmap;

	private Bitmap mScoreBitmap;
	private Bitmap mLeftBitmap;
	private Bitmap mTimerBitmap;
	private Bitmap mTimesUpBitmap;
	/**
	 * Digit images 0 to 9, indexed by the digit value in showValue.
	 */
	private Bitmap[]  mNumberBitmap;
	/**
	 * Six rotation frames of the current trash, chosen per frame as nBallIndex % 6 and replaced by
	 * generateNextTrash.
	 */
	private Bitmap[]  mTrashBitmap;	
	/**
	 * Indexed [row - 1][bin type - 1], three depth rows by four bin types; the entries are
	 * references swapped by changeTrashBin.
	 */
	private Bitmap[][]mTrashBinBitmap;
	/**
	 * Front overlay of each bin, drawn over trash that has landed in it so the trash appears to
	 * sit inside.
	 */
	private Bitmap[][]mTrashBinFrontBitmap;
	private Bitmap    mTimerFullBitmap;
	private Bitmap    mTimerEmptyBitmap;
	private Bitmap    mTimerBarBitmap;	
	
	/**
	 * Top-left corners of the title images and centres of the counters, computed in initTossView
	 * from a 320 by 480 reference layout.
	 */
	private int    nScoreTitleX;
	private int    nScoreTitleY;
	private int    nScoreX;
	private int    nScoreY;	
	private int    nLeftTitleX;
	private int    nLeftTitleY;
	private int    nLeftX;
	private int    nLeftY;
	private int    nTimerTitleX;
	private int    nTimerTitleY;	
	private int    nTimerBarX;
	private int    nTimerBarY;
	/**
	 * Size of one digit image; showValue places all digits on this fixed pitch.
	 */
	private int    nNumWidth;
	private int    nNumHeight;
	
	protected static final int SOUND_OFF = 0;
	protected static final int SOUND_ON = 1;
	/**
	 * Sound ids registered with SoundManager in initTossView and passed to playSound.
	 */
	public static final int ID_SOUND_SCORE = 1;
	public static final int ID_SOUND_HIT = 2;
	public static final int ID_SOUND_WRONG = 3;
	public static final int ID_SOUND_TOUCH = 4;
	public static final int ID_SOUND_VOMIT = 5;
	public static final int ID_SOUND_TIMES_UP = 6;
	public static final int ID_SOUND_WIN = 7;
	protected int  nSoundEffect = SOUND_ON;

	/**
	 * Volatile because the worker thread in mStartNewGame polls it while initTossView sets it on
	 * another thread.
	 */
	private volatile boolean bTossViewInitialed = false;
	private final static String TAG = "TossView";
	private int    nBackgroundWidth;
	private int    nBackgroundHeight;
	private int    nBallWidth;
	private int    nBallHeight;
	private final Paint mPaint = new Paint();
	/**
	 * Screen coordinates of the current path, one entry per frame; the throw path fills up to 30
	 * entries, the pop-up 15 and the vomit 20.
	 */
	private int    nBallPosX[] = new int[40];
	private int    nBallPosY[] = new int[40];
	/**
	 * Set by calculateThrowPath to the bottom centre, with the centre half a trash height above
	 * the screen bottom.
	 */
	private int    nStartX;    //initial trash position
	private int    nStartY;
	/**
	 * Finger positions at the start and end of a swipe; touch_up turns their difference into drift
	 * and row.
	 */
	private int    nFirstX;
	private int    nFirstY;
	private int    nLastX;
	private int    nLastY;
	/**
	 * Sideways drift in pixels per path step; onDraw adds fThrowAngle * nBallIndex to the path x,
	 * and rim hits flip its sign or divide it.
	 */
	private double fThrowAngle = 0.0;
	/**
	 * Depth row of the current throw, 1 to 3, with row 1 nearest and lowest on screen; it selects
	 * speed, path length, ground line and the bins that can be hit.
	 */
	private int    nVelocity = 1;
	/**
	 * Number of valid path points; update() leaves RUNNING or VOMIT when nBallIndex reaches it.
	 */
	private int    nPathCount;
	private int    nBallIndex;
	/**
	 * Counts landing frames; an odd value lifts the drawn trash by 4 pixels.
	 */
	private int    nBouncingIndex;
    /**
     * Draw scale per path step, shrinking as the trash flies away from the viewer.
     */
    private double fZoomFactor[] = new double[40];
	/**
	 * Stage 1 to 5 and level within it; they combine into the stored level index nLevel + (nStage
	 * - 1) * 100, so stage 2 level 5 is 105.
	 */
	private int    nStage = 1;
	private int    nLevel = 1;
	private int    nTotalTime = 60;
	private int    nTimeLeft = 60;
	/**
	 * Rim hits in the current throw, reset to 0 when READY is drawn; from the second hit on, drift
	 * and offset are divided by it.
	 */
	private int    nPopUpCount = 1;
	/**
	 * Set when the trash enters a bin of the wrong type; BOUNCING_END then throws it back out
	 * instead of finishing the throw.
	 */
	private boolean bVomit;
	/**
	 * Which rows have at least one bin in this level; touch_up redirects a throw to an enabled
	 * row.
	 */
	private boolean bVelocityEnable[] = new boolean[3];
    private boolean bForceSwitchToNextStage = false;

    /**
     * Total trash in the level from the level data; the percentage score divides by it.
     */
    private int     nTrashCount;
    private int     nTrashInCount;		//# of trashes in trash bins
    private int     nTrashLeftCount;	//# of trashes left 
    private int     nTrashIndex;        //index of trash bitmap
    private int     nCurrentTrashIndex; //index of current trash
    /**
     * Trash bitmap numbers in throw order, 1-based, filled by getTrashQueue; nCurrentTrashIndex
     * walks it.
     */
    private int     nTrashQueue[] = new int[20];
    /**
     * Maps trash number - 1 to the bin type that accepts it; filled in initTossView.
     */
    private int     nTrashType[] = new int[10];
    private int     nTrashBinCount;	    //# of trash bins
    /**
     * Per-bin centre, row (1 to 3) and type (1 to 4) for up to six bins, filled by readLevelData.
     */
    private int     nTrashBinX[] = new int[6];
    private int     nTrashBinY[] = new int[6];
    private int     nTrashBinRow[] = new int[6];
    private int     nTrashBinType[] = new int[6];
	/**
	 * Bounding rectangle of each bin, rebuilt each level and used for all collision tests.
	 */
	private Rect    rectTrashBin[];
	/**
	 * True once the trash has entered a bin: it pins the trash to that bin, blocks repeated
	 * scoring and makes onDraw draw the bin front over it.
	 */
	private boolean bInTrashBin = false;
	private int     nTargetTrashBin;
	/**
	 * Ground line y of each row, scaled from a 480-pixel reference height.
	 */
	private int    nGroundLevel[] = new int[3];
	private static final Random RNG = new Random();
    /**
     * Static, so shared by all TossView instances. Position of the trash in the last drawn frame;
     * onDraw compares with it to detect falling, and the landing and vomit steps start from it.
     */
    static int     nLastBallX = 0; 
    /**
     * Read from TossActivity.nScreenHeight when the class is initialised, and reset to the screen
     * height in each READY frame so the first RUNNING frame does not count as falling.
     */
    static int     nLastBallY = TossActivity.nScreenHeight; 
    /**
     * Extra sideways shift after a rim hit, a quarter of the trash width either way.
     */
    static int     nBounceOffset = 0;
    static int     nMoveCount = 0;
    /**
     * Move events after which a swipe is thrown before the finger lifts: 15 on a 480-pixel screen,
     * 25 on an 800-pixel one, fixed when the class is initialised.
     */
    static int  nMoveCountLimit = TossActivity.nScreenHeight * 15 / 480;
    /**
     * Time of the last ACTION_DOWN; touch_move fires the throw 500 ms after it.
     */
    static long    dwTouchDownTicks = 0;
    /**
     * True while a swipe that started on the trash in READY is in progress.
     */
    private boolean bTouchDown;
    /**
     * Lowest y the trash centre can reach in each row, a quarter of a bin height above that row's
     * ground line.
     */
    private int     nTrashLimitY[] = new int[3];
    /**
     * Scale of the last RUNNING frame; the pop-up path, the vomit flight and the landing frames
     * keep drawing at it.
     */
    private double  fLastZoomFactor;
	private boolean bQueryExit = false;
	/**
	 * True only in stage 5, where the countdown and time bar are active.
	 */
	private boolean bTimerMode = false;
	
	
	//timer collection
	private Timer mTimer[] = new Timer[5];
	/**
	 * Whether each timer slot is scheduled; it stops setTimer from scheduling twice and lets ticks
	 * already posted be dropped after killTimer.
	 */
	private boolean bTimerSet[] = new boolean[5];
	
	
	/**
	 * Set when the countdown runs out; it ends the level at the next GAME_OVER step and makes
	 * onDraw show the times-up overlay.
	 */
	private boolean bTimesUp = false;

    // Handler that drives the animation steps
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	/**
	 * Result and win screen; update() shows it when a level ends, and onTouchEvent gives it all
	 * touches while it is visible.
	 */
	private MenuView mMenuView;

	
	/**
	 * holder is already set here, because its field initializer runs after super() and before this
	 * body.
	 */
	public TossView(Context context) {
		super(context);
		holder.addCallback(this);
	}
	public TossView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder.addCallback(this);
	}
	public TossView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		holder.addCallback(this);
	}
	
	/**
	 * Each call creates a new Timer with its own thread; the first tick comes after nTimeInterval
	 * ms and then every nTimeInterval ms. A slot that is already set is left running.
	 */
	private void setTimer(int nTimerID, int nTimeInterval) {
		if (!bTimerSet[nTimerID]) {
			bTimerSet[nTimerID] = true;
			mTimer[nTimerID] = new Timer();
			mTimer[nTimerID].schedule(new UpdateTimeTask(nTimerID), nTimeInterval, nTimeInterval);
		}
	}
	
	/**
	 * cancel stops future ticks, but one may already be posted to the handler; clearing bTimerSet
	 * makes UpdateTimeTask drop it.
	 */
	private void killTimer(int nTimerID) {
		if (bTimerSet[nTimerID]) { 
			mTimer[nTimerID].cancel();
		}
		bTimerSet[nTimerID] = false;
	}
	
	
	/**
	 * Only logs; sizes come from TossActivity.nScreenWidth and nScreenHeight, not from the
	 * surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i("TAG", "surfaceChanged()");
	}

	/**
	 * The redraw paints the current state onto the new surface. A restarted timer waits a full
	 * 3000 ms before its first tick, so nTimeLeft carries over but a partial interval does not.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i("TAG", "surfaceCreated()");
		// The clock that surfaceDestroyed stopped goes on while the level is still being played.
		if (bTimerMode && !bTimesUp && nTrashLeftCount > 0) {
			setTimer(0, 3000);
		}
		invalidateView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		//cleanup resource
		Log.i("TAG", "surfaceDestroyed()");
		// Stops the countdown while nothing can be drawn; nTimeLeft keeps the remaining time for
		// surfaceCreated.
		if (bTimerMode) {
			killTimer(0);
		}
	}

	public void initMenuView(MenuView menuView) {
		return;
	}

	/**
	 * Needs setActivity first. The menu starts hidden; update() dereferences mMenuView when a
	 * level ends, so this must run before then.
	 */
	public void initMenuView() {
		mMenuView = new MenuView();
		mMenuView.setActivity(mTossActivity);
		mMenuView.setMainView(this);
		mMenuView.loadAllBitmaps();
		mMenuView.setVisible(false);
	}
	
	
	/**
	 * Needs setActivity first. loadBackground must come before the layout maths below, which read
	 * the bitmaps it fetches. It ends by starting a game at the current nStage and nLevel and
	 * setting bTossViewInitialed, which releases any waiting mStartNewGame thread.
	 */
	public void initTossView() {
        setFocusable(true); // make sure we get key events
        loadBackground();
        
      //load all sound effect
		mSoundManager = new SoundManager();
		// Each sound is registered under the id that update() and onDraw later pass to playSound.
		mSoundManager.initSounds(getContext());
		mSoundManager.addSound(ID_SOUND_SCORE, R.raw.score);
		mSoundManager.addSound(ID_SOUND_HIT, R.raw.hit);
		mSoundManager.addSound(ID_SOUND_WRONG, R.raw.wrong);
		mSoundManager.addSound(ID_SOUND_TOUCH, R.raw.touch);
		mSoundManager.addSound(ID_SOUND_VOMIT, R.raw.vomit);
		mSoundManager.addSound(ID_SOUND_TIMES_UP, R.raw.times_up);
		mSoundManager.addSound(ID_SOUND_WIN, R.raw.win);
		
		mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        mPaint.setTextSize(16);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
  
        // On a 480-pixel screen the rows sit at y 390, 340 and 240; on 800 pixels, after integer
        // truncation, at 650, 566 and 400.
        nGroundLevel[0] = TossActivity.nScreenHeight * 390 / 480;
        nGroundLevel[1] = TossActivity.nScreenHeight * 340 / 480;
        nGroundLevel[2] = TossActivity.nScreenHeight * 240 / 480;

    	// Centres in a 320 by 480 layout: on a 320-wide screen the score title is centred at x 46,
    	// the left-count title at 274 and the timer title halfway between, at 160.
    	nScoreTitleX = TossActivity.nScreenWidth * 46 / 320;
    	nScoreTitleY = TossActivity.nScreenHeight * 74 / 480;
    	nLeftTitleX  = TossActivity.nScreenWidth * 274 / 320;
    	nLeftTitleY  = TossActivity.nScreenHeight * 74 / 480;
    	nTimerTitleX = (nScoreTitleX + nLeftTitleX) / 2;
    	nTimerTitleY = nScoreTitleY;

    	// Turns each centre into the top-left corner that drawBitmap expects.
    	nScoreTitleX -= mScoreBitmap.getWidth() / 2;
    	nScoreTitleY -= mScoreBitmap.getHeight() / 2;
    	nLeftTitleX  -= mLeftBitmap.getWidth() / 2;
    	nLeftTitleY  -= mLeftBitmap.getHeight() / 2;
    	nTimerTitleX -= mTimerBitmap.getWidth() / 2;
    	nTimerTitleY -= mTimerBitmap.getHeight() / 2;

    	
    	// Counter centres sit 22 reference pixels below the titles; showValue centres digits
    	// itself, so these stay unshifted.
    	nScoreX = TossActivity.nScreenWidth * 46 / 320;
    	nScoreY = TossActivity.nScreenHeight * 96 / 480;
    	nLeftX  = TossActivity.nScreenWidth * 274 / 320;
    	nLeftY  = TossActivity.nScreenHeight * 96 / 480;
    	nTimerBarX = (nScoreX + nLeftX) / 2;
    	nTimerBarY = nScoreY;

    	// Only the time bar is turned into a top-left corner, centred between the two counters.
    	nTimerBarX -= mTimerFullBitmap.getWidth() / 2;
    	nTimerBarY -= mTimerFullBitmap.getHeight() / 2;    	

        initNewGame(false);
		bTossViewInitialed = true;

		//trash sort: trash type -> trash bin type
        nTrashType[0] = 1;
        // Trash numbers 1 to 8 map to bin types 1 to 4 twice over: trash 6 reads entry 5 and
        // belongs in bin type 2. onDraw reads this table only during a throw.
        nTrashType[1] = 2;
        nTrashType[2] = 3;
        nTrashType[3] = 4;
        nTrashType[4] = 1;
        nTrashType[5] = 2;
        nTrashType[6] = 3;
        nTrashType[7] = 4;
	}

	/**
	 * Runs on the UI thread: UpdateTimeTask hands each tick of the java.util.Timer thread over to
	 * it, so the tick draws and calls update() on the same thread as the rest of the game.
	 */
	private void onTimer(int nIDEvent) {
		// The 3 matches the 3000 ms period every setTimer call here uses, so nTimeLeft stays in
		// seconds; a 60 s level empties after 20 ticks.
		nTimeLeft -= 3;
		mTimerBarBitmap = createTimerBar(nTimeLeft);
		invalidateView();
		
		// Reaching zero forces TIMES_UP even mid-throw and runs update() at once, which queues the
		// game-over step 2 s later.
		if (nTimeLeft <= 0) {
			killTimer(0);
			if (nTrashCount > 0) {
				mMode = TIMES_UP;			
				update();
			}
		}
	}
	
	/**
	 * setMode starts the update loop only if the mode was not already RUNNING.
	 */
	protected void continueGame() {
		setMode(RUNNING);
		return;
	}
	
	/**
	 * nNewLevel is a stored level index: 215 gives stage 215 / 100 + 1 = 3 and level 215 - 200 =
	 * 15. Only a stage change reloads the background, and the bin images switch only on entering
	 * or leaving stage 4. The game itself starts later on the handler thread, once initialisation
	 * has finished.
	 */
	public void initNewGameWithLevel(int nNewLevel) {
		int nOldStage = nStage;
		
		nStage = nNewLevel / 100 + 1;
		nLevel = nNewLevel - (nStage - 1) * 100;
		
		if (nOldStage != nStage) {
			if (nStage <= 5) {
				mTossActivity.reloadBackgroundBitmap(nStage);
				mBackgroundBitmap = mTossActivity.mBackgroundBitmap;
				mDrawBitmap = mTossActivity.mDrawBitmap;
				
				if ((nStage == 4) || (nOldStage == 4)){
					changeTrashBin(nStage);
				}
			}
		}
		
		// A worker thread waits until initTossView has finished, then hands the new game to the UI
		// thread.
		backgroundHandler.post(mStartNewGame);
	}	
	
    /**
     * With bNewLevel the level advances; in stages 1 to 4 level 21 becomes level 1 of the next
     * stage, reloading the background and, around stage 4, the bin images. Without it, the current
     * nStage and nLevel are replayed.
     */
    protected void initNewGame(boolean bNewLevel){
    	int nextlevel;
    	int nextstage;
    	
        // Per-level resets; the per-throw state is reset when READY is drawn.
        nPopUpCount = 0;    	
        bVomit = false;
        
        if (bNewLevel) {
        	nextlevel = nLevel + 1;
        	nextstage = nStage;
        	
        	if ((nextlevel > 20) && (nextstage < 5)) {
        		nextlevel = 1;
        		nextstage++;
				mTossActivity.reloadBackgroundBitmap(nextstage);
				mBackgroundBitmap = mTossActivity.mBackgroundBitmap;
				mDrawBitmap = mTossActivity.mDrawBitmap;
				
				if ((nextstage == 4) || (nStage == 4)) {
					changeTrashBin(nextstage);
				}
        	}
        	
	        //when enter new stage, show instruction
	        if ((nextlevel == 1) && (nextstage > nStage)
	        		&& ((nextstage == 2) || (nextstage == 3) || (nextstage == 5))) {
	        	// Entering stage 2, 3 or 5 only dims the screen and shows that stage's
	        	// instruction; the return skips all level set-up, so the level is prepared by a
	        	// later call.
	        	nLevel = nextlevel;
	        	nStage = nextstage;
	        	dimBackground();
	        	mTossActivity.ShowInstruction(nStage - 1);
	        	return;
	        }
        	
        	nLevel = nextlevel;
        	nStage = nextstage;
        }

        // One second less per level: level 1 gets 60 s, level 20 gets 41 s. nTotalTime keeps the
        // full length so createTimerBar draws the bar as a fraction of it.
        nTimeLeft = 60 - nLevel + 1;
        nTotalTime = nTimeLeft;
        
        bTimesUp = false;
        
        if (nStage == 5) {
        	bTimerMode = true;
        } else {
        	bTimerMode = false;
        }
        
        //setup time bar
        if (bTimerMode) {
        	mTimerBarBitmap = createTimerBar(nTimeLeft);
        }

        // Fills the bin and trash data that everything below reads.
        readLevelData(nLevel);

        // Each bin rectangle is centred on the bin position from the level data and sized by the
        // bin image for its row and type.
        rectTrashBin = new Rect[6];
        for (int i = 0; i < 6; i++){
        	rectTrashBin[i] = new Rect();
        }
        
        for (int i = 0; i < nTrashBinCount; i++) {
        	int x, y;
        	int nType, nRow;
        	
        	nType = nTrashBinType[i] - 1;
        	nRow = nTrashBinRow[i] - 1;
        	x = nTrashBinX[i] - mTrashBinBitmap[nRow][nType].getWidth() / 2;
        	y = nTrashBinY[i] - mTrashBinBitmap[nRow][nType].getHeight() / 2;
        	rectTrashBin[i].set(x, y, 
        			x + mTrashBinBitmap[nRow][nType].getWidth(), 
        			y + mTrashBinBitmap[nRow][nType].getHeight());
        }

        // Order matters: updateBackground draws the bins just read, generateNextTrash sets the
        // trash size and nTrashLimitY that calculateThrowPath uses, and READY is set before the
        // redraw so the trash shows at its start.
        updateBackground();
        generateNextTrash();
        calculateThrowPath();
        bTouchDown = false;
        setMode(READY);
        invalidateView();

        // Posted rather than called directly, so the ad loads once this set-up has returned.
        backgroundHandler.post(mLoadAdvertising);
               
		// Started last so the first tick comes 3000 ms after the level is fully set up.
		if (bTimerMode) {
			setTimer(0, 3000);
		}
    }

    /**
     * Redraws the static layer: background, every bin, the titles and both counters. It runs at
     * level start and after each trash is finished, which is how the counters on screen change.
     */
    private void updateBackground() {
        Canvas canvas = new Canvas(mDrawBitmap);

        //draw background
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, mPaint);

        //draw trash bins
        for (int i = 0; i < nTrashBinCount; i++) {
        	int x, y;
        	int nType, nRow;
        	
        	nType = nTrashBinType[i] - 1;
        	nRow = nTrashBinRow[i] - 1;
        	x = nTrashBinX[i] - mTrashBinBitmap[nRow][nType].getWidth() / 2;
        	y = nTrashBinY[i] - mTrashBinBitmap[nRow][nType].getHeight() / 2;
        	canvas.drawBitmap(mTrashBinBitmap[nRow][nType], x, y, mPaint);
        }
     
        //statistics
        canvas.drawBitmap(mScoreBitmap, nScoreTitleX, nScoreTitleY, mPaint);
        canvas.drawBitmap(mLeftBitmap, nLeftTitleX, nLeftTitleY, mPaint);
		showValue(canvas, nTrashInCount, nScoreX, nScoreY);
		showValue(canvas, nTrashLeftCount, nLeftX, nLeftY);
		
		if (bTimerMode) {
			canvas.drawBitmap(mTimerBitmap, nTimerTitleX, nTimerTitleY, mPaint);
		}
    }
	
    /**
     * Precomputes the throw for nVelocity. Height follows Y = v0y * t - 9.8 * t * t / 2, scaled
     * from 480 pixels to the screen and halved; x stays at nStartX because onDraw adds the drift.
     * For row 1, v0y is 120 * sin(1.0467), about 104, so step 1 is 49 pixels up on a 480-pixel
     * screen and the peak about 275 up near step 10.
     */
    private void calculateThrowPath() {
    	double fV0X; //initial speed x
    	double fV0Y; //initial speed y
		double fDegree = 1.0466666666666666; //about 60 degrees
		double fSpeed;
		boolean bFallingDown = false;
		int y1, y2;
		
		// Rows 1 to 3 get speed 120, 130 or 140 and 26, 28 or 30 steps.
		if (nVelocity == 1) {
			fSpeed = 120.0;
		} else if (nVelocity == 2) {
			fSpeed = 130.0;
		} else {
			fSpeed = 140.0;
		}
	
		fV0X = fSpeed * Math.cos(fDegree);
		fV0Y = fSpeed * Math.sin(fDegree);
		
		nStartX = TossActivity.nScreenWidth / 2;
		nStartY = TossActivity.nScreenHeight - nBallHeight / 2;
		
		nBallPosX[0] = nStartX;
		nBallPosY[0] = nStartY;
		
		if (nVelocity == 1) {
			nPathCount = 26;
		} else if (nVelocity == 2) {
			nPathCount = 28;
		} else {
			nPathCount = 30;
		}
		double fFactor = 1.0;
		fZoomFactor[0] = fFactor;

		//Calculate the y pos of this kind of trash bin's front 
		y1 = nGroundLevel[nVelocity - 1] - mTrashBinBitmap[nVelocity - 1][0].getHeight();
		// y1 is the top of this row's bin image (bin type 1) and y2 a sixth of its height lower;
		// together they form the rim band tested below.
		y2 = y1 + mTrashBinBitmap[nVelocity - 1][0].getHeight() / 6;
		
		// Step 0 stays at the start point with scale 1; each later step is computed from t
		// directly, not from the previous step.
		for (int t = 1; t < nPathCount; t++) {
			double X = fV0X * t;
			double Y = fV0Y * t - 9.8 * t * t / 2; 			
			Y = Y * TossActivity.nScreenHeight / 480;
			nBallPosX[t] = nStartX;
			nBallPosY[t] = nStartY - (int)(Y / 2.0);
			
			//Collide with trash bin's front
			if (bFallingDown 
					&& (nBallPosY[t - 1] < y1) 
					&& (nBallPosY[t] > y2)) {
				// A falling step that would jump from above y1 to below y2 in one frame is put in
				// the middle of the band, so onDraw gets a frame at the rim.
				nBallPosY[t] = (y1 + y2) / 2;
			}
			
			//Collide the ground
			if (bFallingDown
					&& (nBallPosY[t] > nTrashLimitY[nVelocity - 1])) {
				// Once falling, the trash cannot go below the row's limit, and the scale stops
				// shrinking while it is held there.
				nBallPosY[t] = nTrashLimitY[nVelocity - 1];
			} else {
				// Each airborne step shrinks the scale by 1.5 * speed / 10000: 0.018 per step for
				// row 1, so after 25 steps the trash is drawn at 0.55 of its size.
				fFactor -= (1.5 * fSpeed / 10000.0); 
			}
						
			fZoomFactor[t] = fFactor; 
			
			// Falling is latched at the first step that does not rise, so the rim and ground
			// checks apply from the next step on.
			if (nBallPosY[t] >= nBallPosY[t - 1]){
				bFallingDown = true;
			}
		}
		
		nBallIndex = 0;
		return;
    }
      
    /**
     * Builds a short hop after a rim or side hit: speed 50 over 15 steps from the hit point,
     * peaking about 47 pixels higher on a 480-pixel screen, at the scale of the last frame. It
     * overwrites the running path and resets nBallIndex, so playback follows the hop without
     * leaving RUNNING.
     */
    private void calculatePopUpPath(int nPopUpX, int nPopUpY) {
    	double fV0X; //initial speed x
    	double fV0Y; //initial speed y
		double fDegree = 1.0466666666666666; //about 60 degrees
		double fSpeed = 50.0;

		boolean bFallingDown = false;
		
		fV0X = fSpeed * Math.cos(fDegree);
		fV0Y = fSpeed * Math.sin(fDegree);
		
		nBallPosX[0] = nPopUpX;
		nBallPosY[0] = nPopUpY;
		
		nPathCount = 15;
		fZoomFactor[0] = fLastZoomFactor;
		
		for (int t = 1; t < nPathCount; t++) {
			double X = fV0X * t;
			double Y = fV0Y * t - 9.8 * t * t / 2; 			
			Y = Y * TossActivity.nScreenHeight / 480;			
			nBallPosX[t] = nPopUpX;
			nBallPosY[t] = nPopUpY - (int)(Y / 2.0);

			//Collide the ground
			if (bFallingDown
					&& (nBallPosY[t] > nTrashLimitY[nVelocity - 1])) {
				nBallPosY[t] = nTrashLimitY[nVelocity - 1];
			}
						
			fZoomFactor[t] = fLastZoomFactor; 
			
			if (nBallPosY[t] >= nBallPosY[t - 1]){
				bFallingDown = true;
			}
		}
		
		nBallIndex = 0;
    }

    /**
     * Throws the trash back out of a wrong bin: speed 80 over 20 steps from the last drawn
     * position, peaking about 122 pixels higher on a 480-pixel screen. fZoomFactor is left alone
     * because VOMIT frames draw at fLastZoomFactor.
     */
    private void calculateVomitPath(int nPopUpX, int nPopUpY) {
    	double fV0X; //initial speed x
    	double fV0Y; //initial speed y
		double fDegree = 1.0466666666666666; //about 60 degrees
		double fSpeed = 80.0;

		boolean bFallingDown = false;
		
		fV0X = fSpeed * Math.cos(fDegree);
		fV0Y = fSpeed * Math.sin(fDegree);
		
		nBallPosX[0] = nPopUpX;
		nBallPosY[0] = nPopUpY;
		
		nPathCount = 20;
		
		for (int t = 1; t < nPathCount; t++) {
			double Y = fV0Y * t - 9.8 * t * t / 2; 			
			Y = Y * TossActivity.nScreenHeight / 480;			
			nBallPosX[t] = nPopUpX;
			nBallPosY[t] = nPopUpY - (int)(Y / 2.0);

			//Collide the ground
			if (bFallingDown
					&& (nBallPosY[t] > nTrashLimitY[nVelocity - 1])) {
				nBallPosY[t] = nTrashLimitY[nVelocity - 1];
			}
						
			if (nBallPosY[t] >= nBallPosY[t - 1]){
				bFallingDown = true;
			}
		}
		
		nBallIndex = 0;
    }
    
    
    //Load all game UI bitmaps
    public void loadBackground() {
    	//load background bitmap object of the stage this view starts at
    	mTossActivity.reloadBackgroundBitmap(nStage);
    	// The images are references to the activity's bitmaps, so mTossActivity must be set; the
    	// background width later places bins in readLevelData.
    	mBackgroundBitmap = mTossActivity.mBackgroundBitmap;
        mDrawBitmap = mTossActivity.mDrawBitmap;
        nBackgroundWidth = mBackgroundBitmap.getWidth();
        nBackgroundHeight = mBackgroundBitmap.getHeight();
        
        //load trash bin bitmap object
    	mTrashBinBitmap = new Bitmap[3][4];
    	// The view keeps its own 3 by 4 arrays so changeTrashBin can swap entries without touching
    	// the activity's arrays.
    	mTrashBinFrontBitmap = new Bitmap[3][4];
    	
    	for (int i = 0; i < 4; i++) {
    		mTrashBinBitmap[0][i] = mTossActivity.mTrashBinBitmap[0][i];
    		mTrashBinFrontBitmap[0][i] = mTossActivity.mTrashBinFrontBitmap[0][i];
    	}
    	
    	for (int i = 0; i < 4; i++) {
    		mTrashBinBitmap[1][i] = mTossActivity.mTrashBinBitmap[1][i];
    		mTrashBinFrontBitmap[1][i] = mTossActivity.mTrashBinFrontBitmap[1][i];
    	}
    	
    	for (int i = 0; i < 4; i++) {
    		mTrashBinBitmap[2][i] = mTossActivity.mTrashBinBitmap[2][i];
    		mTrashBinFrontBitmap[2][i] = mTossActivity.mTrashBinFrontBitmap[2][i];
    	}
    	
    	//load number bitmap object
    	mNumberBitmap = new Bitmap[10];
    	for (int i = 0; i < 10; i++){
        	mNumberBitmap[i] = mTossActivity.mNumberBitmap[i];
        }
    	
    	// Digit size comes from digit 0 and is used for every digit.
    	nNumWidth = mNumberBitmap[0].getWidth();
    	nNumHeight = mNumberBitmap[0].getHeight();
    	
    	mScoreBitmap = mTossActivity.mScoreBitmap;
    	mLeftBitmap = mTossActivity.mLeftBitmap;
    	mTimerBitmap = mTossActivity.mTimerBitmap;
    	mTimerFullBitmap = mTossActivity.mTimerFullBitmap;
    	mTimerEmptyBitmap = mTossActivity.mTimerEmptyBitmap;
    	mTimesUpBitmap = mTossActivity.mTimesUpBitmap;
    }
    
    //change trash bin (NG sign is shown or not)
    private void changeTrashBin(int newStage) {
    	// Stage 4 switches both bin bodies and bin fronts to the activity's NoSign set; any other
    	// stage restores the normal set. The change shows once initNewGame redraws the static
    	// layer.
    	if (newStage == 4) {
        	//load NO SIGN trash bin bitmap object
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[0][i] = mTossActivity.mNoSignTrashBinBitmap[0][i];
        		mTrashBinFrontBitmap[0][i] = mTossActivity.mNoSignTrashBinFrontBitmap[0][i];
        	}
        	
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[1][i] = mTossActivity.mNoSignTrashBinBitmap[1][i];
        		mTrashBinFrontBitmap[1][i] = mTossActivity.mNoSignTrashBinFrontBitmap[1][i];
        	}
        	
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[2][i] = mTossActivity.mNoSignTrashBinBitmap[2][i];
        		mTrashBinFrontBitmap[2][i] = mTossActivity.mNoSignTrashBinFrontBitmap[2][i];
        	}
    	} else {
        	//load normal trash bin bitmap object
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[0][i] = mTossActivity.mTrashBinBitmap[0][i];
        		mTrashBinFrontBitmap[0][i] = mTossActivity.mTrashBinFrontBitmap[0][i];
        	}
        	
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[1][i] = mTossActivity.mTrashBinBitmap[1][i];
        		mTrashBinFrontBitmap[1][i] = mTossActivity.mTrashBinFrontBitmap[1][i];
        	}
        	
        	for (int i = 0; i < 4; i++) {
        		mTrashBinBitmap[2][i] = mTossActivity.mTrashBinBitmap[2][i];
        		mTrashBinFrontBitmap[2][i] = mTossActivity.mTrashBinFrontBitmap[2][i];
        	}    		
    	}
    }
    //Get next trash
    private boolean generateNextTrash() {
        //all trashes are deleted?
        if (nCurrentTrashIndex < nTrashCount) {
        	// Takes the next queue entry; values are 1-based trash numbers, hence the - 1 below.
        	// When the queue is used up it returns false and keeps the previous trash, which
        	// update() treats as the end of the level.
        	nTrashIndex = nTrashQueue[nCurrentTrashIndex];
        	nCurrentTrashIndex++;
        } else {
        	return false;
        }

        mTrashBitmap = new Bitmap[6];
        for (int i = 0; i < 6; i++){
        	mTrashBitmap[i] = mTossActivity.mTrashBitmap[nTrashIndex - 1][i];
        }
        
    	nBallWidth = mTrashBitmap[0].getWidth();
    	nBallHeight = mTrashBitmap[0].getHeight();

        //Calculate Y position
        for (int i = 0; i < 3; i++) {
        	// A quarter of the row's bin height above its ground line, with row sizes taken from
        	// bin type 1.
        	nTrashLimitY[i] = nGroundLevel[i] - mTrashBinBitmap[i][0].getHeight() / 4;
        }
 
    	return true;
    }
    

    /**
     * While the menu is visible it takes every touch. bTouchDown is cleared on ACTION_UP even when
     * touch_up did not throw, and returning true keeps the rest of the gesture coming here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        if ((mMenuView != null) && mMenuView.bVisible) {
        	mMenuView.onTouchEvent(event);
        	return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_down(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                break;

            case MotionEvent.ACTION_UP:
                touch_up(x, y);
                bTouchDown = false;
                break;
        }

        return true;
    }
       
    protected void onNewGame() { 
    	return;
    }
    
    protected void onExit() {
		mTossActivity.finish();
    }	
	
	/**
	 * Only marks the game over and hides the level button; it does not call update().
	 */
	protected void QueryExit() {
		mMode = GAME_OVER;
		mTossActivity.ShowLevelButton(false);
		return ;
	}   

	/**
	 * Must be called before initTossView and initMenuView, which read from the activity.
	 */
	public void setActivity(TossActivity newActivity) {
		mTossActivity = newActivity;
	}
	
	public int getStage() {
		return nStage;
	}
	
	/**
	 * Only a change into RUNNING calls update(), so setting RUNNING again does not start a second
	 * chain; & on two booleans gives the same result as && here.
	 */
	public void setMode(int newMode) {
		int oldMode = mMode;
		mMode = newMode;
		if ((newMode == RUNNING) & (oldMode != RUNNING)) {
			update();
		}
	}

    /**
     * Advances the state machine one step per call. Each step that continues queues the next call
     * through mRedrawHandler.sleep, which replaces any queued call, so at most one is pending. A
     * 26-step throw plays for about 1.3 s at 50 ms a frame.
     */
    public void update() {	
        if ((mMode == RUNNING) || (mMode == VOMIT)){
        	invalidateView();
        	mRedrawHandler.sleep(50);
            nBallIndex++;
            // End of path: the touch sound plays only for a landing outside a bin, then the
            // landing frames follow.
            if (nBallIndex >= nPathCount) {
            	//play touch sound
            	if (!bInTrashBin) {
            		mSoundManager.playSound(ID_SOUND_TOUCH);
            	}
            	
            	//Go to bouncing state
            	nBouncingIndex = 1;   
            	mMode = BOUNCING;
            	invalidateView();
            	mRedrawHandler.sleep(50);
            }
        } else if (mMode == BOUNCING) {
        	invalidateView();
        	mRedrawHandler.sleep(100);        	
        	nBouncingIndex++;
            if (nBouncingIndex >= 2) { //Bouncing a few times
           		mMode = BOUNCING_END;
            	invalidateView();
            	mRedrawHandler.sleep(500);        	
            }
        } else if (mMode == BOUNCING_END) {
        	// A wrong bin becomes a VOMIT flight from where the trash stopped, with drift and
        	// offset cleared so it rises straight up; only after that flight lands is the trash
        	// counted off below.
        	if (bVomit) {
        		mSoundManager.playSound(ID_SOUND_VOMIT);
        		bVomit = false;
        		nBounceOffset = 0;
        		fThrowAngle = 0.0;
        		calculateVomitPath(nLastBallX, nLastBallY);
        		mMode = VOMIT;
            	mRedrawHandler.sleep(100);        	        		
        	} else {
            	nTrashLeftCount--;
            	updateBackground();
        		mMode = GAME_OVER;
            	invalidateView();
            	mRedrawHandler.sleep(500);        		
        	}
        } else if (mMode == TIMES_UP) {
        	// Time up sets the score to 0 and waits 2 s with the overlay before the GAME_OVER step
        	// ends the level.
        	bTimesUp = true;
        	nTrashInCount = 0;
        	mSoundManager.playSound(ID_SOUND_TIMES_UP);
        	invalidateView();
        	mMode = GAME_OVER;
        	mRedrawHandler.sleep(2000);
        	
        } else if (mMode == GAME_OVER) {
        	// Clears per-trash flags before the next throw or the result screen.
        	bInTrashBin = false;
        	bVomit = false;
        	
        	if (bTimesUp || !generateNextTrash()) { // Game is over? 
                // Percentage of trash that scored, by integer division: 4 of 5 gives 80. It is
                // saved under the stored level index before the pass check.
                int nScore = nTrashInCount * 100 / nTrashCount;
                
                mTossActivity.SaveLevelScore(nLevel + (nStage - 1) * 100, nScore);
                
        		if (bTimerMode) {
        			killTimer(0);
        		}
                
                //success more than 70%
                if (nScore >= TossActivity.SCORE_PASS) { 
                	// After level 20 comes level 1 of the next stage; index 501 follows stage 5
                	// level 20, so it means the last level was passed and the win message replaces
                	// the result.
                	int nextlevel = nLevel + 1;
                	int nextstage = nStage;
                	int nNextLevel;
                	
                	if (nextlevel > 20) {
                		nextlevel = 1;
                		nextstage ++;
                	}
                	
                	nNextLevel = nextlevel + (nextstage - 1) * 100;
                	if (nNextLevel == 501) {
                		mSoundManager.playSound(ID_SOUND_WIN);
                		mMenuView.setVisible(true);
                		mMenuView.showWinMessage();
                		mMenuView.invalidateView();
                		return;
                	}
                	
                	//Unlock next level
                	mTossActivity.SaveLevelScore(nNextLevel, 1);
                }

                // Level-end screen: level button hidden, ad shown and the menu drawn with this
                // level's score; no further update is queued.
                invalidateView();
				mTossActivity.ShowLevelButton(false);
				mTossActivity.showAdView();
                
				mMenuView.setVisible(true);
				mMenuView.setLevel(nStage, nLevel);
				mMenuView.setScore(nScore, 100);
				mMenuView.showStageFailedMessage(false);				
                mMenuView.invalidateView();
                
                return;
            } else {
            	// The next trash is loaded; READY queues nothing and waits for a swipe.
            	mMode = READY;
            	invalidateView();
            }
        }
    }
    
	/**
	 * Sums stars over levels 1 to 20 of a stage from stored scores: under 80 gives 0, 80 to 89
	 * one, 90 to 99 two, 100 or more three. Scores of 85 and 100 give 1 + 3 = 4; a stage holds at
	 * most 60.
	 */
	private int GetStageStars(int stage) {
	    	int nStars = 0;
	    	
		    for (int i =0 ; i < 20 ; i++){
		    	int level = i + 1;
		    	int score = mTossActivity.LoadLevelScore((stage - 1) * 100 + level);
		    	int star;
		    	
		    	if (score < 80) {
		    		star = 0;
		    	} else if (score < 90) {
		    		star = 1;
		    	} else if (score < 100) {
		    		star = 2;
		    	} else {
		    		star = 3;
		    	}
			 	
			 	nStars += star;
		    }
		    
		    return nStars;	    	
	}    

	/**
	 * Counts levels 1 to 20 of the stage whose stored score reaches SCORE_PASS.
	 */
	private int GetClearedLevelCount(int stage) {
	    	int nClearCount = 0;
	    	
		    for (int i =0 ; i < 20 ; i++){
		    	int level = i + 1;
		    	int score = mTossActivity.LoadLevelScore((stage - 1) * 100 + level);
			 	
			 	if (score >= TossActivity.SCORE_PASS) {
			 		nClearCount++;
			 	}
		    }
		    
		    return nClearCount;	    	
	}

	/**
	 * Draws at once on the calling thread by locking the surface and calling onDraw directly.
	 * lockCanvas returns null while there is no surface, and then nothing is drawn. Because onDraw
	 * also runs the collision test, each call during RUNNING can change game state.
	 */
	public void invalidateView() {
		if (holder != null) {
		    Canvas canvas = holder.lockCanvas(); 
            if (canvas != null){
            	synchronized (holder) { 
            		onDraw(canvas); 
            	} 
            	holder.unlockCanvasAndPost(canvas); 
            } 
        }	
	}
	
	/**
	 * The rectangle is ignored and the whole frame is redrawn.
	 */
	public void invalidateView(Rect rect) {
		invalidateView();
	}
	
	/**
	 * Paints black at alpha 196 of 255, about 77% dark, over the locked canvas without drawing the
	 * game first.
	 */
	public void dimBackground() {
	    Canvas canvas = holder.lockCanvas(); 
        if (canvas != null){
        	synchronized (holder) {
        		//dim out the screen
            	canvas.drawARGB(196, 0, 0, 0); 
        	} 
        	holder.unlockCanvasAndPost(canvas); 
        }		
	}
	
	
	/**
	 * Layers each frame: static layer, time bar in stage 5, the trash for the current mode, nearer
	 * bins over it, and last the front of the bin it sits in. In RUNNING it also detects and
	 * scores bin collisions, so it must run for each path step.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		int x, y;
		int nWidth, nHeight; 
		int nRotateIndex;
		int nRow, nType;
		Rect rectBall;
		Rect rectTrash;
		Rect rectTrashCore;
		RectF rectCanvas;
		boolean bFallingDown = false;
		
    	rectTrash = new Rect();
    	rectTrashCore = new Rect();

    	super.onDraw(canvas);
    	
        //draw background
    	canvas.drawBitmap(mDrawBitmap, 0, 0, mPaint);

    	//draw timer bar
    	if (bTimerMode) {
    		canvas.drawBitmap(mTimerBarBitmap, nTimerBarX, nTimerBarY, mPaint);
    	}
    	
    	//Draw trash
        if (mMode == RUNNING) {
        	// The rotation frame follows the path index, and x adds drift times step plus any rim
        	// offset: a drift of 3.0 at step 10 moves the trash 30 pixels sideways.
        	nRotateIndex = nBallIndex % 6;
        	x = nBallPosX[nBallIndex] + (int)(fThrowAngle * nBallIndex) + nBounceOffset; 
        	y = nBallPosY[nBallIndex];
        	
        	//Keep it in the front of trash bin
        	if (bInTrashBin) {
        		
        		// Inside a bin the trash is held at the bin's centre x and kept a quarter of its
        		// height above the row limit.
        		x = nTrashBinX[nTargetTrashBin];
        		y = Math.min(nTrashLimitY[nVelocity - 1] - nBallHeight /4, y);
        	}
        	
        	// Falling means not higher than in the last frame; collisions are checked only then,
        	// so a rising throw passes over bins.
        	if (y >= nLastBallY) {        	//Decide it's falling down or not
        		bFallingDown = true;
        	}
        	
        	// Scaled size for this step; the scale is saved for the frames that follow the path.
        	nWidth = (int)(nBallWidth * fZoomFactor[nBallIndex]);
        	nHeight = (int)(nBallHeight * fZoomFactor[nBallIndex]);
        	fLastZoomFactor = fZoomFactor[nBallIndex];
        	
            rectBall = new Rect(0, 0, nBallWidth, nBallHeight);
            rectCanvas = new RectF(x - nWidth / 2, y - nHeight / 2, 
            					   x + nWidth / 2, y + nHeight / 2);
	    			
            //Draw trash
            canvas.drawBitmap(mTrashBitmap[nRotateIndex], rectBall, rectCanvas, mPaint);
            
            //Reset hit rect
            rectTrash.set(x - nWidth / 2, y - nHeight / 2, 
            		x + nWidth / 2, y + nHeight / 2);
            
            //Shrink trash rect as 1/4 scale
            rectTrashCore.set(x - (nWidth / 4), y - (nHeight / 4), 
            		x + nWidth / 4, y + nHeight / 4);
            
            //Collsion check with trash bins
            for (int i = 0; (i < nTrashBinCount) && bFallingDown; i++) {
            	// Only bins in the throw's row can be hit; bins in nearer rows are drawn again
            	// over the trash, so a throw to a row further back passes behind them.
            	Rect rectTemp;
            	int x1, x2, y1, y2;
            	
            	if (nTrashBinRow[i] == nVelocity) {
            		rectTemp = new Rect(rectTrashBin[i]);
                    // The inner zone is the middle two thirds of the bin across, and entry counts
                    // only while the trash centre is above a line a sixth of the way down.
                    x1 = rectTrashBin[i].left + rectTrashBin[i].width() / 6;
                    x2 = rectTrashBin[i].right - rectTrashBin[i].width() / 6;
                    y1 = rectTrashBin[i].top + rectTrashBin[i].height() / 6;
                    y2 = rectTrashBin[i].bottom - rectTrashBin[i].height() / 6;

            		//Collide with the inner part of the trash bin
                    if (Rect.intersects(rectTrashCore, rectTrashBin[i]) && (x > x1) && (x < x2) && (y < y1)) {
                    
	            		//allow collision when not in front of trash bins
	            		if (!bInTrashBin) {
	            			// Scores only on the first entry, since bInTrashBin is set right
	            			// after, so a repeated redraw cannot score twice. Trash 5, for
	            			// example, maps to bin type 1 and scores only there; any other bin
	            			// sets bVomit.
	            			if (nTrashBinType[i] == nTrashType[nTrashIndex - 1]){
	            				nTrashInCount++;
	            				mSoundManager.playSound(ID_SOUND_SCORE);
	            			} else {
	                        	mSoundManager.playSound(ID_SOUND_WRONG);                    
	            				bVomit = true;
	            			}
	                        
	                        mTossActivity.Vibrate(50);
                        }
	            		bInTrashBin = true;
	            		
	            		nTargetTrashBin = i;
	            		
	            		// Trash that fits wholly inside the bin needs no nudge.
	            		if (rectTrashBin[i].contains(rectTrash)) {
	            			continue;
	            		}  

	            		//Calculate pop-up when side hit
	                    if (x > rectTrashBin[i].left + rectTrashBin[i].width() * 2 / 3) {
	                    	// Entering through the right or left third of the opening nudges the
	                    	// trash toward the middle by a quarter of its width and replays a
	                    	// short hop from here.
	                    	nBounceOffset = -nBallWidth / 4;
            	    		calculatePopUpPath(x, y);
	                    }
	                                        
	                    if (x < rectTrashBin[i].left + rectTrashBin[i].width() * 1 / 3) {
	                    	nBounceOffset = + nBallWidth / 4;
            	    		calculatePopUpPath(x, y);
	                    }
                    } else if (!bInTrashBin && Rect.intersects(rectTrashCore, rectTrashBin[i]) && (y < y1)) {
                    	//hit
                    	nPopUpCount++;
                    	
                    	// Touching the bin above the rim line outside the inner zone is a rim hit.
                    	// Near the right edge the trash is pushed and drifts right, near the left
                    	// edge left, each with a short hop; a hit between the two edge zones only
                    	// adds to nPopUpCount.
                    	if (x > rectTrashBin[i].right - rectTrashCore.width()) { //right edge
        	            		mTossActivity.Vibrate(20);
                            	nBounceOffset = nBallWidth / 4;
                            	fThrowAngle = Math.abs(fThrowAngle);
                            	mSoundManager.playSound(ID_SOUND_HIT);
            	    			calculatePopUpPath(x, y);
                    	} else if (x < rectTrashBin[i].left + rectTrashCore.width()) { //left edge
            	            	mTossActivity.Vibrate(20);
                            	nBounceOffset = -(nBallWidth / 4);
                            	fThrowAngle = -1.0 * Math.abs(fThrowAngle);
                            	mSoundManager.playSound(ID_SOUND_HIT);
            	    			calculatePopUpPath(x, y);
                    	}
                    	
                    	// From the second rim hit on, offset and drift shrink: on the second hit a
                    	// drift of 4.0 becomes 2.0.
                    	if (nPopUpCount > 1) {
                    		nBounceOffset /= nPopUpCount;
                    		fThrowAngle /= nPopUpCount;
                    	}
                    }
            	} else {
            		//Redraw nearer trash bins over the trash
        			if (nVelocity > nTrashBinRow[i]) {
                    	// A larger nVelocity is a row further back, so bins in lower-numbered rows
                    	// stand in front of the trash.
                    	int xx, yy;
                    	
                    	//draw trash bins
                    	nType = nTrashBinType[i] - 1;
                    	nRow = nTrashBinRow[i] - 1;
                    	xx = nTrashBinX[i] - mTrashBinBitmap[nRow][nType].getWidth() / 2;
                    	yy = nTrashBinY[i] - mTrashBinBitmap[nRow][nType].getHeight() / 2;
                    	canvas.drawBitmap(mTrashBinBitmap[nRow][nType], xx, yy, mPaint);
        			}
            	}
            }
            
            // Kept for the next frame's falling test and as the start of the landing and vomit
            // steps.
            nLastBallX = x;
            nLastBallY = y;
        } else if (mMode == VOMIT){
        	//Only draw floating trash
        	nRotateIndex = nBallIndex % 6;
        	// The vomit flight has no drift or collision; once it starts to fall the trash leaves
        	// the bin, so the bin front is no longer drawn over it.
        	x = nBallPosX[nBallIndex]; 
        	y = nBallPosY[nBallIndex];
        
        	if (y > nLastBallY) {        	//Decide it's falling down or not
        		bInTrashBin = false;
        	}
        	        	
        	nWidth = (int)(nBallWidth * fLastZoomFactor);
        	nHeight = (int)(nBallHeight * fLastZoomFactor);
        	
            rectBall = new Rect(0, 0, nBallWidth, nBallHeight);
            rectCanvas = new RectF(x - nWidth / 2, y - nHeight / 2, 
            					   x + nWidth / 2, y + nHeight / 2);
	    			
            //Draw trash
            canvas.drawBitmap(mTrashBitmap[nRotateIndex], rectBall, rectCanvas, mPaint);
            
            nLastBallX = x;
            nLastBallY = y;        	
        } else if ((mMode == BOUNCING) || (mMode == BOUNCING_END)) {
        	// Landing frames draw at the last position and scale; BOUNCING_END shows frame 0, and
        	// an odd bounce index lifts the trash 4 pixels.
        	nRotateIndex = nBallIndex % 6;
        	
        	if (mMode == BOUNCING_END) {
        		nRotateIndex = 0;
        	}
        	
        	x = nLastBallX;
        	y = nLastBallY - (nBouncingIndex % 2) * 4;
        	nWidth = (int)(nBallWidth * fLastZoomFactor);
        	nHeight = (int)(nBallHeight * fLastZoomFactor);
        	
            rectBall = new Rect(0, 0, nBallWidth, nBallHeight);
            rectCanvas = new RectF(x - nWidth / 2, y - nHeight / 2, 
            					   x + nWidth / 2, y + nHeight / 2);

            //Draw trash
            canvas.drawBitmap(mTrashBitmap[nRotateIndex], rectBall, rectCanvas, mPaint);
                        
            //Redraw nearer trash bins over the trash
        	for (int i = 0; i < nTrashBinCount; i++) { 
        		if (nVelocity > nTrashBinRow[i]) {
	            	//draw trash bins
	            	nType = nTrashBinType[i] - 1;
	            	nRow = nTrashBinRow[i] - 1;
	            	x = nTrashBinX[i] - mTrashBinBitmap[nRow][nType].getWidth() / 2;
	            	y = nTrashBinY[i] - mTrashBinBitmap[nRow][nType].getHeight() / 2;
	            	canvas.drawBitmap(mTrashBinBitmap[nRow][nType], x, y, mPaint);        			
        		}
            }
        } else if (mMode == READY) {
        	// Drawing READY clears the rim count, offset and last y so the next throw starts
        	// fresh; the trash is drawn unscaled, centred on the start point.
        	nPopUpCount = 0;
        	nBounceOffset = 0;
        	x = nStartX - nBallWidth / 2;
        	y = nStartY - nBallHeight / 2;
        	nLastBallY = TossActivity.nScreenHeight;
        	
            canvas.drawBitmap(mTrashBitmap[0], x, y, mPaint);          	
        } else if (bTimesUp) {
        	//dim out the screen
        	canvas.drawARGB(196, 0, 0, 0);
     	
        	// Any other mode with time up dims the screen, centres the times-up image and returns
        	// before the bin front is drawn.
        	x = (TossActivity.nScreenWidth - mTimesUpBitmap.getWidth()) / 2;
        	y = (TossActivity.nScreenHeight - mTimesUpBitmap.getHeight()) / 2;
        	
        	canvas.drawBitmap(mTimesUpBitmap, x, y, mPaint);
        	
        	return;
        }

        //draw trash bin front
        if (bInTrashBin) {
            // Drawn last, over the trash, so the trash appears inside the bin.
            nRow = nTrashBinRow[nTargetTrashBin] - 1;
            nType = nTrashBinType[nTargetTrashBin] - 1;
            x = nTrashBinX[nTargetTrashBin] - mTrashBinFrontBitmap[nRow][nType].getWidth() / 2;
            y = nTrashBinY[nTargetTrashBin] - mTrashBinFrontBitmap[nRow][nType].getHeight() / 2;
        	canvas.drawBitmap(mTrashBinFrontBitmap[nRow][nType], x, y, mPaint);          		
        }        
    }

	// OnDraw subroutines 
	//*********************************************************************

	//Show number in canvas surface
	private void showValue(Canvas canvas, int nValue, int x, int y) {
		// Draws a non-negative integer as digit images centred on x and y, with negatives shown as
		// 0; three digits 20 pixels wide start 30 pixels left of x.
		String strNum;
		int nLen;
		int startX, startY;
		
		strNum = String.valueOf((nValue < 0) ? 0: nValue);
		nLen = strNum.length();
    	startX = x - (nNumWidth * nLen) / 2;
    	startY = y - nNumHeight / 2;
				
		for (int digit = 0; digit < nLen; digit++) {
			char chNum = strNum.charAt(digit);
			int nNum = chNum - '0';
			canvas.drawBitmap(mNumberBitmap[nNum], 
					startX + nNumWidth * digit, startY, mPaint);				
		}
			
	}

	private Bitmap createTimerBar(int nTime) {
		int nWidth, nHeight;
		Bitmap timebarBitmap;
		
		Rect rectTimeBar;
		Rect rectCanvas;
		
		// Filled width is proportional to time left: a 200-pixel bar with 30 of 60 s left fills
		// 100 pixels, and negative time draws an empty bar.
		nWidth = mTimerFullBitmap.getWidth() * Math.max(0, nTime) / nTotalTime;
		nHeight = mTimerFullBitmap.getHeight();
		
		
		
		// Each call creates a new bitmap: the empty bar underneath, then the left part of the full
		// bar copied over it.
		timebarBitmap = Bitmap.createBitmap(mTimerFullBitmap.getWidth(), 
				       mTimerFullBitmap.getHeight(), 
			           Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(timebarBitmap);
		rectTimeBar = new Rect(0, 0, nWidth, nHeight);
		rectCanvas = new Rect(0, 0, nWidth, nHeight);
        canvas.drawBitmap(mTimerEmptyBitmap, 0, 0, null);
		canvas.drawBitmap(mTimerFullBitmap, rectTimeBar, rectCanvas, null);		
		
		return timebarBitmap;	
	}

	//touch action subfunctions
	//*********************************************************************
	
	private void touch_down(int x, int y) {
        // A swipe must start on the trash at its start point; the hit area is widened by a quarter
        // of the trash width on each side but not vertically. It starts only in READY with no
        // swipe in progress, though the start time is recorded on every down.
        Rect rectTrash;
        
        rectTrash = new Rect();
        //Set trash as hit rect
        rectTrash.set(nStartX - nBallWidth / 2, nStartY - nBallHeight / 2,
                   nStartX + nBallWidth / 2, nStartY + nBallHeight / 2);

        //Widen trash hit region by a quarter on each side
        rectTrash.left -= nBallWidth / 4;
        rectTrash.right += nBallWidth / 4;
        dwTouchDownTicks = System.currentTimeMillis();
        if (rectTrash.contains(x, y)  && mMode == READY && !bTouchDown) {
        	bTouchDown = true;
            nMoveCount = 0;
        	nFirstX = x;
        	nFirstY = y;
        }		
	}

	private void touch_move(int x, int y) {
		if (bTouchDown) {
			// A long or slow swipe is thrown before lift-off, once the move count reaches
			// nMoveCountLimit or 500 ms have passed; touch_up then clears bTouchDown, so later
			// moves are ignored.
			nMoveCount++;
			//Start throwing trash when finger moved too long?
			if ((nMoveCount >= nMoveCountLimit) 
				|| (System.currentTimeMillis() - dwTouchDownTicks > 500)) {
				touch_up(x, y);
			}
		}
	}
	
	private void touch_up(int x, int y) {
    	// A throw needs a swipe in progress that is longer than half the trash height.
    	nLastX = x;
    	nLastY = y;
    	int nDistance;

		//Must be a valid touch up
        nDistance = (int)Math.sqrt((nLastX - nFirstX) * (nLastX - nFirstX)
				 + (nLastY - nFirstY) * (nLastY - nFirstY));
    	// Sideways drift is the horizontal swipe / 20: 60 pixels to the right gives 3.0 pixels per
    	// step.
    	if (bTouchDown & (nDistance > nBallHeight / 2)) {
       	//Regenerate angle and velocity
        	fThrowAngle = (nLastX - nFirstX) / 20.0;

        	// Upward travel picks the row: with a 40-pixel trash, more than 120 pixels gives row
        	// 3, more than 80 row 2, anything else row 1.
        	if (nFirstY - nLastY > nBallHeight * 3) {
        		nVelocity = 3;
        	} else if (nFirstY - nLastY > nBallHeight * 2) {
        		nVelocity = 2;
        	} else {
        		nVelocity = 1;
        	}

        	//Row not enabled, get lower row
        	if ((nVelocity == 3) && !bVelocityEnable[nVelocity - 1]) {
        		// A disabled row falls back to a nearer one first and only then to one further
        		// back: with only row 3 enabled, a row-1 swipe moves to 2 and then to 3.
        		nVelocity = 2;
        	}
        	if ((nVelocity == 2) && !bVelocityEnable[nVelocity - 1]) {
        		nVelocity = 1;
        	}

        	//Row not enabled, get higher row
        	if ((nVelocity == 1) && !bVelocityEnable[nVelocity - 1]) {
        		nVelocity = 2;
        	}
        	if ((nVelocity == 2) && !bVelocityEnable[nVelocity - 1]) {
        		nVelocity = 3;
        	}
        	
            // The path is rebuilt for the chosen row before RUNNING starts the update chain.
            calculateThrowPath();
            mMode = RUNNING;
            nBallIndex = 0;
            update();
            bTouchDown = false;
    	}		
	}

	//Read level data
	private int     nProfileFileSize;
	private byte    lpProfileData[];
	
	private void readLevelData(int nLevel) {
    	int nRow, nColumn;
    	int nLevelIndex;
    	String strLevelName;

    	// The asset name is the stored level index padded to three digits: index 7 reads
    	// level_007.txt, index 105 reads level_105.txt.
    	nLevelIndex = nLevel + (nStage - 1) * 100;
    	
		if (nLevelIndex < 10) {
			strLevelName = "level_00" + nLevelIndex + ".txt";
    	} else if (nLevelIndex < 100) {
			strLevelName = "level_0" + nLevelIndex + ".txt";
    	} else {
			strLevelName = "level_" + nLevelIndex + ".txt";
    	}
    	
    	//Read level data from asset
    	try {
    		InputStream fis = mTossActivity.getAssets().open(strLevelName);
    		// available() is taken as the size, and the bytes are read with one read call.
    		nProfileFileSize = fis.available();
    		lpProfileData = new byte[nProfileFileSize];
    		fis.read(lpProfileData);
    		fis.close();
    	} catch (FileNotFoundException exception) {
    		// If the asset cannot be opened or read, the previous level's data stays in place.
    		System.out.println("FileStreamsTest: " + exception);
    		
    		//File not exist or open failed
    		return;
    	} catch (IOException ioException) {
    		System.err.println("FileStreamsTest: " + ioException);
    		
    		//File not exist or open failed
    		return;
    	}
		
		// Missing keys fall back to 5 trash and 1 bin; the left count starts at the total.
		nTrashCount = getLevelItemInt("Scheme", "TrashCount", 5);
        nTrashBinCount = getLevelItemInt("Scheme", "TrashBinCount", 1);
        nTrashLeftCount = nTrashCount;

    	// Rows are enabled again only for rows that hold a bin in this level.
    	for (int i = 0; i < 3; i++) {
    		bVelocityEnable[i] = false;
    	}
    			
		//Read trash bin profile
    	for (int i = 1; i <= nTrashBinCount; i++) {
    		String strTrashBinName = "TrashBin_" + i;
    		
    		nRow = getLevelItemInt(strTrashBinName, "Row", 1);
    		nColumn = getLevelItemInt(strTrashBinName, "Column", 2);
    		
    		// A missing bin entry defaults to row 1, the middle column and type 0.
    		nTrashBinType[i - 1] = getLevelItemInt(strTrashBinName, "TrashBinType", 0);
        	nTrashBinRow[i - 1] = nRow;
        	bVelocityEnable[nRow - 1] = true;

    		//Change position
    		if (nColumn == 1) { //left
    			// Left column: the bin's edge meets the screen edge, and rows further back move in
    			// by an extra quarter bin width, so an 80-pixel bin sits at x 40 in row 1 and 60
    			// in rows 2 and 3. The middle column is the screen centre.
    			nTrashBinX[i - 1] = mTrashBinBitmap[nRow - 1][0].getWidth() / 2;
    			if (nRow > 1) {
    				nTrashBinX[i - 1] += mTrashBinBitmap[nRow - 1][0].getWidth() / 4;
    			}
    		} else if (nColumn == 2) { //middle
    			nTrashBinX[i - 1] = nBackgroundWidth / 2;
    		} else { //right
    			// The right column mirrors the left; each bin is then centred vertically so its
    			// bottom rests on its row's ground line.
    			nTrashBinX[i - 1] = nBackgroundWidth - mTrashBinBitmap[nRow - 1][0].getWidth() / 2;
    			if (nRow > 1) {
    				nTrashBinX[i - 1] -= mTrashBinBitmap[nRow - 1][0].getWidth() / 4;
    			}
    		}
    		
    		//Calculate Y position
    		nTrashBinY[i - 1] = nGroundLevel[nRow - 1] - mTrashBinBitmap[nRow - 1][0].getHeight() / 2;
    	}
    		
    	//Read trash profile
    	nCurrentTrashIndex = 0;
    	
    	// The trash queue restarts at its first entry and the score at zero.
    	nTrashInCount = 0;
    	getTrashQueue();
    	
       lpProfileData = null;
	}

	/**
	 * Looks up a key in INI-style text: lines end at byte 13, and the byte after each 13 is
	 * skipped, consuming the line feed of a CR LF pair. Names match case-insensitively, the first
	 * line after the section header whose key matches wins, and the default is returned otherwise.
	 * Bytes are cast straight to char, so only single-byte text reads as written.
	 */
	private String  getPrivateProfileString(String lpSecName, 
											String lpKeyName, 
											String lpDefaultString) {
		int nPos = 0;
		int i = 0;
		boolean bCheckSectionName = true;
		boolean bCheckKeyName = false;
		boolean bFound = false;
		String szString = "";
		String szTarget = "";
		String szSectionName = "[" + lpSecName + "]";
		
		if (lpDefaultString != null) {
			szString = lpDefaultString;
		}	  
		
		for (nPos = 0; (nPos < nProfileFileSize) && !bFound; nPos++) {
			if (lpProfileData[nPos] != 13) {
				szTarget += ((char)lpProfileData[nPos]);
				i++;
			} else {
				i = 0; 
			}
			
			if (lpProfileData[nPos] == 13) { 
				String lpToken;     
				int nHalfPos;     
				nPos++; 
				
				// Until the header is found, whole lines are compared with [name]; after it, each
				// line is split at its first = into key and value.
				if (bCheckSectionName == true) {  
					if (szSectionName.equalsIgnoreCase(szTarget)) {
						bCheckSectionName = false;         
						bCheckKeyName = true;        
					}     
				} else if (bCheckKeyName == true) {  
					nHalfPos = szTarget.indexOf("=");        
					lpToken = szTarget.substring(0, nHalfPos);       
					szTarget=szTarget.substring(nHalfPos+1);                         
					if (lpKeyName.equalsIgnoreCase(lpToken)) {           
						bCheckKeyName = false;          
						szString = szTarget;
						bFound = true;
					} 
				} 
				
				i = 0;          
				szTarget = "";  
			}  
		}
		
		return szString; 
	}

	/**
	 * The default goes in as text, so a missing key parses back to nDefValue.
	 */
	private int getLevelItemInt(String strSecName, String strKeyName, int nDefValue) {
		String szProfileString = getPrivateProfileString(strSecName, strKeyName, String.valueOf(nDefValue));
		
		return string2Int(szProfileString);
	}

    /**
     * Returns its results through element 0 of the two arrays.
     */
    private void getLevelItemPos(String strSecName, int[] x, int[] y) {
    	x[0] = getLevelItemInt(strSecName, "x", 0);
    	y[0] = getLevelItemInt(strSecName, "y", 0);
    }

    private void getTrashQueue() {
        int nDelimiter;
        String strTrashQueue; 

        // The queue is a comma-separated list such as 3,1,4; entries are read until nTrashCount
        // are filled or the last entry, which has no comma, is reached.
        strTrashQueue = getPrivateProfileString("Trash", "Queue", "1,1,1,1,1");
        
        for (int i = 0; i < nTrashCount; i++){
        	nDelimiter = strTrashQueue.indexOf(",");
        	
        	if (nDelimiter == -1) {
               	nTrashQueue[i] = string2Int(strTrashQueue);
               	break;
        	}
 
        	String strNum = strTrashQueue.substring(0, nDelimiter);
        	nTrashQueue[i] = string2Int(strNum);
        	strTrashQueue = strTrashQueue.substring(nDelimiter + 1);
        }
    }
    
    /**
     * Parses plain decimal digits with no sign or space handling: "42" gives 4 * 10 + 2. Every
     * character is taken as a digit, and an empty string gives 0.
     */
    private int string2Int(String strInt) {
    	int nLen;
    	int nValue = 0;
    	
    	nLen = strInt.length();
    	for (int i = 0; i < nLen; i++){
    		nValue *= 10;
    		nValue += strInt.charAt(i) - '0';
    	}
    	
    	return nValue;
    }

    /**
     * Bundles one bin's centre, images and bounding rectangle.
     */
    private class TrashBin {
    	public int nTrashBinX;
    	public int nTrashBinY;
    	public int nGrandLevel;
    	public Bitmap mTrashBinBitmap;
    	public Bitmap mTrashBinFrontBitmap;
    	public Rect rectTrashBin = new Rect();
    	
    	public TrashBin() {}
    	
    	/**
    	 * mTrashBinBitmap must be assigned first; the rectangle is that image centred on x and y.
    	 */
    	public void initTrashBin(int nTrashBinID, int x, int y) {
    		nTrashBinX = x;
	    	nTrashBinY = y;
	    	
	    	int xx = nTrashBinX - mTrashBinBitmap.getWidth() / 2;
	    	int yy = nTrashBinY - mTrashBinBitmap.getHeight() / 2;
	    	rectTrashBin.set(xx, yy, 
	    			xx + mTrashBinBitmap.getWidth(), 
	    			yy + mTrashBinBitmap.getHeight());
    	}
    }

    
    /**
     * Handler that calls update() after a delay
     */    
    class RefreshHandler extends Handler {
        /**
         * The handler is created with the view, so its messages run update() on the thread that
         * constructed the view.
         */
        @Override
        public void handleMessage(Message msg) {
        	update();
        }

        /**
         * Removing message 0 first keeps at most one update queued, so a new delay replaces the
         * old one.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    
	/**
	 * run() executes on the Timer's own thread, so it only posts the tick to backgroundHandler.
	 */
	class UpdateTimeTask extends TimerTask {

		public int nTimerID;

		public UpdateTimeTask(int nID) {
			nTimerID = nID;
		}

		public void run() {
			backgroundHandler.post(new Runnable() {
				public void run() {
					// A tick that was posted before killTimer stopped its timer is dropped.
					if (bTimerSet[nTimerID]) onTimer(nTimerID);
				}
			});
		}
	}    
    
    /**
     * Initialised with the field declarations, before any constructor body, so the constructors
     * can register on it.
     */
    private SurfaceHolder holder = getHolder();

    /**
     * Bound to the thread that constructs the view; game start, ads and timer ticks are posted
     * through it.
     */
    final Handler backgroundHandler = new Handler();  
    final Runnable mUpdateBackground = new Runnable() {  
          
    	// This runs in the UI thread
    	public void run() {  
                invalidateView();  
        }  
    }; 
    
    //Start a new game
    final Runnable mStartNewGame = new Runnable() {  
        // Polls every 100 ms on a separate thread so the handler thread is not blocked while
        // initTossView is pending; the do-while waits at least 100 ms even when initialisation is
        // done, then starts the game on the handler thread.
        public void run() {
            new Thread(new Runnable() {
                public void run() {
                		//Initialization Wait
                        do {
                                 try {
                                    Thread.sleep(100);
                                  } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                        } while (!bTossViewInitialed);
                       
                        //Init new game on the UI thread
                        backgroundHandler.post(mInitNewGame);
                }  
                }).start(); 
        }          
    };     
    
    final Runnable mInitNewGame = new Runnable() {
        public void run() {
             // Starts the game at the nStage and nLevel already set by initNewGameWithLevel.
             initNewGame(false);
        }
    };

    //Load Advertising
    final Runnable mLoadAdvertising = new Runnable() {  
        // Posted from initNewGame, so the ad is shown after each level set-up.
        public void run() {
             mTossActivity.showAdView();
        }          
    };    
 
	
}

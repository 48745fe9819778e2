/*
 * Draws the end-of-level overlay and reacts to its touches, on top of the game's SurfaceView: a
 * result screen with level, score, stars and buttons, a stage-failed notice, a win notice, or an
 * exit confirmation. The owner must call setActivity and setMainView, then loadAllBitmaps, before
 * setScore or the show methods, because those read the bitmaps and the offsets computed there.
 * Each repaint locks the main view's holder, draws its last game frame dimmed, then the active
 * panel. While a failing score is shown, a handler swaps between two crying icon frames every 500
 * ms.
 */
package com.lannozo.android.toss;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class MenuView {
	/**
	 * Offsets that centre the menu background on the screen, set in loadAllBitmaps; being static,
	 * they are shared by every instance.
	 */
	private static int mXOffset;
	private static int mYOffset;
	/**
	 * Menu panel size, taken from the menu background bitmap; all button layout is computed inside
	 * this box and then shifted by the offsets.
	 */
	private static int nMenuWidth; 
	private static int	nMenuHeight;
	private static int	nBackgroundWidth; 
	private static int	nBackgroundHeight;
	private Bitmap mBackgroundBitmap;
	private Bitmap mQueryBitmap;
	private Bitmap mStageFailedBitmap;
	private Bitmap mWinBitmap;
	private Bitmap mClearedBitmap;
	private Bitmap mFailedBitmap;
	private Bitmap mOkUpBitmap;
	private Bitmap mOkDownBitmap;
	private Bitmap mCancelUpBitmap;
	private Bitmap mCancelDownBitmap;
	private Bitmap mNewPlayUpBitmap;
	private Bitmap mNewPlayDownBitmap;
	private Bitmap mRePlayUpBitmap;
	private Bitmap mRePlayDownBitmap;
	private Bitmap mLevelUpBitmap;
	private Bitmap mLevelDownBitmap;
	private Bitmap mLaughIconBitmap;
	private Bitmap[]	mCryIconBitmap;
	
	private Bitmap mStarBitmap;
	private Rect rectNewPlay;
	private Rect rectRePlay;
	private Rect rectLevelSelect;
	private Rect rectLevel;
	private Rect rectScore;
	private Rect rectStar;
	private Rect rectLaughIcon;
	private Rect rectCryIcon;
	private Rect rectOK;
	private Rect rectCancel;
	private boolean bOkDown;
	private boolean bCancelDown;
	
	private boolean bLevelSelectDown;
	private boolean bRePlayDown;
	private boolean bNewPlayDown;
	/**
	 * While true, update keeps rescheduling itself, so the cry icon keeps alternating.
	 */
	private boolean bCryingMode = false;
	private boolean bQueryExit = false;
	private boolean bShowStageFailed = false;
	private boolean bShowWinMessage = false;
	/**
	 * Gates both drawing and touch handling; touches arriving while this is false are consumed and
	 * ignored.
	 */
	public boolean bVisible = false;
	/**
	 * Index 0 or 1 into mCryIconBitmap, flipped by update.
	 */
	private int		nCryingIndex;
	
	private int		nStage;
	private int     nLevel;
	private int     nScore;
	private int     nStars;
	
	private TossActivity mTossActivity;
	private TossView mMainView;
	
	private final Paint mPaint = new Paint();
	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that builds this object; that thread must have one.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	public MenuView() {
		mPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		// Text size scales with screen width from 24 px at 320 px wide, so a 480-px-wide screen
		// gets 36 px.
		mPaint.setTextSize(TossActivity.nScreenWidth * 24/320);
		mPaint.setARGB(255, 0, 0, 128);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAntiAlias(true);
	}
	public void setActivity(TossActivity newActivity)
	{
		mTossActivity = newActivity;
	}
	public void setMainView(TossView mainView) {
		mMainView = mainView;
	}
	public void setVisible(boolean visible)
	{
		bVisible = visible;
	}
	
	public void setLevel(int newStage, int newLevel)
	{
		nStage = newStage;
		nLevel = newLevel;
	}

	public void setStageStars(int stars)
	{
		nStars = stars;
	}

	/**
	 * Chooses the star bitmap and lays out the bottom buttons. With a passing score, three buttons
	 * are centred with gaps of half a button width; for a menu 300 wide and 60-px buttons the gap
	 * is 30 and the first x is (300-180-60)/2 = 30. Otherwise only two buttons are laid out, and
	 * the crying animation starts. The top of every button is 1.5 button heights above the menu
	 * bottom.
	 */
	public void setScore(int newScore, int newHighScore)
	{
		nScore = newScore;
		int nStar;
		// Stars from the score: below 80 gives 0, 80–89 gives 1, 90–99 gives 2, 100 or more gives
		// 3; 85 picks index 1.
		if(nScore < 80)
			nStar = 0;
		else if(nScore < 90)
			nStar = 1;
		else if(nScore < 100)
			nStar = 2;
		else
			nStar = 3;
		mStarBitmap = mTossActivity.mStarBitmap[nStar];
		int x, y;
		int w = mNewPlayUpBitmap.getWidth();
		int h = mNewPlayUpBitmap.getHeight();
		int nButtonGap = w/2;
		if(nScore >= TossActivity.SCORE_PASS)
		{
			x = (nMenuWidth - w * 3 - nButtonGap * 2) / 2;
			y = nMenuHeight -(3 * h) /2;
			rectLevelSelect = new Rect(x, y, x + mLevelUpBitmap.getWidth(), y + mLevelUpBitmap.getHeight());
			x += mLevelUpBitmap.getWidth() + nButtonGap;
			rectRePlay = new Rect(x, y, x + mRePlayUpBitmap.getWidth(), y + mRePlayUpBitmap.getHeight());
			x += mRePlayUpBitmap.getWidth() + nButtonGap;
			rectNewPlay = new Rect(x, y, x + mNewPlayUpBitmap.getWidth(), y + mNewPlayUpBitmap.getHeight());
			rectLevelSelect.offset(mXOffset, mYOffset);
			rectRePlay.offset(mXOffset, mYOffset);
			rectNewPlay.offset(mXOffset, mYOffset);

			// Clearing this stops the crying loop at its next tick, since update only reschedules
			// while it is true.
			bCryingMode = false;
		}
		else
		{
			x = (nMenuWidth - w * 2 - nButtonGap) / 2;
			y = nMenuHeight -(3 * h) / 2;
			rectLevelSelect = new Rect(x, y, x + mLevelUpBitmap.getWidth(), y + mLevelUpBitmap.getHeight());
			x += mLevelUpBitmap.getWidth() + nButtonGap;
			rectRePlay = new Rect(x, y, x + mRePlayUpBitmap.getWidth(), y + mRePlayUpBitmap.getHeight());
			// An empty rect hides the New Play button: onDraw skips empty rects, and Rect.contains
			// never matches one, so it cannot be pressed.
			rectNewPlay = new Rect(0, 0, 0, 0);
			rectLevelSelect.offset(mXOffset, mYOffset);
			rectRePlay.offset(mXOffset, mYOffset);
			
			x = (nMenuWidth - mCryIconBitmap[0].getWidth()) / 2;
			y = (nMenuHeight - mCryIconBitmap[0].getHeight()) / 2;
			rectCryIcon = new Rect(x, y, x + mCryIconBitmap[0].getWidth(), y + mCryIconBitmap[0].getHeight());
			rectCryIcon.offset(mXOffset, mYOffset);
			
			bCryingMode = true;
			nCryingIndex = 0;
			// Draws the first frame at once and schedules the next swap.
			update();
		}
	}
	
	/**
	 * Shows only an OK button, centred horizontally with its top half a button height above the
	 * menu bottom, so it straddles the panel's lower edge. The three play buttons are emptied so
	 * they neither draw nor respond.
	 */
	public void showWinMessage() {
		bShowWinMessage = true;
		int w = mOkUpBitmap.getWidth();
		int h = mOkUpBitmap.getHeight();
		int x = (nMenuWidth - w) / 2;
		int y = nMenuHeight - h / 2;
		rectOK = new Rect(x, y, x + w , y + h);
		rectOK.offset(mXOffset, mYOffset);
		rectNewPlay = new Rect(0, 0, 0, 0);
		rectRePlay = new Rect(0, 0, 0, 0);
		rectLevelSelect = new Rect(0, 0, 0, 0);
		bCancelDown = false;
		bOkDown = false;
	}
	
	/**
	 * Only a true value rebuilds the layout, leaving a single Level Select button centred at the
	 * bottom; false just clears the flag and keeps the current rects.
	 */
	public void showStageFailedMessage(boolean bStatus)
	{
		bShowStageFailed = bStatus;
		if(bShowStageFailed)
		{
			rectNewPlay = new Rect(0, 0, 0, 0);
			rectRePlay = new Rect(0, 0, 0, 0);
			int x, y;
			x = (nMenuWidth - mLevelUpBitmap.getWidth()) / 2;
			y = nMenuHeight -(3 * mLevelUpBitmap.getHeight()) / 2;
			rectLevelSelect = new Rect(x, y, x + mLevelUpBitmap.getWidth(), y + mLevelUpBitmap.getHeight());
			rectLevelSelect.offset(mXOffset, mYOffset);
		}
	}
	
	public void postInvalidate() {
		
	}
	public void QueryExit() {
		bQueryExit = true;
	}
	/**
	 * Copies bitmap references from the activity and computes all fixed positions. Text and icon
	 * anchors are given for a 320x480 design and scaled to the real screen, so a left of 140
	 * becomes 210 on a 480-px-wide screen. Only left and top of these rects are used, as draw
	 * positions.
	 */
	public void loadAllBitmaps() {
		mBackgroundBitmap = mTossActivity.mMenuBackgroundBitmap;
		nMenuWidth = mBackgroundBitmap.getWidth();
		nMenuHeight = mBackgroundBitmap.getHeight();
		
		mQueryBitmap = mTossActivity.mQueryBitmap;
		mWinBitmap = mTossActivity.mWinBitmap;
		mOkUpBitmap = mTossActivity.mOkUpBitmap;
		mOkDownBitmap = mTossActivity.mOkDownBitmap;
		mCancelUpBitmap = mTossActivity.mCancelUpBitmap;
		mCancelDownBitmap = mTossActivity.mCancelDownBitmap;
		mStageFailedBitmap = mTossActivity.mStageFailedBitmap;
		mClearedBitmap = mTossActivity.mClearedBitmap;
		mFailedBitmap = mTossActivity.mFailedBitmap;
		mNewPlayUpBitmap = mTossActivity.mNewPlayUpBitmap;
		mNewPlayDownBitmap = mTossActivity.mNewPlayDownBitmap;
		mRePlayUpBitmap = mTossActivity.mRePlayUpBitmap;
		mRePlayDownBitmap = mTossActivity.mRePlayDownBitmap;
		mLevelUpBitmap = mTossActivity.mLevelUpBitmap;
		mLevelDownBitmap = mTossActivity.mLevelDownBitmap;
		mLaughIconBitmap = mTossActivity.mLaughIconBitmap;

		mCryIconBitmap = new Bitmap[2];
		for(int i=0; i<2; i++ ) {
			mCryIconBitmap[i] = mTossActivity.mCryIconBitmap[i];
		}
		
		bLevelSelectDown = false;
		bRePlayDown = false;
		bNewPlayDown = false;
		nBackgroundWidth = TossActivity.nScreenWidth;
		nBackgroundHeight = TossActivity.nScreenHeight;
		mXOffset = (nBackgroundWidth - nMenuWidth) / 2;
		mYOffset = (nBackgroundHeight - nMenuHeight) / 2;
		rectLevel = new Rect(140, 32, 0, 0);
		rectLevel.top = rectLevel.top * TossActivity.nScreenHeight / 480;
		rectLevel.left = rectLevel.left * TossActivity.nScreenWidth / 320;
		rectLevel.offset(mXOffset, mYOffset);
		rectScore = new Rect(140, 112, 0, 0);
		rectScore.top = rectScore.top * TossActivity.nScreenHeight / 480;
		rectScore.left = rectScore.left * TossActivity.nScreenWidth / 320;
		rectScore.offset(mXOffset, mYOffset);
		rectStar = new Rect(20, 140, 0, 0);
		rectStar.top = rectStar.top * TossActivity.nScreenHeight / 480;
		rectStar.left = rectStar.left * TossActivity.nScreenWidth / 320;
		rectStar.offset(mXOffset, mYOffset);
		rectLaughIcon = new Rect(204, 132, 0, 0);
		rectLaughIcon.top = rectLaughIcon.top * TossActivity.nScreenHeight / 480;
		rectLaughIcon.left = rectLaughIcon.left * TossActivity.nScreenWidth / 320;
		rectLaughIcon.offset(mXOffset, mYOffset);
		
		// OK and Cancel are centred on one-third and two-thirds of the query bitmap's width,
		// straddling its bottom edge, and are offset by the query bitmap's own centring, not the
		// menu's.
		int w = mOkUpBitmap.getWidth();
		int h = mOkUpBitmap.getHeight();
		int x = mQueryBitmap.getWidth() / 3;
		int y = mQueryBitmap.getHeight() - h / 2;
		int x_offset = (nBackgroundWidth - mQueryBitmap.getWidth()) / 2;
		int y_offset = (nBackgroundHeight - mQueryBitmap.getHeight()) / 2;
		rectOK = new Rect(x - w/2, y, x + w/2 , y + h);
		rectCancel = new Rect(x*2 - w/2, y, x*2 + w/2 , y + h);
		rectOK.offset(x_offset, y_offset);
		rectCancel.offset(x_offset, y_offset);
		
		bCancelDown = false;
		bOkDown = false;
		return ;
	}
	
	/**
	 * Flips the frame, repaints the whole view, and posts itself again after 500 ms, forming a
	 * loop that lasts as long as bCryingMode stays true.
	 */
	public void update() {
		if(bCryingMode) {
			nCryingIndex = (nCryingIndex == 0) ? 1 : 0;
			invalidateView();
			
	        // sleep removes any pending message first, so repeated setScore calls never run
	        // parallel loops.
	        mRedrawHandler.sleep(500);
		}
	}
	
	/**
	 * Always returns true, consuming the event even when the menu is hidden.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();
		if(bVisible == false)
			return true;
		
		switch (e.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// The exit query takes priority: while it is up, only OK and Cancel react and the
			// result buttons are ignored.
			if(bQueryExit) {
				if (rectOK.contains(x, y)) {
					bOkDown = true;
					invalidateView(rectOK);
					break;
				}
				else if (rectCancel.contains(x, y)) {
					bCancelDown = true;
					invalidateView(rectCancel);
					break;
				}
				break;
			}
			else if(bShowWinMessage) {
				if (rectOK.contains(x, y)) {
					bOkDown = true;
					invalidateView(rectOK);
					break;
				}
				break;
			}
			// Checked in the order New Play, Replay, Level Select; the first rect containing the
			// point wins.
			if(rectNewPlay.contains(x, y)) {
				bNewPlayDown = true;
				invalidateView(rectNewPlay);
				break;
			}
			if(rectRePlay.contains(x, y)) {
				bRePlayDown = true;
				invalidateView(rectRePlay);
				break;
			}
			if(rectLevelSelect.contains(x, y)) {
				bLevelSelectDown = true;
				invalidateView(rectLevelSelect);
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			
			if(bQueryExit) {
				// In the exit query, a release on OK finishes the activity. A release on Cancel
				// returns the main view to READY. Any release closes the query.
				if (rectOK.contains(x, y)) {
					bQueryExit = false;
					mTossActivity.finish();
				}
				else if (rectCancel.contains(x, y)) {
					mTossActivity.ShowLevelButton(true);
					mMainView.setMode(TossView.READY);
					bQueryExit = false;
				}
				invalidateView();
				bCancelDown = false;
				bOkDown = false;
				break;
			}
			// Unlike the exit query, OK here acts only if the press also started on it.
			if (bShowWinMessage) {
				if (rectOK.contains(x, y)&&bOkDown) {
					mTossActivity.finish();
					break;
				}
				break;
			}
			
			// A button acts only when both the press and the release fall inside it, so sliding
			// off before release cancels it. New Play passes true to initNewGame, Replay passes
			// false.
			if(bNewPlayDown && rectNewPlay.contains(x, y)) {
				mTossActivity.ShowLevelButton(true);
				bVisible = false;
				mMainView.initNewGame(true);
			}
			else if(bRePlayDown && rectRePlay.contains(x, y)) {
				mTossActivity.ShowLevelButton(true);
				bVisible = false;
				mMainView.initNewGame(false);
			}
			else if(bLevelSelectDown && rectLevelSelect.contains(x, y)) {
				mTossActivity.LevelSelect(mMainView.getStage());
				bVisible = false;
			}
			// Press flags are cleared on every release, whether or not a button fired.
			bLevelSelectDown = false;
			bRePlayDown = false;
			bNewPlayDown = false;
			break;
		}
		
		return true;
	}

	/**
	 * Repaints the whole surface. Nothing is drawn when lockCanvas returns null, for example
	 * before the surface exists.
	 */
	public void invalidateView() {
		if(bVisible)
		{
			SurfaceHolder surfaceHolder = mMainView.getHolder();
			Canvas c = surfaceHolder.lockCanvas();
			if(c != null) {
				synchronized(surfaceHolder) {
					onDraw(c);
				}
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	/**
	 * Locking only the given rect limits the region posted; onDraw still draws everything, and
	 * output outside the rect is clipped.
	 */
	public void invalidateView(Rect rect) {
		if(bVisible) {
			SurfaceHolder surfaceHolder = mMainView.getHolder();
			Canvas c = surfaceHolder.lockCanvas(rect);
			if(c != null) {
				synchronized(surfaceHolder) {
					onDraw(c);
				}
				surfaceHolder.unlockCanvasAndPost(c);
			}
		}
	}
	/**
	 * Paints the overlay from scratch each time: the game frame, a dark veil, then either the exit
	 * query, which returns early, or the menu panel with its message, labels and visible buttons.
	 */
	public void onDraw(Canvas canvas) {
		Resources res = mMainView.getContext().getResources();

		int x, y;
		int x_offset = (nBackgroundWidth - nMenuWidth) / 2;
		int y_offset = (nBackgroundHeight - nMenuHeight) / 2;
		canvas.drawBitmap(mMainView.mDrawBitmap, 0, 0, mPaint);
		// Black at alpha 196 of 255 dims the frozen game frame behind the menu.
		canvas.drawARGB(196, 0, 0, 0);
		
		if(bQueryExit) {
			x = (nBackgroundWidth - mQueryBitmap.getWidth()) / 2;
			y = (nBackgroundHeight - mQueryBitmap.getHeight()) / 2;
			canvas.drawBitmap(mQueryBitmap, x, y, mPaint);
			if(bOkDown) {
				canvas.drawBitmap(mOkDownBitmap, rectOK.left, rectOK.top, mPaint);
			}
			else {
				canvas.drawBitmap(mOkUpBitmap, rectOK.left, rectOK.top, mPaint);
			}
			if(bCancelDown) {
				canvas.drawBitmap(mCancelDownBitmap, rectCancel.left, rectCancel.top, mPaint);
			}
			else {
				canvas.drawBitmap(mCancelUpBitmap, rectCancel.left, rectCancel.top, mPaint);
			}
			
			return;
		}
		else { 
			canvas.drawBitmap(mBackgroundBitmap, mXOffset, mYOffset, mPaint);
		}
		if (bShowStageFailed) {
			x = mXOffset + (nMenuWidth - mStageFailedBitmap.getWidth()) / 2;
			y = mYOffset + mStageFailedBitmap.getHeight() / 4;
			canvas.drawBitmap(mStageFailedBitmap, x, y, mPaint);
		}
		else if(bShowWinMessage) {
			x = mXOffset + (nMenuWidth - mWinBitmap.getWidth()) / 2;
			y = mYOffset + mWinBitmap.getHeight() / 4;
			canvas.drawBitmap(mWinBitmap, x, y, mPaint);
			canvas.drawBitmap(mOkUpBitmap, rectOK.left, rectOK.top, mPaint);
		}

		else if(nScore >= TossActivity.SCORE_PASS) {
			x = mXOffset + (nMenuWidth - mClearedBitmap.getWidth()) / 2;
			y = mYOffset + mClearedBitmap.getHeight() * 5 / 2;
			canvas.drawBitmap(mClearedBitmap, x, y, mPaint);
		}
		else {
			x = mXOffset + (nMenuWidth - mFailedBitmap.getWidth()) / 2;
			y = mYOffset + mFailedBitmap.getHeight() * 5 / 2;
			canvas.drawBitmap(mFailedBitmap, x, y, mPaint);
		}
		
		if (!bShowStageFailed && !bShowWinMessage) {
			// The level label is drawn twice, navy at the anchor and white 2 px up and left, which
			// produces a shadow. Centre alignment makes the anchor the text's horizontal centre
			// and baseline.
			String str = nStage + "-" + nLevel;
			mPaint.setARGB(255, 0, 0, 128);
			canvas.drawText(str, 0, str.length(), rectLevel.left, rectLevel.top, mPaint);
			mPaint.setARGB(255, 255,255,255);
			canvas.drawText(str, 0, str.length(), rectLevel.left - 2, rectLevel.top - 2, mPaint);
			
			if(nScore >= TossActivity.SCORE_PASS) {
				// The paint is left white by the label, so navy is set again before drawing the
				// score.
				mPaint.setARGB(255, 0, 0, 128);
				str = res.getString(R.string.score) + " " + nScore + "%";
				canvas.drawText(str, 0, str.length(), rectScore.left, rectScore.top, mPaint);
				canvas.drawBitmap(mStarBitmap, rectStar.left, rectStar.top, mPaint);
				canvas.drawBitmap(mLaughIconBitmap, rectLaughIcon.left, rectLaughIcon.top, mPaint);
			}
			else {
				// rectCryIcon is only assigned in the failing branch of setScore, which is the
				// branch that also leads here.
				canvas.drawBitmap(mCryIconBitmap[nCryingIndex], rectCryIcon.left, rectCryIcon.top, mPaint);
			}
		}
		
		// Buttons whose rect was emptied by the layout methods are skipped, so each screen shows
		// only its own buttons.
		if(rectNewPlay.isEmpty() == false) {
			if(bNewPlayDown) {
				canvas.drawBitmap(mNewPlayDownBitmap, rectNewPlay.left, rectNewPlay.top, mPaint);
			}
			else {
				canvas.drawBitmap(mNewPlayUpBitmap, rectNewPlay.left, rectNewPlay.top, mPaint);
			}
		}
		if(rectRePlay.isEmpty() == false) {
			if(bRePlayDown) {
				canvas.drawBitmap(mRePlayDownBitmap, rectRePlay.left, rectRePlay.top, mPaint);
			}
			else {
				canvas.drawBitmap(mRePlayUpBitmap, rectRePlay.left, rectRePlay.top, mPaint);
			}
		}
		if(rectLevelSelect.isEmpty() == false) {
			if(bLevelSelectDown) {
				canvas.drawBitmap(mLevelDownBitmap, rectLevelSelect.left, rectLevelSelect.top, mPaint);
			}
			else {
				canvas.drawBitmap(mLevelUpBitmap, rectLevelSelect.left, rectLevelSelect.top, mPaint);
			}
		}
	}
	/**
	 * Runs update on its thread's looper each time the delayed message arrives, which drives the
	 * crying animation.
	 */
	class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            update();
        }

        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };
}

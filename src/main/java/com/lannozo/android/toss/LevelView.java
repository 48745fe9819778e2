/*
 * Shows a level-selection screen on a SurfaceView. When the surface is created, it takes shared
 * bitmaps from the TossActivity, lays out a 4x5 grid of 20 level buttons, a back button and a
 * stage banner, and pre-renders the previous, current and next stage side by side into a bitmap
 * three screens wide. onDraw paints that strip shifted by nSlideX plus the live drag offset, so
 * nSlideX of minus one screen width shows the current stage. A touch either opens a level, presses
 * back, or swipes more than 30 px to slide to a neighbouring stage among stages 1 to 5, after
 * which the strip is rebuilt around the new stage. Redraws run synchronously through
 * invalidateView, which locks the holder's canvas and calls onDraw.
 */
package com.lannozo.android.toss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class LevelView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Digit images are indexed by digit value (10 entries), and stage banners by stage minus one
     * (5 entries).
     */
    private Bitmap[] mNumberBitmap, mStageBitmap;
    private Bitmap mBackgroundBitmap, mLockBitmap, mUnlockBitmap, mLevelBackgroundBitmap;
    private Bitmap mLoadingBitmap, mBackUpBitmap, mBackDownBitmap;
    private Bitmap mStarBitmap;
    /**
     * The 20 button rectangles are in screen coordinates of the middle page, in row-major order,
     * so index equals level number minus one.
     */
    private Rect[] rectLevel;
    private Rect rectBack, rectStage;
    private LevelActivity mLevelActivity;
    private TossActivity mTossActivity;
    private boolean bSlideToLeft, bSlideToRight;
    /**
     * nFirstX is the x of the last ACTION_DOWN, used to measure swipe distance; nLevelIndex is the
     * button under that touch, or -1.
     */
    private int nNumWidth, nNumHeight, nStageX, nStageY, nFirstX, nLevelIndex;
    /**
     * Unlock flags apply to the current stage only and are recomputed at the end of
     * createStageBitmap.
     */
    private boolean bSelectable[] = new boolean[20];
    private int nCurrentStage = 1;
    private boolean bLoading = false;
    /**
     * Horizontal position of the three-page strip; the value minus one screen width puts the
     * current stage on screen.
     */
    private int nSlideX = 0;
    private int nDragOffset = 0;
    private boolean bBackDown = false;
    
    private SurfaceHolder holder; 
    
    private int nStage, nLevel;
	
    private RefreshHandler mRedrawHandler = new RefreshHandler();

	/**
	 * handleMessage runs update, which redraws and reschedules itself every 100 ms while either
	 * slide flag is set.
	 */
	class RefreshHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
        	LevelView.this.update();
        }

        public void sleep(long delayMillis)
        {
        	// Dropping any pending message first keeps at most one delayed redraw queued.
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    
	public LevelView(Context context)
	{
		super(context);
		
		// Drawing is only possible between surfaceCreated and surfaceDestroyed, which this
		// callback registration delivers.
		holder = getHolder();
        holder.addCallback(this);
	}

	public LevelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		holder = getHolder();
        holder.addCallback(this);
	}

	public LevelView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	
		holder = getHolder();
        holder.addCallback(this);
	}
	
	@Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{	
        Log.i("TAG", "surfaceChanged()");
	}
	
    public void surfaceCreated(SurfaceHolder holder)
    {
    	Log.i("TAG", "surfaceCreated()");
    	
    	bSlideToLeft = false;
		bSlideToRight = false;
		
        // Layout must come first, because createStageBitmap draws at rectLevel positions and uses
        // the lock bitmap.
        initLevelView();
        createStageBitmap(LevelActivity.nCurrentStageIndex);
    }
      
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    	Log.i("TAG", "surfaceDestroyed()");
    	
        // The strip is the only bitmap this view allocates; once it is nulled, the next
        // createStageBitmap allocates a fresh one instead of erasing.
        if (mBackgroundBitmap != null)
    	{
    		mBackgroundBitmap.recycle();
    		mBackgroundBitmap = null;
    	}
    }
    
    /**
     * Must be called before the surface is created, since initLevelView and onDraw read bitmaps
     * from the TossActivity.
     */
    public void setActivity(TossActivity newActivity, LevelActivity parentActivity)
    {
    	mTossActivity = newActivity;
    	mLevelActivity = parentActivity;
    }
    
    public void initLevelView()
    {        
    	int i;
    	
        mNumberBitmap = new Bitmap[10];
        
        for (i=0; i<10; i++)
        {
        	mNumberBitmap[i] = mTossActivity.mNumberBitmap[i];
        }
    
        // Digit sizes come from digit 0, and drawValue assumes all ten digits share them.
        nNumWidth = mNumberBitmap[0].getWidth();
    	nNumHeight = mNumberBitmap[0].getHeight();
    	
    	mStageBitmap = new Bitmap[5];
    	for (i=0; i<5; i++)
    	{
    		mStageBitmap[i] = mTossActivity.mStageBitmap[i];
    	}
    	nStageX = (TossActivity.nScreenWidth - mStageBitmap[0].getWidth())/2;
    	nStageY = TossActivity.nScreenHeight - mStageBitmap[0].getHeight() * 2;
    	
    	mLockBitmap = mTossActivity.mLockBitmap;
    	mUnlockBitmap = mTossActivity.mUnlockBitmap;
    	mBackUpBitmap = mTossActivity.mBackUpBitmap;
    	mBackDownBitmap = mTossActivity.mBackDownBitmap;
		mLoadingBitmap = mTossActivity.mLoadingBitmap;
	   		    	
     	// Margins are half a button wide and one button tall. Leftover width is split into 3 gaps
     	// between 4 columns, e.g. a 480 px screen with 80 px buttons gives a margin of 40 and a
     	// gap of (480-320-80)/3 = 26. Leftover height, minus the back button, is split into 4 gaps
     	// between 5 rows.
     	int nMarginX = mLockBitmap.getWidth()/2, nMarginY = mLockBitmap.getHeight(); 
     	int nGapWidth = (TossActivity.nScreenWidth - mLockBitmap.getWidth()*4 - nMarginX * 2) / 3;
     	int nGapHeight = (TossActivity.nScreenHeight - mLockBitmap.getHeight()*5 - nMarginY*2 - mBackUpBitmap.getHeight()) / 4;
    	int x = nMarginX, y = nMarginY;
    	int nButtonW = mLockBitmap.getWidth(), nButtonH = mLockBitmap.getHeight();
    	int nIndex = 0;
    	
    	rectLevel = new Rect[20];
    	
    	for (i=0; i<5; i++)
    	{
    		for (int j=0; j<4; j++)
    		{
    			rectLevel[nIndex++] = new Rect(x, y, x + nButtonW, y + nButtonH);
    			x += nButtonW + nGapWidth;
    		}
    		
    		x = nMarginX;
    		y += nButtonH + nGapHeight;
    	}
  
    	rectBack = new Rect();
    	
    	x = nMarginX;
    	// Centres the back button vertically in the space below the last row of buttons.
    	y = rectLevel[19].bottom + (TossActivity.nScreenHeight - rectLevel[19].bottom)/2;
    	
    	rectBack.set(x, y - mBackUpBitmap.getHeight()/2, x + mBackUpBitmap.getWidth(), y + mBackUpBitmap.getHeight()/2);
    	
    	x = (TossActivity.nScreenWidth - mStageBitmap[0].getWidth())/2;
    	// Centres the banner horizontally with its vertical middle on the back button's bottom
    	// edge.
    	y = rectBack.bottom - mStageBitmap[0].getHeight()/2;
    	rectStage = new Rect(x, y, x + mStageBitmap[0].getWidth(), y + mStageBitmap[0].getHeight());
    }
    
    public void createStageBitmap(int nStage)
    {
    	int i, j, x_offset = 0;
    	
    	// Reuses the existing strip by clearing it; otherwise allocates one three screens wide.
    	if (mBackgroundBitmap != null)
    	{
    		mBackgroundBitmap.eraseColor(Color.TRANSPARENT);    		
    	}
    	else
    	{
    		mBackgroundBitmap = Bitmap.createBitmap(TossActivity.nScreenWidth * 3, TossActivity.nScreenHeight, Bitmap.Config.ARGB_8888);
    	}
    	
    	Canvas canvas = new Canvas(mBackgroundBitmap);
    	
    	nCurrentStage = nStage;
    	
    	// Draw the previous, current and next stage side by side, one screen width each
    	for (i=-1; i<2; i++,x_offset += TossActivity.nScreenWidth)
    	{ 
    		// Stages outside 1 to 5 are skipped, but x_offset still advances, so each page keeps
    		// its slot. On stage 1, the left slot stays empty and stage 1 sits at one screen
    		// width.
    		if (nCurrentStage + i < 1 || (nCurrentStage + i) > 5) continue;
    		
    		for (j=0; j<20; j++)
	    	{
	    		int nLevel = j + 1;	
	    		
	    		// These flags are overwritten for every drawn page, so they are rebuilt for the
	    		// current stage in the loop below.
	    		bSelectable[j] = false;
	    		
	    		// The score key is (stage-1)*100 + level, e.g. stage 3 level 7 gives 207.
	    		int nScore = mTossActivity.LoadLevelScore((nStage + i - 1) * 100 + nLevel);
	    		
	    		if (nScore > 0 || TossActivity.bOpenAllLevels)
	    		{
	    			bSelectable[j] = true;
	    			
	    			// A new bitmap is built for every unlocked level on each rebuild.
	    			Bitmap bmp = createLevelBitmap(nLevel, nScore);
	    			canvas.drawBitmap(bmp, rectLevel[j].left + x_offset, rectLevel[j].top, null);
	    		}
	    		else
	    		{
	    			canvas.drawBitmap(mLockBitmap, rectLevel[j].left + x_offset, rectLevel[j].top, null);
	    		}
	    	}
    	}
    	for (i=0; i<20; i++)
    	{
    		int nLevel = i + 1;
    		bSelectable[i] = false;
    		
    		int nScore = mTossActivity.LoadLevelScore((nCurrentStage-1)*100 + nLevel);
    		
    		if (nScore > 0 || TossActivity.bOpenAllLevels) bSelectable[i] = true;
    	}
    	// Returns the strip to its middle page with no drag, so the freshly drawn current stage is
    	// shown.
    	nSlideX = -TossActivity.nScreenWidth;
    	nDragOffset = 0;
    	invalidateView();
    }
    
    public boolean onTouchEvent(final MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		int nOffsetX;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				nFirstX = x;
				
				// A level opens only if the finger lifts on the same button it went down on.
				nLevelIndex = xCheckLevelSelected(x, y);
				
				if (nLevelIndex < 0)
				{
					// The back button is armed only when the touch did not start on a level
					// button.
					if (rectBack.contains(x, y))
					{
						bBackDown = true;
						invalidateView();
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				nOffsetX = x - nFirstX;
				
				// Once the drag passes 30 px, the back press is cancelled and the strip follows
				// the finger.
				if (Math.abs(nOffsetX) > 30)
				{
					bBackDown = false;
					nDragOffset = nOffsetX;
					invalidateView();
				}
				
				break;

			case MotionEvent.ACTION_UP:

				if (nLevelIndex >= 0 && nLevelIndex == xCheckLevelSelected(x, y))
				{
					if (bSelectable[nLevelIndex])
					{
						bLoading = true;
						invalidateView();
						
						nStage = nCurrentStage;
						// For example, stage 2 button index 0 gives 101, which shows instruction
						// page 1 instead of switching directly.
						nLevel = nLevelIndex + 1 + (nStage-1)*100;
						
						// Level 1 tells the story and levels 101, 201 and 401 show instructions;
						// any other level is switched to directly, then the selection activity is
						// finished.
						if (nLevel == 1)
						{
							mTossActivity.TellStory();
						}
						else if (nLevel == 101)
						{
							mTossActivity.ShowInstruction(1);
						}
						else if (nLevel == 201)
						{
							mTossActivity.ShowInstruction(2);	
						}
						else if (nLevel == 401)
						{
							mTossActivity.ShowInstruction(4);
						}
						else
						{
							mTossActivity.SwitchLevel(nLevel);
						}
						
						mLevelActivity.onFinish();
					}
				}
				else if (bBackDown && rectBack.contains(x, y))
				{
					bBackDown = false;
					mLevelActivity.onBackButtonPressed();
					break;
				}
				else
				{
					nOffsetX = x - nFirstX;
					
					if (Math.abs(nOffsetX) > 30)
					{
						// A rightward swipe (positive offset) goes to the previous stage; a
						// leftward swipe goes to the next.
						if (nOffsetX > 0) SlideToRight();
						else SlideToLeft();
					}
					else
					{
						// A drag brought back within 30 px leaves the page where it was.
						nDragOffset = 0;
						invalidateView();
					}
				}
				
				break;

			default:
				break;
		}
		
		return true;
	}
    
    /**
     * Returns the first button rectangle containing the point, or -1.
     */
    private int xCheckLevelSelected(int x, int y)
    {
		for(int i=0; i<20; i++)
		{
			if (rectLevel[i].contains(x, y))
			{
				return i;
			}
		}
		
		return -1;
    }
    
    /**
     * Slides the strip one screen right in tenths of a screen. Steps are reduced by the distance
     * already dragged: on a 480 px screen a 150 px drag removes 150/48 = 3 steps, leaving 7.
     */
    private void SlideToRight()
    {
    	int nSteps = 10;
    	int nFinalX = nSlideX + TossActivity.nScreenWidth;
    	
    	nCurrentStage--;
    	// Stage 1 has no previous stage, so the drag offset shrinks back to zero in five equal
    	// frames and the stage stays put.
    	if (nCurrentStage < 1)
    	{
    		nCurrentStage++;
    		
    		int nOffset = nDragOffset/5;
    		
    		for (int i=0; i<5; i++)
    		{
    			nDragOffset -= nOffset;
    			invalidateView();
    		}
    		nDragOffset = 0;
    		
    		invalidateView();
    		return;
    	}
    	else
    	{
   			nSteps -= Math.abs(nDragOffset)/(TossActivity.nScreenWidth/10);
    		
    		for (int i=0; i<nSteps; i++)
        	{
        		nSlideX += TossActivity.nScreenWidth/10;
        		invalidateView();
        	}
    		nDragOffset = 0;
    		// Snaps to the exact target, because integer tenths can fall short, e.g. a 485 px
    		// width steps 48 at a time.
    		nSlideX = nFinalX;
       		invalidateView();
    	}
    	
    	// Rebuilds the strip around the new stage, which also resets nSlideX to the middle page.
    	createStageBitmap(nCurrentStage);
    }
    
    /**
     * Mirror of SlideToRight: moves the strip one screen left to the next stage, bouncing back at
     * stage 5.
     */
    private void SlideToLeft()
    {
    	int nSteps = 10;
    	int nFinalX = nSlideX - TossActivity.nScreenWidth;
    	
    	nCurrentStage++;
    	if (nCurrentStage > 5)
    	{
    		nCurrentStage--;
    		
    		int nOffset = nDragOffset/5;
    		
    		for (int i=0; i<5; i++)
    		{
    			nDragOffset -= nOffset;
    			invalidateView();
    		}
    		nDragOffset = 0;
    		
    		invalidateView();
    		return;
    	}
    	else
    	{
    		nSteps -= Math.abs(nDragOffset)/(TossActivity.nScreenWidth/10);
    		
    		for (int i=0; i<nSteps; i++)
        	{
        		nSlideX -= TossActivity.nScreenWidth/10;
        		invalidateView();
        	}
    		nDragOffset = 0;
    		nSlideX = nFinalX;
       		invalidateView();
    	}
    	
    	createStageBitmap(nCurrentStage); 
    }
    
    public void update()
    {     	
    	if (bSlideToRight)
    	{
    		invalidateView();
    		mRedrawHandler.sleep(100);
    	}
    	else if (bSlideToLeft)
    	{
    		invalidateView();
    		mRedrawHandler.sleep(100);
    	}
    }
    
    public void invalidateView()
	{          
    	// lockCanvas yields null while the surface is unavailable, in which case nothing is drawn.
    	Canvas canvas = holder.lockCanvas();
        
    	if (null != canvas)
    	{
    		synchronized (holder)
    		{
    			onDraw(canvas);
    		}
    		
    		holder.unlockCanvasAndPost(canvas);
    	}
	}
     
    public void onDraw(Canvas canvas)
    {
    	int bmpWidth,bmpHeight;   	
    
    	// The background image is scaled to fill the whole screen.
    	bmpWidth = mTossActivity.mLevelBackgroundBitmap.getWidth();
    	bmpHeight = mTossActivity.mLevelBackgroundBitmap.getHeight();
    	
    	Rect rectStory = new Rect(0, 0, bmpWidth, bmpHeight);
        RectF rectCanvas = new RectF(0, 0, TossActivity.nScreenWidth, TossActivity.nScreenHeight);
        
        super.onDraw(canvas);
    	
    	canvas.drawBitmap(mTossActivity.mLevelBackgroundBitmap, rectStory, rectCanvas, null);
    	// The strip position combines the settled slide position with the live finger drag.
    	canvas.drawBitmap(mBackgroundBitmap, nSlideX + nDragOffset, 0, null);
    	
    	if (bBackDown)
    	{
    		canvas.drawBitmap(mBackDownBitmap, rectBack.left, rectBack.top, null);
    	}
    	else
    	{
    		canvas.drawBitmap(mBackUpBitmap, rectBack.left, rectBack.top, null);
    	}
    	
    	// The banner index requires nCurrentStage to be between 1 and 5, which the slide methods
    	// maintain.
    	canvas.drawBitmap(mStageBitmap[nCurrentStage-1], rectStage.left, rectStage.top, null); 

    	if (bLoading)
    	{
    		// When a level is loading, the screen is dimmed with a mostly opaque black overlay and
    		// the loading image is centred on it.
    		canvas.drawARGB(196, 0, 0, 0);
    		
    		int x = (TossActivity.nScreenWidth-mLoadingBitmap.getWidth())/2;
    		int y = (TossActivity.nScreenHeight-mLoadingBitmap.getHeight())/2;
    		canvas.drawBitmap(mLoadingBitmap, x, y, null);
    	}
    }
    
    /**
     * Builds an unlocked button with its level number and a star row below. Scores under 80 give 0
     * stars, 80–89 give 1, 90–99 give 2 and 100 or more give 3; e.g. a score of 95 gives 2.
     */
    private Bitmap createLevelBitmap(int nLevel, int nScore)
    {
    	int nStar;
    	
    	nStar = 0;
		if (nScore < 80) nStar = 0;
		else if (nScore >= 80 && nScore < 90) nStar = 1;
		else if (nScore >= 90 && nScore < 100) nStar = 2;
		else nStar = 3;
    	
    	// Star image 0 sets the extra height reserved below the button before the real star image
    	// is chosen.
    	mStarBitmap = mTossActivity.mSmallStarBitmap[0];
    	
    	int w = mUnlockBitmap.getWidth();
		int h = mUnlockBitmap.getHeight() + mStarBitmap.getHeight();
		
		Bitmap bmpLevel = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmpLevel);
		
		canvas.drawBitmap(mUnlockBitmap, 0, 0, null);
		
		int x = mUnlockBitmap.getWidth()/2;
		int y = mUnlockBitmap.getHeight()/2;
		drawValue(canvas, nLevel, x, y);
		
		// Stars are drawn only when the score is above 1.
		if (nScore > 1)
		{
			mStarBitmap = mTossActivity.mSmallStarBitmap[nStar];
			
			x = (mUnlockBitmap.getWidth() - mStarBitmap.getWidth())/2;
			y = mUnlockBitmap.getHeight();
			
			Rect rectStar = new Rect(0, 0, mStarBitmap.getWidth(), mStarBitmap.getHeight());
			RectF rectCanvas = new RectF(x, y, mStarBitmap.getWidth() + x, mStarBitmap.getHeight() + y);
			canvas.drawBitmap(mStarBitmap, rectStar, rectCanvas, null);
		}
		
		return bmpLevel;
    }
    
    /**
     * Draws a non-negative number centred on (x, y) using digit bitmaps. For example, "12" with 20
     * px digits starts 20 px left of x.
     */
    private void drawValue(Canvas canvas, int nValue, int x, int y)
    {
    	int i, nNum, startX, startY;
    	String strNum;
    	
    	if (nValue < 0) nValue = 0;
    	strNum = String.valueOf(nValue);
    	
    	int nLen = strNum.length();
    	startX = x - nNumWidth * nLen/2;
    	startY = y - nNumHeight/2;
    	
    	for (i=0; i<nLen; i++)
    	{
    		nNum = strNum.charAt(i) - '0';
    		
    		canvas.drawBitmap(mNumberBitmap[nNum], startX + nNumWidth*i, startY, null);
    	}
    }
}

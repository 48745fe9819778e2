/*
 * Animates a series of instruction pages over a dimmed level background, then shows a close button
 * that finishes the owning activity. When the surface is created, initInstructionView copies
 * bitmaps from the static TossActivity, picks the page range from
 * InstructionActivity.nInstructionID and schedules the first update on the RefreshHandler. Each
 * update zooms the current page in over ten frames, redraws it, advances the index and reschedules
 * itself. After the last page, a touch inside rectClose shows the loading bitmap and ends the
 * activity. All drawing locks the SurfaceHolder canvas directly.
 */
package com.lannozo.android.toss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class InstructionView extends SurfaceView implements SurfaceHolder.Callback
{
	private InstructionActivity mActivity;				//	Instruction Activity
	
	private Bitmap mBackgroundBitmap;
	private Bitmap[] mInstructionBitmap;
	private Bitmap mCloseBitmap;						//	Close Button
	private Bitmap mLoadingBitmap;						//	Loading message

	private int nBackgroundWidth;
	private int nBackgroundHeight;

	private Rect rectClose;								//	Close Button area

	private boolean bFinished = false;
	/**
	 * Set by update once every page has been shown; gates both drawing the close button and
	 * accepting touches on it.
	 */
	private boolean bReadyToClose = false;					//	Ready to close

	/**
	 * Runs from the start index up to nInstructionCount, which is a past-the-end index rather than
	 * a page count: ID 3 shows only page 3, moving the index from 3 to 4.
	 */
	private int nInstructionIndex = 0;
	private boolean bLoading = false;				// Display loading message
	private int nInstructionCount = 2;
	
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	final Handler backgroundHandler = new Handler();

	private SurfaceHolder holder;

	class RefreshHandler extends Handler {

		@Override
        public void handleMessage(Message msg) {
        	InstructionView.this.update();
        }

        /**
         * Removing the pending message first keeps at most one scheduled update, so a second call
         * replaces the timer instead of adding one.
         */
        public void sleep(long delayMillis) {
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };

	public InstructionView(Context context) {
	    super(context);
	    holder = getHolder();
	    holder.addCallback(this);
	}

	public InstructionView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    holder = getHolder();
	    holder.addCallback(this);
	}

	public InstructionView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    holder = getHolder();
	    holder.addCallback(this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		initInstructionView();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {}

	public void setActivity( InstructionActivity newActivity) { mActivity = newActivity; }

	public void initInstructionView() {
    	
    	// Dereferences the static parent, so InstructionActivity.SetActivity must have been called
    	// with its bitmaps already loaded.
    	mBackgroundBitmap = InstructionActivity.mTossActivity.mLevelBackgroundBitmap;
	    nBackgroundWidth = mBackgroundBitmap.getWidth();
	    nBackgroundHeight = mBackgroundBitmap.getHeight();
    	
    	mInstructionBitmap = new Bitmap[4];
	    // The parent's instruction array must hold at least four bitmaps.
	    for( int nIndex=0; nIndex<4; nIndex++) 
	    	mInstructionBitmap[nIndex] = InstructionActivity.mTossActivity.mInstructionBitmap[nIndex];
    	
	    mCloseBitmap = InstructionActivity.mTossActivity.mCloseBitmap;
	    mLoadingBitmap = InstructionActivity.mTossActivity.mLoadingBitmap;

	    int x = (nBackgroundWidth - mCloseBitmap.getWidth()) / 2;
	    // Centres the button horizontally and puts its middle on the page's bottom edge. For
	    // example, a screen height of 800, a page height of 400 and a button height of 60 give y =
	    // 200 + 400 - 30 = 570.
	    int y = (TossActivity.nScreenHeight - mInstructionBitmap[0].getHeight()) / 2 + mInstructionBitmap[0].getHeight() - mCloseBitmap.getHeight() / 2;
		rectClose = new Rect(x, y, x + mCloseBitmap.getWidth(), y + mCloseBitmap.getHeight());

	    // ID 1 shows pages 0 to 1, ID 2 shows pages 0 to 2, and any other value shows only page 3.
	    if ( InstructionActivity.nInstructionID== 1) { nInstructionIndex = 0; nInstructionCount = 2; }
	    else if ( InstructionActivity.nInstructionID== 2) { nInstructionIndex = 0; nInstructionCount = 3; }
	    else { nInstructionIndex = 3; nInstructionCount = 4;}
	    
	    mRedrawHandler.sleep( 500);
	}
	
	// Show the current instruction page and schedule the next one
	public void update() {
		// The close button works from the update that draws it, 2 seconds after the last page.
		if ( nInstructionIndex >= nInstructionCount) bReadyToClose = true;
		// Trace for ID 1: zoom page 0, index becomes 1, wait 4 s; zoom page 1, index becomes 2,
		// wait 2 s; next call sets bReadyToClose, draws page 1 with the button and schedules
		// nothing more.
		if ( nInstructionIndex < nInstructionCount) zoomIn();
		invalidateView();

	    if ( nInstructionIndex < nInstructionCount) {
		    ++nInstructionIndex;
	    	if (nInstructionIndex >= nInstructionCount) mRedrawHandler.sleep( 2000);
	    	else mRedrawHandler.sleep( 4000);
	    }
	}
	
	public void zoomIn() {
		Rect rectInstruction = new Rect( 0, 0, mInstructionBitmap[0].getWidth(), mInstructionBitmap[0].getHeight());
		// Ten frames scale the page from 10% to 100% of its size around the screen centre; each
		// frame repaints the background and dimming because earlier frame contents are not kept.
		for( int i=1; i<=10; i++) {
			Canvas canvas = holder.lockCanvas();
	        // lockCanvas returns null when the surface is unavailable, and the rest of the
	        // animation is then skipped.
	        if (canvas == null) {
	            break;
	        }
            synchronized (holder) {
			    canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
				// Dim Background 
				canvas.drawARGB(196, 0, 0, 0);
				
				// Integer arithmetic: a 300-pixel-wide page is drawn 90 pixels wide at i = 3.
				int nWidth = mInstructionBitmap[0].getWidth() * i / 10;
				int nHeight = mInstructionBitmap[0].getHeight() * i / 10; 
				
				int x = (TossActivity.nScreenWidth - nWidth) / 2;
				int y = (TossActivity.nScreenHeight - nHeight) / 2;
				RectF rectCanvas = new RectF( x, y, x + nWidth, y + nHeight);  
				// Page 0's size serves as the source rectangle and scale for every page.
				canvas.drawBitmap(mInstructionBitmap[nInstructionIndex], rectInstruction, rectCanvas, null);
            }
            holder.unlockCanvasAndPost(canvas);
		}
	}

	
	public void invalidateView() {
		// Draws by calling onDraw on a locked canvas, because a SurfaceView's content comes from
		// its holder rather than the normal invalidate pass.
		Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            synchronized (holder) {
				onDraw(canvas);
            }
            holder.unlockCanvasAndPost(canvas);
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		int x=(int)event.getX();
		int y=(int)event.getY();	
		
		int action = event.getAction();
		switch (action) {
            case MotionEvent.ACTION_DOWN:
        		//  close button
        		if ( bReadyToClose) {
        			// Only an ACTION_DOWN inside the button after the last page counts; every
        			// other touch is still consumed by returning true.
        			if ( rectClose.contains(x, y)) {
						// Display loading message
        				bLoading = true;
        				// Paints the loading bitmap synchronously before finish so it stays on
        				// screen while the activity closes.
        				invalidateView();
        				
        				mActivity.onFinish();
        				return true;
        			}
        		}
                break;
            case MotionEvent.ACTION_UP:                
            case MotionEvent.ACTION_MOVE:
            	break;
		}
		return true;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		Rect rectSrc = new Rect( 0, 0, mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
		RectF rectCanvas = new RectF( 0, 0, TossActivity.nScreenWidth, TossActivity.nScreenHeight);
		
		super.onDraw(canvas);
        // The background is drawn unscaled at the origin.
        canvas.drawBitmap(mBackgroundBitmap, 0, 0, null);
		
		// Dim Background 
		canvas.drawARGB(196, 0, 0, 0);

        // Loading message
	    if (bLoading) {
	    	int x = (TossActivity.nScreenWidth - mLoadingBitmap.getWidth()) / 2;
	    	int y = (TossActivity.nScreenHeight - mLoadingBitmap.getHeight()) / 2;
    		canvas.drawBitmap(mLoadingBitmap, x, y, null);
	    }
	    else {
			// Draw Instruction Page
		    int x = (TossActivity.nScreenWidth - mInstructionBitmap[0].getWidth()) / 2;
		    int y = (TossActivity.nScreenHeight - mInstructionBitmap[0].getHeight()) / 2;
		    int nIndex = nInstructionIndex;
		    // After the final update the index equals the count, so it is clamped to the last
		    // shown page; for example, ID 2 draws page 2 when the index is 3.
		    if ( nInstructionIndex >= nInstructionCount) nIndex = nInstructionCount-1;
			canvas.drawBitmap(mInstructionBitmap[nIndex], x, y, null);

		    // Draw "Close" button
		    if (bReadyToClose) {
		    	// Drawn at rectClose so the visible button matches the touch area.
		    	canvas.drawBitmap(mCloseBitmap, rectClose.left, rectClose.top, null);
		    }
		}
	}
}

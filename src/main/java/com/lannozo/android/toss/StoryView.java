/*
 * Plays an intro sound and pans a wide story image across the screen. It then shows an instruction
 * image one quarter at a time and finally a close button that finishes the hosting StoryActivity.
 * Setup runs when the surface is created: it loads and scales the bitmaps, works out the
 * instruction quarters and the close-button rectangle, and calls update. Each update draws
 * straight to the surface through invalidateView and posts the next tick through RefreshHandler,
 * so one pending message drives the whole animation. setActivity must be called before a tap can
 * close the screen.
 */
package com.lannozo.android.toss;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class StoryView extends SurfaceView implements SurfaceHolder.Callback
{
	/**
	 * Set once the pan passes the last full screen; from then on, update shows instructions
	 * instead of sliding.
	 */
	private boolean bFinished = false;
	private boolean bShowInstruction = false;
	/**
	 * Controls both drawing the close button and accepting a tap on it.
	 */
	private boolean bReadyToClose = false;
	private boolean bLoading = false;
	/**
	 * nSlideX is the left edge of the visible window into the scaled background; nSlideOffset is
	 * added to it on each slide tick.
	 */
	private int nSlideX;
	private int nSlideOffset;
	
	
	
	private Bitmap mBackgroundBitmap;
	private Bitmap mInstructionBitmap;
	private Bitmap mLoadingBitmap;
	private Bitmap mCloseBitmap;
	private Rect rectClose;
	
	
	/**
	 * Source rectangles of the four instruction quarters in row order; nInstructionIndex is the
	 * highest quarter to draw and goes up to 4.
	 */
	private Rect rectInstruction[];
	private int nInstructionIndex = 0;
	private int nBackgroundWidth;
	private int nBackgroundHeight;
	
	
	private StoryActivity mStoryActivity;
	private LevelActivity mLevelActivity;
	// for sound effects
	private SoundManager mSoundManager;
	public static final int ID_SOUND_STORY = 100;
	
	
	
	private RefreshHandler mRedrawHandler = new RefreshHandler();
	
	class RefreshHandler extends Handler 
	{
		  @Override
		  public void handleMessage(Message msg)
		  {
			  StoryView.this.update();
		  }

		  public void sleep(long delayMillis)
		  { 
			  // Removing any pending tick first keeps a single timer chain, so a new sleep
			  // replaces the old one rather than adding to it.
			  this.removeMessages(0);
		      sendMessageDelayed(obtainMessage(0), delayMillis);
		  }
	};    
	
	public StoryView(Context context)
	{
      super(context);
      // holder is already set here, because field initializers run after the super call and before
      // the rest of the constructor.
      holder.addCallback(this);
	}

	public StoryView(Context context, AttributeSet attrs)
	{
      super(context, attrs);
      holder.addCallback(this);
	}

	public StoryView(Context context, AttributeSet attrs, int defStyle) 
	{
      super(context, attrs, defStyle);
      holder.addCallback(this); 
	}
	
	public void setActivity(StoryActivity newActivity)
	{
	  mStoryActivity = newActivity;
	}
	
	final Handler backgroundHandler = new Handler();
   
   private SurfaceHolder holder = getHolder();

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width,
                              int height)
   {
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder)
   {
	   initStoryView();
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder)
   {
	   // initStoryView makes a new sound pool on the next surface.
	   mSoundManager.release();
   }
   
   
   public void initStoryView()
   {
      mSoundManager = new SoundManager();
      mSoundManager.initSounds(this.getContext());
      mSoundManager.addSound(ID_SOUND_STORY, R.raw.intro);
  	  // Blocks the UI thread for up to about two seconds (20 tries of 100 ms) until the intro
  	  // sample can play.
  	  mSoundManager.waitSoundReady(ID_SOUND_STORY);
  	  mBackgroundBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.story);
  	  
  	  // the story image is two screens wide and fitted to the screen height
  	  double fRescaleRatio = Math.min(TossActivity.nScreenWidth * 2.0 / mBackgroundBitmap.getWidth(), TossActivity.nScreenHeight * 1.0 / mBackgroundBitmap.getHeight());
  	  
  	  // One ratio scales every bitmap so they stay in proportion: a 1000x600 story on an 800x480
  	  // screen gives min(1.6, 0.8) = 0.8 and becomes 800x480.
  	  mBackgroundBitmap = rescaleBitmap(mBackgroundBitmap, fRescaleRatio);
  	  nBackgroundWidth = mBackgroundBitmap.getWidth();
  	  nBackgroundHeight = mBackgroundBitmap.getHeight();
  	  mInstructionBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.instruction_0);
  	  mInstructionBitmap = rescaleBitmap(mInstructionBitmap, fRescaleRatio);
  	  
  	  mCloseBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ok_up);
  	  mCloseBitmap = rescaleBitmap(mCloseBitmap, fRescaleRatio);
  	  
  	  
  	  mLoadingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.loading);
  	  mLoadingBitmap = rescaleBitmap(mLoadingBitmap, fRescaleRatio);
 	    
 	   // cut instructions into a 2x2 grid
 	   
 	   int x = 0;
 	   int y = 0;
 	   // Integer halves: with an odd size, the last column or row of pixels falls outside every
 	   // quarter.
 	   int w = mInstructionBitmap.getWidth()/2;
 	   int h = mInstructionBitmap.getHeight()/2;
 	   rectInstruction = new Rect[4];
 	  int nIndex = 0;
 	   for (int i = 0; i < 2; ++i)
 	   {
 		   for (int j = 0; j < 2; ++j)
 		   {
 			   rectInstruction[nIndex] = new Rect(x, y, x + w, y + h);
 			   ++nIndex;
 			   x += w;
 		   }
 		   x = 0;
 		   y += h;
 	   }
 	   
	   // Centers the button horizontally and puts its top at the bottom edge of the instruction
	   // image, which is drawn centered vertically.
	   x = (TossActivity.nScreenWidth - mCloseBitmap.getWidth()) / 2;
	   y = (TossActivity.nScreenHeight + mInstructionBitmap.getHeight()) / 2;
	   rectClose =  new Rect(x, y, x + mCloseBitmap.getWidth(), y+ mCloseBitmap.getHeight());
 	   nSlideX = 0;
 	   // A 1600-pixel background gives 12 pixels per tick; on an 800-pixel screen the pan ends
 	   // once nSlideX passes 800, after 67 steps.
 	   nSlideOffset = nBackgroundWidth/2/64;
 	   update();
   }
   
   public void releaseBitmaps()
   {
	  // Recycled bitmaps can't be drawn afterward, so this must run only after drawing has
	  // stopped.
	  mBackgroundBitmap.recycle();
	  mInstructionBitmap.recycle();
      mLoadingBitmap.recycle();
      mCloseBitmap.recycle();
   }
   
 public Bitmap rescaleBitmap(Bitmap oBitmap, double fRescaleRatio)
  {
	  int w = oBitmap.getWidth();
	  int h = oBitmap.getHeight();
	  // The cast truncates, so a 0.8 ratio on 1001 pixels gives 800.
	  int scaleWidth = (int)(w * fRescaleRatio);
	  int scaleHeight = (int)(h * fRescaleRatio);

  	  return Bitmap.createScaledBitmap(oBitmap, scaleWidth, scaleHeight, true);
  }
   
   
   
   
 public void update()
 {  
	 // Only the first tick past the last full screen comes here; the last drawn frame then stays
	 // for five seconds before the instructions begin.
	 if (!bFinished && nSlideX > (nBackgroundWidth - TossActivity.nScreenWidth))
	 {
		 bFinished = true;
		 mRedrawHandler.sleep(5000);
	 }
	 else
	 {
	     if (bFinished)
	     {
	        // show instructions one by one
	    	bShowInstruction = true;
	    	// The close button works from the tick that draws it, one second after the last quarter.
	    	if (nInstructionIndex >= 4)
	    	{
	    		bReadyToClose = true; 
	    	}
	    	invalidateView();
	    	// Once the index is 4, no tick is scheduled, so the chain stops and the final frame
	    	// stays until a tap.
	    	if (nInstructionIndex < 4)
	    	{
	    	  mRedrawHandler.sleep(1000);
	    	  ++nInstructionIndex;
	    	}
	    	 
	     }
	     else
	     {
	    	 // slide the view
	    	invalidateView();
	    	// The first frame stays for three seconds while the intro sound starts; after that, a
	    	// step happens every 100 ms.
	    	if (nSlideX == 0)
	    	{
	    	  mSoundManager.playSound(ID_SOUND_STORY);
	    	  mRedrawHandler.sleep(3000);
	    	}
	    	else
	    	{
	    	  // speed control
	    	  mRedrawHandler.sleep(100);
	    	}
	    	nSlideX += nSlideOffset;
	     }
	 }

   }
   
   
	
   
   public void invalidateView()
   {
	   // lockCanvas returns null when the surface isn't available, and then nothing is drawn.
	   Canvas canvas = holder.lockCanvas();
       if (canvas != null)
       {
           synchronized (holder)
           {
               onDraw(canvas);
           }

          holder.unlockCanvasAndPost(canvas);

       }   
   }	 
	 
   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
    	int x = (int) event.getX();
  	    int y = (int) event.getY();
  	    
  	    switch (event.getAction())
  	    {
  	    case MotionEvent.ACTION_DOWN :
  	    	// Taps before the button appears are ignored; the loading frame is drawn before finish
  	    	// so it is on screen as the activity closes.
  	    	if (bReadyToClose && rectClose.contains(x, y))
  	    	{
  	    	    bLoading = true;
  	    	    invalidateView();
  	    		mStoryActivity.onFinish();
  	    	}
  	        break;
  	    }
   	// Returning true for every action keeps the rest of the gesture coming to this view.
   	return true;
   }

   @Override
   public void onDraw(Canvas canvas)
   { 		
 	  // Takes a source window one screen wide from the background and draws it at full height,
 	  // centered vertically.
 	  int x = Math.max(0, nSlideX);
 	  int y = (TossActivity.nScreenHeight - mBackgroundBitmap.getHeight()) / 2;
 	  Rect rectStory = new Rect(x, 0, x + TossActivity.nScreenWidth, mBackgroundBitmap.getHeight());
 	  RectF rectCanvas = new RectF(0, y, TossActivity.nScreenWidth, y + mBackgroundBitmap.getHeight());
 	  
 	   
       super.onDraw(canvas);

       canvas.drawColor(0xff000000);
       
       canvas.drawBitmap(mBackgroundBitmap, rectStory, rectCanvas, null);
       if (bLoading)
       {
    	   // An alpha of 196 out of 255 darkens the story behind the overlay.
    	   canvas.drawARGB(196, 0, 0, 0);
    	   x = (TossActivity.nScreenWidth - mLoadingBitmap.getWidth())/2;
    	   y = (TossActivity.nScreenHeight - mLoadingBitmap.getHeight())/2;
    	   
    	   canvas.drawBitmap(mLoadingBitmap, x, y, null);
       }
       else
       {
         if (bShowInstruction)
         {
    	   canvas.drawARGB(196, 0, 0, 0);
    	   x = (TossActivity.nScreenWidth - mInstructionBitmap.getWidth())/2;
    	   y = (TossActivity.nScreenHeight - mInstructionBitmap.getHeight())/2;
    	   
    	   // Draws quarters 0 through nInstructionIndex, capped at the four that exist, because
    	   // the index reaches 4.
    	   for (int i = 0; i <= nInstructionIndex && i < 4; ++i)
    	   {
    	     // Each quarter keeps its place within the image and is shifted to the image's
    	     // centered position, so the picture builds up piece by piece.
    	     rectCanvas.set(rectInstruction[i]);
    	     rectCanvas.offset(x, y);
    	     canvas.drawBitmap(mInstructionBitmap, rectInstruction[i], rectCanvas, null);
    	   }
         }
         if (bReadyToClose)
         {
    	   canvas.drawBitmap(mCloseBitmap, rectClose.left, rectClose.top, null);
         }
       }
   }	 
   
}

/*
 * A full-screen screen with no title bar that hosts the StoryView from the story layout and closes
 * when that view calls onFinish. The static SetActivity only stores a TossActivity reference for
 * other code to read. The view's bitmaps are recycled when the activity is destroyed.
 */
package com.lannozo.android.toss;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class StoryActivity extends Activity
{
  private StoryView mStoryView;
  public static TossActivity mTossActivity = null;

  public static void SetActivity(TossActivity parentActivity)
  {
	  mTossActivity = parentActivity;
  }
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				         WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // requestWindowFeature has to come before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
   
    setContentView(R.layout.story);
    mStoryView = (StoryView) findViewById(R.id.story);
    // The view calls onFinish on this activity when its close button is tapped.
    mStoryView.setActivity(this);
    
  }

  @Override   
  public void onDestroy()   
  {   
    super.onDestroy();   
    mStoryView.releaseBitmaps();
  }
  
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      // Only the first Back event goes to onBackPressed, which does nothing; repeats from a held
      // key get the default handling.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) 
      {
    	  onBackPressed();   
          return true; 
      } 
      else 
      {
          return super.onKeyDown(keyCode, event);
      }

  }
  
  @Override
  public void onBackPressed() 
  {
  	// the Back key is ignored on this screen
  }
  
  
  public void onFinish() 
  {
      finish();
  }
  
  
  
}

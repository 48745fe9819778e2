/*
 * Hosts a full-screen, title-less screen whose InstructionView draws instruction pages from
 * bitmaps owned by a TossActivity. Callers must set the static parent activity and instruction ID
 * before this activity starts, because the view reads both once its surface is created. Back key
 * presses do nothing here, and the view calls onFinish when its close button is touched.
 */
package com.lannozo.android.toss;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class InstructionActivity extends Activity {
	
	private InstructionView mInstructionView;			//	Instruction view

	static public TossActivity mTossActivity = null;
	static public int nInstructionID = 1;
    
    static public void SetActivity( TossActivity parentActivity) { 
    	mTossActivity = parentActivity;
    }

    static public void SetInstruction( int nID) { 
    	nInstructionID= nID;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Full Screen mode
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
    			WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	// Must run before setContentView, or Android throws when the window feature is requested.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.instruction);
    	
    	// Activate instruction view
        mInstructionView = (InstructionView)findViewById(R.id.instruction);
        mInstructionView.setActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Only the first press reaches onBackPressed; returning true keeps the base class from
       // finishing the activity.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
          onBackPressed();
           return true;
       }
       return super.onKeyDown(keyCode, event);
    }
    
    // Back key is ignored; the instruction is closed with its close button
    @Override
    public void onBackPressed() {
    }
    
    /**
     * The only exit path, called by InstructionView after the close button is touched.
     */
    public void onFinish() {
    	finish();
    }
}

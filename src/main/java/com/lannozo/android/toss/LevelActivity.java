/*
 * Shows a full-screen LevelView and offers an options menu to toggle sound, search the store and
 * show an about dialog. Static fields carry the parent TossActivity and the current stage index
 * into this screen, and setActivity hands both the parent and this activity to the view. Sound
 * state is saved as a string in the TOSS_PREF shared preferences through readPreference and
 * writePreference, keyed by index into PREF_KEY. The activity returns RESULT_OK through onFinish
 * or RESULT_CANCELED on back.
 */
package com.lannozo.android.toss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class LevelActivity extends Activity implements View.OnClickListener {
	public static TossActivity mTossActivity = null;
	static public int nCurrentStageIndex = 1;
    /**
     * Holds TossView.SOUND_ON or SOUND_OFF, as stored in preferences.
     */
    public static int nSoundEnable;

    /**
     * These are indexes into PREF_KEY, not stored values.
     */
    static public int KEY_SOUND = 0;
    static public int KEY_VIBRATION = 1;
    
    public final static String PREF = "TOSS_PREF";
	public final static String[] PREF_KEY = {"KEY_SOUND", "KEY_VIBRATION"};
	
	protected int nStageCounts;		// count of stages
	private int nViewIndex;

	private LevelView mLevelView;
	   
    static public void SetActivity( TossActivity parentActivity) { 
    	mTossActivity = parentActivity;
    }

    static public void SetCurrentStage( int nStage) { 
    	nCurrentStageIndex= nStage;
    }
    
    public int getCurrentStage() {
    	return nCurrentStageIndex;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Defaults to SOUND_ON when no value has been stored yet.
    	nSoundEnable = readPreference(this, KEY_SOUND, TossView.SOUND_ON);

    	nStageCounts = 5;				//	Fix stage count
    	
    	// Full Screen mode
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.level);
    	
        //  First view
        mLevelView = (LevelView)findViewById(R.id.level_view);
        // Passes the static parent through, so SetActivity must be called before this activity
        // starts.
        mLevelView.setActivity( mTossActivity, this);
    }

	@Override
	public void onClick(View view) {
	}

	/**
	 * Does the same as a back press: it cancels and finishes.
	 */
	public void onBackButtonPressed() {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onFinish() {
		setResult( Activity.RESULT_OK);
		finish();
	}
	
	// handle back-button pressed event
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Routes the first press to onBackPressed and consumes it, so a held key does not repeat
       // the cancel.
       if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
          onBackPressed();
           return true;
       }
       return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onBackPressed() {
		this.setResult(Activity.RESULT_CANCELED);
		finish();
    }
    
    // Handle menu press event
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
		// This method runs each time the menu is shown, so the menu is cleared before inflating to
		// keep items from piling up.
		menu.clear();
      	getMenuInflater().inflate(R.menu.toss_menu, menu);
      	
        // Reads the stored value again so the first inflated item's title and icon match what
        // onSettings last wrote.
        nSoundEnable = readPreference( this, LevelActivity.KEY_SOUND, TossView.SOUND_ON);
        MenuItem settingMenu = menu.getItem(0);
        if ( nSoundEnable == TossView.SOUND_ON) {
      		settingMenu.setTitle(R.string.sound_on);
      		settingMenu.setIcon(R.drawable.sound_on);
        }
        else {
          	settingMenu.setTitle(R.string.sound_off);
          	settingMenu.setIcon(R.drawable.sound_off);
        }
  		
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		// The method returns true whether or not an item id matched.
		super.onOptionsItemSelected( item);
    	
		switch (item.getItemId()) {
            case R.id.MENU_SETTING:
            	onSettings();
                break;
                
            case R.id.MENU_MORE:
            	onMoreApp();
                break;

            case R.id.MENU_ABOUT:
            	onAppAbout();
                break;
                
        }
        return true;
	}

	// launch "more" intent
    protected void onMoreApp() {
    	Intent intent = new Intent( Intent.ACTION_VIEW);
    	intent.setData( Uri.parse( "market://search?q=Sample Studio"));
    	startActivity(intent);    	
    }

    // Settings menu
    protected void onSettings() {
        // Toggles between SOUND_ON and SOUND_OFF; any other stored value becomes SOUND_ON.
        nSoundEnable = nSoundEnable == TossView.SOUND_ON ? TossView.SOUND_OFF : TossView.SOUND_ON;
    	// Saved at once, so the next onPrepareOptionsMenu reads the new state back.
    	writePreference(this, KEY_SOUND, nSoundEnable);
    }
    
	// About menu
    protected void onAppAbout() {
    	// Stays empty if the package lookup fails, so the dialog then shows the version label with
    	// no number after it.
    	String strVersionNumber = "";
    	
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersionNumber = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String strAboutMsg = getResources().getString(R.string.textCopyright);
		String strVersion = getResources().getString(R.string.version);
		strVersion += " : " + strVersionNumber;

		strAboutMsg += "\n\n";
		strAboutMsg += strVersion;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon( R.drawable.icon);
		builder.setTitle( R.string.app_name);
		// Not cancelable, so only the close button dismisses the dialog.
		builder.setMessage( strAboutMsg).setCancelable(false).setPositiveButton( R.string.textClose, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 dialog.cancel();
            }
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
    
    // Read preference value
    public static int readPreference(Context context, int nKey, int nDefValue) {
		SharedPreferences settings = context.getSharedPreferences(PREF, MODE_PRIVATE);
  	  	int nValue;
    	// Values are stored as strings, and an empty or missing entry yields the default; any
    	// other non-numeric text makes Integer.parseInt throw NumberFormatException.
    	String pref_string = settings.getString(PREF_KEY[nKey], "");
    	if( pref_string.equals(""))
    		nValue = nDefValue;
    	else
    		nValue = Integer.parseInt(pref_string);
    	return nValue;
    }

    // Write preference value
    public static void writePreference(Context context, int nKey, int newValue) {
		SharedPreferences settings = context.getSharedPreferences(PREF, MODE_PRIVATE);
		// commit writes synchronously, and its boolean result is ignored.
		settings.edit().putString(PREF_KEY[nKey], Integer.toString(newValue)).commit();
		return;
    }
}

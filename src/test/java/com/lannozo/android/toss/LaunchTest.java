/*
 * Checks the launch path and teardown during loading. The launcher intent resolves to
 * TossActivity, which shows a loading text, loads its bitmaps and then asks for level selection
 * with LEVEL_SELECT. The second test checks that closing the game during that load ends the
 * process. Both tests poll with Game.waitReal, because the loading runs on a worker thread rather
 * than on the main looper.
 */
package com.lannozo.android.toss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
public class LaunchTest {
	@Test
	public void launcherStartsLoadingThenLevelSelectionAtStageOne() {
		// The intent is resolved through the package manager with CATEGORY_LAUNCHER, so this also
		// checks that TossActivity is the launcher entry.
		Intent launch = Game.launcherIntent();
		assertEquals(TossActivity.class.getName(), launch.getComponent().getClassName());
		TossActivity toss = Robolectric.buildActivity(TossActivity.class, launch).setup().get();

		TextView loading = (TextView) toss.findViewById(R.id.text_view);
		assertEquals("Loading…", loading.getText().toString());

		ShadowActivity.IntentForResult started = null;
		// Polls up to 200 times at 50 ms, about ten seconds of real time, and drains the main
		// looper each round so anything the loader posted can run.
		for (int i = 0; i < 200 && started == null; i++) {
			Game.waitReal(50);
			started = shadowOf(toss).getNextStartedActivityForResult();
		}
		assertNotNull(started);
		assertEquals(TossActivity.LEVEL_SELECT, started.requestCode);
		assertEquals(LevelActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, LevelActivity.nCurrentStageIndex);
		// A stored score of 1 marks a level as open but unscored; level 2 is still 0 in the fresh
		// preferences each test gets.
		assertEquals(1, toss.LoadLevelScore(1));
		assertEquals(0, toss.LoadLevelScore(2));
		// every bitmap is loaded, the last ones too
		assertNotNull(toss.mTrashBitmap[7][5]);
		assertNotNull(toss.mNoSignTrashBinFrontBitmap[2][3]);
		assertNotNull(toss.mInstructionBitmap[3]);
		assertNotNull(toss.mCloseBitmap);
		// the 320x480 background fits the 320 px wide screen exactly, so the game's bitmaps keep
		// their size
		Bitmap bin = BitmapFactory.decodeResource(toss.getResources(), R.drawable.trash_bin_1_1);
		assertEquals(bin.getWidth(), toss.mTrashBinBitmap[0][0].getWidth());
	}

	@Test
	public void closingWhileTheBitmapsLoadEndsTheProcessWithoutACrash() {
		ActivityController<TossActivity> launched = Robolectric.buildActivity(TossActivity.class, Game.launcherIntent()).setup();
		// Tearing the activity down mid-load must kill the process. ShadowProcess records the kill
		// rather than ending the JVM.
		launched.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// lets the worker thread finish before the next test
		for (int i = 0; i < 100 && (boolean) Game.field(launched.get(), "bLoading"); i++) Game.waitReal(50);
	}
}

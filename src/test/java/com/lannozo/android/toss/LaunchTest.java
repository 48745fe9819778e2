package com.lannozo.android.toss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
public class LaunchTest {
	@Test
	public void launcherStartsLoadingThenLevelSelectionAtStageOne() {
		Intent launch = Game.launcherIntent();
		assertEquals(TossActivity.class.getName(), launch.getComponent().getClassName());
		TossActivity toss = Robolectric.buildActivity(TossActivity.class, launch).setup().get();

		TextView loading = (TextView) toss.findViewById(R.id.text_view);
		assertEquals("Loading…", loading.getText().toString());

		ShadowActivity.IntentForResult started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Game.waitReal(50);
			started = shadowOf(toss).getNextStartedActivityForResult();
		}
		assertNotNull(started);
		assertEquals(TossActivity.LEVEL_SELECT, started.requestCode);
		assertEquals(LevelActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, LevelActivity.nCurrentStageIndex);
		assertEquals(1, toss.LoadLevelScore(1));
		assertEquals(0, toss.LoadLevelScore(2));
		// every bitmap is loaded, the last ones too
		assertNotNull(toss.mTrashBitmap[7][5]);
		assertNotNull(toss.mNoSignTrashBinFrontBitmap[2][3]);
		assertNotNull(toss.mInstructionBitmap[3]);
		assertNotNull(toss.mCloseBitmap);
	}
}

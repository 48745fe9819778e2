/*
 * Exercises the level reader and the scoring thresholds, reaching TossView's private fields and
 * methods by reflection. read() sets nStage before calling readLevelData, so one level number is
 * read for each stage in turn. The tests check value ranges over all 100 stage and level files,
 * the section and key lookups with their defaults, and how a final score decides unlocking, stars
 * and the next-level button.
 */
package com.lannozo.android.toss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
public class LevelRulesTest {
	private static void read(TossView view, int stage, int level) {
		ReflectionHelpers.setField(view, "nStage", stage);
		ReflectionHelpers.callInstanceMethod(view, "readLevelData", ClassParameter.from(int.class, level));
	}

	@Test
	public void everyLevelFileReadsAsAPlayableLevel() {
		// A started level gives a fully set-up view whose arrays are reused by each read below.
		TossView view = Game.launch().start(2);
		for (int stage = 1; stage <= 5; stage++)
			for (int level = 1; level <= 20; level++) {
				String name = stage + "-" + level;
				// Resets the bin count so the count checked below comes from this file's read
				// alone, not from the previous file.
				ReflectionHelpers.setField(view, "nTrashBinCount", 0);
				read(view, stage, level);
				int count = Game.field(view, "nTrashCount");
				int bins = Game.field(view, "nTrashBinCount");
				int[] rows = Game.field(view, "nTrashBinRow"), xs = Game.field(view, "nTrashBinX");
				int[] types = Game.field(view, "nTrashBinType"), queue = Game.field(view, "nTrashQueue");
				assertTrue(name, count >= 5 && count <= 20);
				// Stage 1 allows at most 3 bins and later stages up to 6. Rows run from 1 up to
				// the stage number, capped at 3, so stage 2 has rows 1 and 2.
				assertTrue(name, bins >= 1 && bins <= (stage == 1 ? 3 : 6));
				Set<Integer> places = new HashSet<>(), kinds = new HashSet<>();
				for (int i = 0; i < bins; i++) {
					assertTrue(name, rows[i] >= 1 && rows[i] <= Math.min(stage, 3));
					assertTrue(name, types[i] >= 1 && types[i] <= 4);
					// Packs row and x into one key so that two bins at the same spot collide in
					// the set; for example, row 2 at x 150 gives 2150.
					assertTrue(name + " shares a place", places.add(rows[i] * 1000 + xs[i]));
					kinds.add(types[i]);
				}
				for (int i = 0; i < count; i++) {
					assertTrue(name, queue[i] >= 1 && queue[i] <= 8);
					// Trash kinds 1 to 8 map onto bin types 1 to 4 by (kind - 1) % 4 + 1. Kind 6
					// needs a type 2 bin, and kind 5 a type 1 bin.
					assertTrue(name + " has no bin for " + queue[i], kinds.contains((queue[i] - 1) % 4 + 1));
				}
			}
	}

	@Test
	public void levelReaderFindsKeysInTheirSectionIgnoringCaseAndFallsBackToDefaults() {
		TossView view = Game.launch().start(2);
		// The section and key names differ in case from the lookups below and the lines end in
		// CRLF, so the reader must match names regardless of case.
		byte[] data = "[Scheme]\r\nTrashCount=4\r\n[trash]\r\nqueue=3,7\r\n".getBytes(StandardCharsets.US_ASCII);
		// Swaps in this text and its length for the loaded level file. nTrashCount of 4 is more
		// than the two queue entries given.
		ReflectionHelpers.setField(view, "lpProfileData", data);
		ReflectionHelpers.setField(view, "nProfileFileSize", data.length);
		ReflectionHelpers.setField(view, "nTrashCount", 4);
		String queue = ReflectionHelpers.callInstanceMethod(view, "getPrivateProfileString",
				ClassParameter.from(String.class, "Trash"), ClassParameter.from(String.class, "Queue"),
				ClassParameter.from(String.class, ""));
		assertEquals("3,7", queue);
		int count = ReflectionHelpers.callInstanceMethod(view, "getLevelItemInt",
				ClassParameter.from(String.class, "Scheme"), ClassParameter.from(String.class, "TrashCount"),
				ClassParameter.from(int.class, 5));
		assertEquals(4, count);
		// There is no TrashBin_1 section, so the default of 1 comes back.
		int row = ReflectionHelpers.callInstanceMethod(view, "getLevelItemInt",
				ClassParameter.from(String.class, "TrashBin_1"), ClassParameter.from(String.class, "Row"),
				ClassParameter.from(int.class, 1));
		assertEquals(1, row);
		int[] trash = Game.field(view, "nTrashQueue");
		// Seeds the third slot to show that a queue listing only two values leaves the later
		// entries as they were.
		trash[2] = 9;
		ReflectionHelpers.callInstanceMethod(view, "getTrashQueue");
		assertEquals(3, trash[0]);
		assertEquals(7, trash[1]);
		assertEquals(9, trash[2]);
	}

	@Test
	public void seventyPercentUnlocksTheNextLevelAndStarsStartAtEighty() {
		Game game = Game.launch();
		TossView view = game.start(2);
		// Three correct throws and then two misses 240 px to the side score 60 on this five-trash
		// level, 20 points per trash.
		for (int i = 0; i < 3; i++) Game.throwInto(view, 0);
		for (int i = 0; i < 2; i++) Game.toss(view, 240, 60);
		MenuView menu = Game.field(view, "mMenuView");
		assertEquals(60, (int) Game.field(menu, "nScore"));
		// 60 is below the 70 needed, so level 3 stays locked at 0.
		assertEquals(0, game.toss.LoadLevelScore(3));

		Rect replay = Game.field(menu, "rectRePlay");
		// Replay restarts the same level. Four in and one miss give 80, which is stored as level
		// 2's best and opens level 3 with a score of 1.
		Game.tap(view, replay.centerX(), replay.centerY());
		for (int i = 0; i < 4; i++) Game.throwInto(view, 0);
		Game.toss(view, 240, 60);
		assertEquals(80, game.toss.LoadLevelScore(2));
		assertEquals(1, game.toss.LoadLevelScore(3));
		// Star bitmaps follow the score: 79 gives index 0, 80 gives 1, 90 gives 2 and 100 gives 3.
		assertSame(game.toss.mStarBitmap[1], Game.field(menu, "mStarBitmap"));
		menu.setScore(79, 100);
		assertSame(game.toss.mStarBitmap[0], Game.field(menu, "mStarBitmap"));
		menu.setScore(90, 100);
		assertSame(game.toss.mStarBitmap[2], Game.field(menu, "mStarBitmap"));
		menu.setScore(100, 100);
		assertSame(game.toss.mStarBitmap[3], Game.field(menu, "mStarBitmap"));
		menu.setScore(69, 100);
		// The next-level button's rect is emptied below 70 percent, so 69 hides it and 70 shows
		// it.
		assertTrue(((Rect) Game.field(menu, "rectNewPlay")).isEmpty());
		menu.setScore(70, 100);
		assertFalse(((Rect) Game.field(menu, "rectNewPlay")).isEmpty());
	}

	@Test
	public void aSwipeToARowWithoutBinsFallsToTheNearerRow() {
		Game game = Game.launch();
		TossView view = game.start(2);
		// Level 2 is in stage 1, where bins only sit in row 1. A reach of 140, aimed at row 3, is
		// cut back: nVelocity ends at 1 and the trash still counts as in.
		Game.toss(view, 0, 140);
		assertEquals(1, (int) Game.field(view, "nVelocity"));
		assertEquals(1, (int) Game.field(view, "nTrashInCount"));

		// Level 101 is stage 2, level 1, with rows 1 and 2. The same swipe ends at nVelocity 2,
		// and either sound shows it reached a bin, right or wrong.
		view = game.start(101);
		SoundPool pool = Game.field(Game.field(view, "mSoundManager"), "mSoundPool");
		Game.toss(view, 0, 140);
		assertEquals(2, (int) Game.field(view, "nVelocity"));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.score) || shadowOf(pool).wasResourcePlayed(R.raw.wrong));
	}
}

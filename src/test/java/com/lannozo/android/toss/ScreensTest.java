/*
 * Covers the screens around play: level selection with its locks, stars and stage swipes, and the
 * story and instruction screens shown before some levels. It also covers Back handling, the
 * options menu, the unlock marker file and the ad banner. Each screen runs as its own activity
 * started for a result. Game.nextStarted takes each request, checks its code and builds the
 * activity with its surface, and Game.result hands the finished activity's result back to
 * TossActivity.
 */
package com.lannozo.android.toss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
public class ScreensTest {
	private static LevelView levelView(Activity levels) {
		return (LevelView) levels.findViewById(R.id.level_view);
	}

	/**
	 * One flag per tile of the stage on show, true where the tile can be chosen.
	 */
	private static boolean[] selectable(Activity levels) {
		return Game.field(levelView(levels), "bSelectable");
	}

	private static int stage(Activity levels) {
		// The stage the selection view shows, changed by swipes.
		return Game.field(levelView(levels), "nCurrentStage");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void levelSelectionShowsTilesLocksAndStarsAndSwipesBetweenStages() throws Exception {
		Game game = Game.launch();
		// Scores chosen for the checks below: level 2 gets 85 and shows a star, level 3 is opened
		// with 1, and stage 2's first level has 100.
		game.toss.SaveLevelScore(2, 85);
		game.toss.SaveLevelScore(3, 1);
		game.toss.SaveLevelScore(101, 100);
		LevelView view = levelView(game.levels);
		// One swipe left goes to stage 2 and two swipes right come back. Asserting stage 1 after
		// the extra swipe shows that stage 1 is the lower bound.
		Game.swipe(view, -100);
		Game.swipe(view, 100);
		Game.swipe(view, 100);
		assertEquals(1, stage(game.levels));
		Game.save(view, "levels-stage1");
		Bitmap screen = Game.screen(view);
		Rect[] tiles = Game.field(view, "rectLevel");
		int star = 0xFFF0C020;
		// Samples just below each tile's left corner: tile 1, scored 85, shows the star colour
		// there, and tile 2, scored 1, does not.
		assertEquals(star, screen.getPixel(tiles[1].left + 3, tiles[1].bottom + 3));
		assertFalse(star == screen.getPixel(tiles[2].left + 3, tiles[2].bottom + 3));
		// Tile 2, level 3, is open from its score of 1, while tile 3, level 4, is locked.
		assertTrue(selectable(game.levels)[2]);
		assertFalse(selectable(game.levels)[3]);
		// a locked tile does nothing
		Game.chooseTile(game.levels, 3);
		Game.waitReal(0);
		// Nothing is started and selection stays open.
		assertNull(shadowOf(game.toss).peekNextStartedActivityForResult());
		assertFalse(game.levels.isFinishing());

		// Five swipes left stop at stage 5, the upper bound, and three right bring back stage 2.
		for (int i = 0; i < 5; i++) Game.swipe(view, -100);
		assertEquals(5, stage(game.levels));
		Game.swipe(view, 100);
		Game.swipe(view, 100);
		Game.swipe(view, 100);
		assertEquals(2, stage(game.levels));
		// Only stage 2's first tile is open, because saving 101's score directly does not open
		// 102.
		assertTrue(selectable(game.levels)[0]);
		assertFalse(selectable(game.levels)[1]);
		Game.save(view, "levels-stage2");
	}

	private static int level(TossView view) {
		// Combines stage and level the way the game numbers them; for example, stage 3, level 5
		// gives 205.
		return (view.getStage() - 1) * 100 + (int) Game.field(view, "nLevel");
	}

	/** Taps the OK button of a story or instruction screen. */
	private static void close(Activity shown) {
		// OK reacts to touch down alone, and the screen finishes at once.
		View view = shown.findViewById(shown instanceof StoryActivity ? R.id.story : R.id.instruction);
		Rect rect = Game.field(view, "rectClose");
		Game.touch(view, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
		assertTrue(shown.isFinishing());
	}

	/** Presses Back, which the screen ignores, then OK; returns the level that plays next. */
	private static int ignoreBackThenClose(Game game, Activity shown) {
		Game.pressBack(shown);
		assertFalse(shown.isFinishing());
		close(shown);
		// Both finished activities hand their results to TossActivity, selection's first, before
		// the level that plays is read.
		game.result(game.levels);
		game.result(shown);
		return level(game.play());
	}

	@Test
	public void choosingALevelShowsItsStoryOrInstructionsFirst() {
		Game game = Game.launch();
		// Opens level 402 and the first levels of stages 2, 3 and 5, so those tiles can be chosen.
		for (int level : new int[] {101, 201, 401, 402}) game.toss.SaveLevelScore(level, 1);
		Game.chooseTile(game.levels, 0);
		// Tile 0 of stage 1, level 1, starts with the story.
		Activity shown = game.nextStarted(TossActivity.TELL_STORY);
		game.result(game.levels);

		// Each row of next gives the stage to swipe to, the tile to tap and the screen expected
		// first. Stages 2, 3 and 5 show instructions 1, 2 and 3, and level 402 shows none.
		int[] played = {1, 101, 201, 401};
		int[][] next = {{2, 0, TossActivity.SHOW_INSTRUCTION_1}, {3, 0, TossActivity.SHOW_INSTRUCTION_2},
				{5, 0, TossActivity.SHOW_INSTRUCTION_3}, {5, 1, 0}};
		for (int i = 0; i < played.length; i++) {
			// 30 s of looper time lets the story or the pages run out, so OK closes them at once.
			Game.idle(30000);
			close(shown);
			game.result(shown);
			assertEquals(played[i], level(game.play()));
			Game.pressBack(game.toss);
			LevelActivity levels = (LevelActivity) game.nextStarted(TossActivity.LEVEL_SELECT);
			while (stage(levels) < next[i][0]) Game.swipe(levelView(levels), -100);
			Game.chooseTile(levels, next[i][1]);
			if (next[i][2] != 0) shown = game.nextStarted(next[i][2]);
			game.result(levels);
		}
		assertEquals(402, level(game.play()));
		// No screen was requested before level 402.
		assertNull(shadowOf(game.toss).peekNextStartedActivityForResult());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void storySlidesWithItsIntroThenShowsTheInstructionByQuartersAndOnlyOkCloses() throws Exception {
		Game game = Game.launch();
		Game.chooseTile(game.levels, 0);
		StoryActivity story = (StoryActivity) game.nextStarted(TossActivity.TELL_STORY);
		StoryView view = (StoryView) story.findViewById(R.id.story);
		SoundPool pool = Game.field(Game.field(view, "mSoundManager"), "mSoundPool");
		// Choosing level 1 starts the story, which plays the intro sound as it opens.
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.intro));
		Game.idle(6000);
		// After 6 s the picture has slid to a positive x.
		assertTrue((int) Game.field(view, "nSlideX") > 0);
		Game.save(view, "story-slide");
		Game.idle(10000);
		// By 16 s the instruction shows, and each further second adds one to nInstructionIndex.
		assertTrue((boolean) Game.field(view, "bShowInstruction"));
		int quarters = Game.field(view, "nInstructionIndex");
		Game.idle(1000);
		assertEquals(quarters + 1, (int) Game.field(view, "nInstructionIndex"));
		Rect rect = Game.field(view, "rectClose");
		Game.touch(view, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY());
		// OK touched before the instruction is done leaves the story open.
		assertFalse(story.isFinishing());
		Game.idle(5000);
		Game.save(view, "story-instruction");
		// After 5 more seconds, OK closes the story and level 1 plays.
		assertEquals(1, ignoreBackThenClose(game, story));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void instructionPagesZoomInOneByOneAndOkClosesThem() throws Exception {
		Game game = Game.launch();
		game.toss.SaveLevelScore(201, 1);
		Game.swipe(levelView(game.levels), -100);
		Game.swipe(levelView(game.levels), -100);
		Game.chooseTile(game.levels, 0);
		InstructionActivity pages = (InstructionActivity) game.nextStarted(TossActivity.SHOW_INSTRUCTION_2);
		InstructionView view = (InstructionView) pages.findViewById(R.id.instruction);
		for (int page = 0; page < 3; page++) {
			// The first page zooms in after 0.5 s and each later one after 4 s; none can be closed
			// until 2 s after the third.
			Game.idle(page == 0 ? 500 : 4000);
			assertEquals(page + 1, (int) Game.field(view, "nInstructionIndex"));
			assertFalse((boolean) Game.field(view, "bReadyToClose"));
			if (page == 0) Game.save(view, "instruction-page1");
		}
		Game.idle(2000);
		assertTrue((boolean) Game.field(view, "bReadyToClose"));
		Game.save(view, "instruction-last");
		// OK then starts level 201.
		assertEquals(201, ignoreBackThenClose(game, pages));
	}

	@Test
	public void instructionsShowPagesOneToTwoOneToThreeOrFourAlone() {
		Game game = Game.launch();
		// Each row gives the instruction number, first index, page count and request code.
		// Instructions 1 and 2 start at 0 and show 2 or 3 pages, while 4 starts at index 3 of 4,
		// showing one page.
		int[][] ranges = {{1, 0, 2, TossActivity.SHOW_INSTRUCTION_1}, {2, 0, 3, TossActivity.SHOW_INSTRUCTION_2},
				{4, 3, 4, TossActivity.SHOW_INSTRUCTION_3}};
		for (int[] range : ranges) {
			game.toss.ShowInstruction(range[0]);
			InstructionView view = (InstructionView) game.nextStarted(range[3]).findViewById(R.id.instruction);
			assertEquals(range[1], (int) Game.field(view, "nInstructionIndex"));
			assertEquals(range[2], (int) Game.field(view, "nInstructionCount"));
		}
	}

	@Test
	public void backClosesTheGameFromTheFirstSelectionOrAPausedGameAndPlayOpensSelectionAtItsStage() {
		Game game = Game.launch();
		Game.pressBack(game.levels);
		// Back on the first selection finishes TossActivity once its result is delivered.
		game.result(game.levels);
		assertTrue(game.toss.isFinishing());

		game = Game.launch();
		// Back while playing level 205 opens selection at its stage, 3, and the on-screen back
		// button there finishes both activities.
		game.start(205);
		Game.pressBack(game.toss);
		LevelActivity levels = (LevelActivity) game.nextStarted(TossActivity.LEVEL_SELECT);
		assertEquals(3, stage(levels));
		Rect back = Game.field(levelView(levels), "rectBack");
		Game.tap(levelView(levels), back.centerX(), back.centerY());
		assertTrue(levels.isFinishing());
		game.result(levels);
		assertTrue(game.toss.isFinishing());
	}

	@Test
	public void optionsMenuSwitchesSoundStoresItAndShowsMoreAndAbout() {
		Game game = Game.launch();
		LevelActivity levels = game.levels;
		RoboMenu menu = new RoboMenu(levels);
		levels.onPrepareOptionsMenu(menu);
		MenuItem sound = menu.getItem(0);
		assertEquals("Sound On", sound.getTitle().toString());
		assertEquals(R.drawable.sound_on, shadowOf(sound.getIcon()).getCreatedFromResId());
		// Selecting the sound item stores "0" under KEY_SOUND in LevelActivity's preferences, and
		// the next prepare shows the item as off.
		levels.onOptionsItemSelected(sound);
		assertEquals("0", levels.getSharedPreferences(LevelActivity.PREF, 0).getString("KEY_SOUND", ""));
		levels.onPrepareOptionsMenu(menu);
		assertEquals("Sound Off", menu.getItem(0).getTitle().toString());
		assertEquals(R.drawable.sound_off, shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId());

		levels.onOptionsItemSelected(menu.findItem(R.id.MENU_MORE));
		// More sends an ACTION_VIEW intent with a market URI.
		Intent market = shadowOf(levels).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		levels.onOptionsItemSelected(menu.findItem(R.id.MENU_ABOUT));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recycling Toss", shadowOf(about).getTitle().toString());
		assertEquals(R.drawable.icon, shadowOf(about).getIconId());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Copyright"));
		assertTrue(shadowOf(about).getMessage().toString().endsWith("Version : 1.0"));
		// The positive button dismisses the dialog once the looper runs.
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Game.idle(10);
		assertFalse(about.isShowing());

		TossView view = game.start(2);
		SoundPool pool = Game.field(Game.field(view, "mSoundManager"), "mSoundPool");
		// With sound off, a correct throw still counts but plays no score sound.
		Game.throwInto(view, 0);
		assertEquals(1, (int) Game.field(view, "nTrashInCount"));
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.score));
	}

	@Test
	public void unlockMarkerInExternalStorageOpensEveryLevel() throws Exception {
		// A file with this name at the root of external storage opens every tile in all five
		// stages.
		File marker = new File(Environment.getExternalStorageDirectory(), "Recycling-Toss.Unlock");
		marker.getParentFile().mkdirs();
		marker.createNewFile();
		try {
			Game game = Game.launch();
			for (int s = 1; s <= 5; s++) {
				for (boolean open : selectable(game.levels)) assertTrue(open);
				Game.swipe(levelView(game.levels), -100);
			}
		} finally {
			// bOpenAllLevels is static and would otherwise carry into later tests.
			TossActivity.bOpenAllLevels = false;
		}
	}

	@Test
	public void adBannerLoadsWhenALevelStartsAndEndsAndHidesWhenItsAdLeavesTheGame() {
		Game game = Game.launch();
		TossView view = game.start(2);
		AdView ad = (AdView) game.toss.findViewById(R.id.adView);
		// The banner is visible and ready once a level starts.
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(ad.isReady());
		int loads = Game.field(game.toss, "m_nLoadAdCount");
		for (int i = 0; i < 5; i++) Game.throwInto(view, 0);
		// Finishing the level loads another ad, which raises m_nLoadAdCount.
		assertTrue((int) Game.field(game.toss, "m_nLoadAdCount") > loads);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Clicking the ad hides the banner.
		ad.performClick();
		assertEquals(View.GONE, ad.getVisibility());
	}
}

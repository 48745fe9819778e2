/*
 * Plays levels end to end through Game and judges the results by sounds, vibration, counters and
 * drawn pixels. The covered flows are single throws, the end-of-level menu and its buttons, moving
 * to the next stage, the stage 5 clock and the final win. Each test gets a fresh Game from
 * start(), and assertions reach TossActivity's stored scores and bitmaps through it. Game.toss
 * runs 6 s of looper time after each swipe, so counters can be read straight after a throw. Tests
 * marked NATIVE render real pixels, so Game.save can write PNGs into target/.
 */
package com.lannozo.android.toss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowScreenSurfaceView.class)
public class PlayTest {
	/**
	 * Set by start() and used by tests to reach the activity's scores, bitmaps and later screens.
	 */
	private Game game;

	private TossView start(int level) {
		game = Game.launch();
		return game.start(level);
	}

	private static ShadowSoundPool sounds(TossView view) {
		// The pool sits inside the view's sound manager; its shadow records which raw resources
		// were played until clearPlayed.
		SoundPool pool = Game.field(Game.field(view, "mSoundManager"), "mSoundPool");
		return shadowOf(pool);
	}

	private static MenuView menu(TossView view) {
		return Game.field(view, "mMenuView");
	}

	private static void tapMenu(TossView view, String button) {
		Rect rect = Game.field(menu(view), button);
		Game.tap(view, rect.centerX(), rect.centerY());
	}

	private static int in(TossView view) {
		return Game.field(view, "nTrashInCount");
	}

	@Test
	public void swipesScoreBounceOffRimsLandOrComeBackOutOfTheWrongBin() {
		// level 7: a type 1 bin on the left, a type 2 bin on the right; trash 2, 6, 6, 5, 2, 6
		TossView view = start(7);
		ShadowSoundPool sounds = sounds(view);
		Vibrator vibrator = (Vibrator) game.toss.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		// Row 1, column 3 is the right-hand type 2 bin, which matches the first trash of kind 2.
		// The throw scores, vibrates for 50 ms and leaves 5 of 6.
		Game.throwAt(view, 1, 3);
		assertTrue(sounds.wasResourcePlayed(R.raw.score));
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
		assertEquals(1, in(view));
		assertEquals(5, (int) Game.field(view, "nTrashLeftCount"));

		sounds.clearPlayed();
		// Kind 6 is type 2 but goes into the left type 1 bin. The wrong and vomit sounds play and
		// the in-count stays at 1.
		Game.throwAt(view, 1, 1);
		assertTrue(sounds.wasResourcePlayed(R.raw.wrong));
		assertTrue(sounds.wasResourcePlayed(R.raw.vomit));
		assertFalse(sounds.wasResourcePlayed(R.raw.score));
		assertEquals(1, in(view));

		sounds.clearPlayed();
		// A swipe 175 px to the left, wider than the left aim of 130, plays the hit sound and
		// vibrates for 20 ms.
		Game.toss(view, -175, 60);
		assertTrue(sounds.wasResourcePlayed(R.raw.hit));
		assertEquals(20, shadowOf(vibrator).getMilliseconds());

		sounds.clearPlayed();
		// A straight throw between the bins only touches down. Four throws are now used, leaving
		// 2, and the fifth trash, of kind 2, waits in READY.
		Game.throwAt(view, 1, 2);
		assertTrue(sounds.wasResourcePlayed(R.raw.touch));
		assertFalse(sounds.wasResourcePlayed(R.raw.score) || sounds.wasResourcePlayed(R.raw.hit));
		assertEquals(1, in(view));
		assertEquals(2, (int) Game.field(view, "nTrashLeftCount"));
		assertEquals(TossView.READY, view.mMode);
		assertEquals(2, (int) Game.field(view, "nTrashIndex"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void levelEndSavesTheBestScoreUnlocksAndItsMenuReplaysGoesOnOrOpensLevels() throws Exception {
		TossView view = start(2);
		// Five correct throws clear level 2 with 100: the best is saved, level 3 opens and the top
		// star shows.
		for (int i = 0; i < 5; i++) Game.throwInto(view, 0);
		Game.save(view, "menu-cleared");
		assertTrue(menu(view).bVisible);
		assertEquals(100, game.toss.LoadLevelScore(2));
		assertEquals(1, game.toss.LoadLevelScore(3));
		assertSame(game.toss.mStarBitmap[3], Game.field(menu(view), "mStarBitmap"));

		tapMenu(view, "rectRePlay");
		assertFalse(menu(view).bVisible);
		// Drains whatever the replay posted before the next throws start.
		Game.waitReal(0);
		// Five misses score 0. The stored best of 100 stays and the next-level button stays
		// hidden.
		for (int i = 0; i < 5; i++) Game.toss(view, 240, 60);
		assertTrue(menu(view).bVisible);
		assertEquals(100, game.toss.LoadLevelScore(2));
		assertTrue(((Rect) Game.field(menu(view), "rectNewPlay")).isEmpty());
		Game.save(view, "menu-failed");
		int crying = Game.field(menu(view), "nCryingIndex");
		// The crying picture is animated by looper messages, so 500 ms later its frame index has
		// moved.
		Game.idle(500);
		assertNotEquals(crying, (int) Game.field(menu(view), "nCryingIndex"));

		tapMenu(view, "rectRePlay");
		for (int i = 0; i < 5; i++) Game.throwInto(view, 0);
		// After a clear, Next moves straight to level 3 in READY without leaving the activity.
		tapMenu(view, "rectNewPlay");
		assertFalse(menu(view).bVisible);
		assertEquals(3, (int) Game.field(view, "nLevel"));
		assertEquals(TossView.READY, view.mMode);

		for (int i = 0; i < 5; i++) Game.throwInto(view, 0);
		tapMenu(view, "rectLevelSelect");
		// Level Select reopens selection at stage 1. Back from there returns to the game without
		// finishing it.
		LevelActivity levels = (LevelActivity) game.nextStarted(TossActivity.LEVEL_SELECT);
		assertEquals(1, LevelActivity.nCurrentStageIndex);
		levels.onBackPressed();
		game.result(levels);
		assertFalse(game.toss.isFinishing());
	}

	@Test
	public void nextAfterLevelTwentyShowsTheNextStagesInstructionsThenPlaysItsFirstLevel() {
		TossView view = start(20);
		// Ten throws clear level 20, which opens level 101, the first of stage 2.
		for (int i = 0; i < 10; i++) Game.throwInto(view, 0);
		assertEquals(100, game.toss.LoadLevelScore(20));
		assertEquals(1, game.toss.LoadLevelScore(101));

		tapMenu(view, "rectNewPlay");
		// Next from a stage's last level shows instructions 1 before playing; the next stage's
		// level starts only once the page's OK is touched.
		InstructionActivity pages = (InstructionActivity) game.nextStarted(TossActivity.SHOW_INSTRUCTION_1);
		assertEquals(1, InstructionActivity.nInstructionID);
		// Gives the pages 7 s of looper time to run before OK is touched.
		Game.idle(7000);
		InstructionView page = (InstructionView) pages.findViewById(R.id.instruction);
		Rect close = Game.field(page, "rectClose");
		Game.touch(page, android.view.MotionEvent.ACTION_DOWN, close.centerX(), close.centerY());
		assertTrue(pages.isFinishing());
		game.result(pages);
		// play() brings the view's surface back so the new level can set up, and stage 2, level 1
		// follows.
		TossView next = game.play();
		assertEquals(2, next.getStage());
		assertEquals(1, (int) Game.field(next, "nLevel"));
	}

	/** The game draws its background in RGB 565, so colours come back a few steps off. */
	private static void assertColour(int expected, int pixel) {
		// Compares the blue, green and red bytes within 7 of each other and ignores alpha, since
		// 565 keeps only 5 or 6 bits per channel.
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Integer.toHexString(pixel), Math.abs(((expected >> shift) & 0xFF) - ((pixel >> shift) & 0xFF)) < 8);
	}

	/**
	 * Counts exactly opaque white pixels; used to tell whether a bin is drawn with its sign.
	 */
	private static int whitePixels(Bitmap screen, Rect rect) {
		int count = 0;
		for (int x = rect.left; x < rect.right; x++)
			for (int y = rect.top; y < rect.bottom; y++)
				if (screen.getPixel(x, y) == 0xFFFFFFFF) count++;
		return count;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void stageFourDrawsBinsWithoutSignsAndStageFiveWithThem() throws Exception {
		// Level 301 is stage 4. Its first bin uses the sign-less bitmap and shows no pure white.
		TossView view = start(301);
		Rect bin = ((Rect[]) Game.field(view, "rectTrashBin"))[0];
		assertSame(game.toss.mNoSignTrashBinBitmap[0][2], ((Bitmap[][]) Game.field(view, "mTrashBinBitmap"))[0][2]);
		assertEquals(0, whitePixels(Game.screen(view), bin));
		Game.save(view, "stage4");

		// SwitchLevel and play() reuse the activity for stage 5's first level, whose bin shows
		// more than 20 white pixels.
		game.toss.SwitchLevel(401);
		view = game.play();
		bin = ((Rect[]) Game.field(view, "rectTrashBin"))[0];
		assertTrue(whitePixels(Game.screen(view), bin) > 20);
		Game.save(view, "stage5");
	}

	@Test
	public void stageFiveClockRunsOutIntoTimesUpAndScoresZero() throws Exception {
		TossView view = start(420);
		// Level 420, the last of stage 5, gets 41 s.
		assertEquals(41, (int) Game.field(view, "nTotalTime"));
		Game.throwInto(view, 0);
		assertEquals(1, in(view));
		// the level's 41 seconds tick away in 3 s steps; the test starts the clock near its end
		org.robolectric.util.ReflectionHelpers.setField(view, "nTimeLeft", 4);
		// a tick changes the clock on the UI thread alone, so none lands while the main looper waits
		Thread.sleep(3100);
		assertEquals(4, (int) Game.field(view, "nTimeLeft"));
		// Polls in 100 ms real steps, for up to 10 s. Two 3 s ticks take the clock from 4 through
		// 1 to -2, which sets bTimesUp and plays times_up.
		for (int i = 0; i < 100 && !(boolean) Game.field(view, "bTimesUp"); i++) Game.waitReal(100);
		Game.waitReal(100);
		assertTrue((boolean) Game.field(view, "bTimesUp"));
		assertEquals(-2, (int) Game.field(view, "nTimeLeft"));
		assertTrue(sounds(view).wasResourcePlayed(R.raw.times_up));
		// 2.5 s later the menu shows a score of 0 and no best is stored, even with one trash
		// already in.
		Game.idle(2500);
		assertTrue(menu(view).bVisible);
		assertEquals(0, (int) Game.field(menu(view), "nScore"));
		assertEquals(0, game.toss.LoadLevelScore(420));
	}

	@Test
	public void clearingTheLastLevelShowsTheWinMessageAndOkClosesTheGame() {
		TossView view = start(420);
		// Ten throws end the last level with at least 7 in; the win message and sound come instead
		// of a next level, and OK finishes TossActivity.
		for (int i = 0; i < 10; i++) Game.throwInto(view, 0);
		assertTrue(in(view) >= 7);
		assertTrue((boolean) Game.field(menu(view), "bShowWinMessage"));
		assertTrue(sounds(view).wasResourcePlayed(R.raw.win));
		tapMenu(view, "rectOK");
		assertTrue(game.toss.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachStageDrawsItsOwnBackgroundWhateverWasPlayedBefore() throws Exception {
		TossView view = start(101);
		// Level 101 is in stage 2, so this pixel shows stage 2's background.
		assertColour(0xCFF0C8, Game.screen(view).getPixel(4, 460));
		// Opening level 2 lets it be chosen below. Back from play opens selection at stage 2, and
		// the swipe right along the bottom returns to stage 1.
		game.toss.SaveLevelScore(2, 1);
		game.toss.onBackPressed();
		LevelActivity levels = (LevelActivity) game.nextStarted(TossActivity.LEVEL_SELECT);
		LevelView choice = (LevelView) levels.findViewById(R.id.level_view);
		Game.touch(choice, android.view.MotionEvent.ACTION_DOWN, 20, 460);
		Game.touch(choice, android.view.MotionEvent.ACTION_MOVE, 120, 460);
		Game.touch(choice, android.view.MotionEvent.ACTION_UP, 120, 460);
		// Tile 1 of stage 1 is level 2, which must draw stage 1's background and not the stage 2
		// one drawn before.
		Game.chooseTile(levels, 1);
		game.result(levels);
		view = game.play();
		assertEquals(1, view.getStage());
		assertColour(0xBFDFFF, Game.screen(view).getPixel(4, 460));
		Game.save(view, "stage1-after-stage2");
	}
}

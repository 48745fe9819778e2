package com.lannozo.android.toss;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Starts the game as the launcher does and drives its screens as a device and a player would. */
public class Game {
	public ActivityController<TossActivity> controller;
	public TossActivity toss;
	public LevelActivity levels;

	/**
	 * Resolves the launcher entry through the package manager, so the intent names whatever
	 * activity the manifest marks as launcher; get(0) throws when there is none.
	 */
	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.lannozo.android.toss");
		ResolveInfo info = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0);
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	/** Launches TossActivity and waits until it has loaded its bitmaps and asked for level selection. */
	public static Game launch() {
		Game game = new Game();
		// setup() runs create, start and resume, which sets TossActivity loading its bitmaps.
		game.controller = Robolectric.buildActivity(TossActivity.class, launcherIntent()).setup();
		game.toss = game.controller.get();
		// TossActivity asks for the level selection by itself once loading ends; nothing here
		// launches it.
		game.levels = (LevelActivity) game.nextStarted(TossActivity.LEVEL_SELECT);
		return game;
	}

	/** Plays a level as a tile of the first level selection does, without its story or instructions. */
	public TossView start(int level) {
		toss.SwitchLevel(level);
		levels.onFinish();
		result(levels);
		return play();
	}

	/** Waits for the activity started for the request code and starts it, surface and all. */
	public Activity nextStarted(int requestCode) {
		ShadowActivity shadow = shadowOf(toss);
		ShadowActivity.IntentForResult started = null;
		// Polls up to 200 times at 50 ms, about 10 s of real time, for the loader thread to ask.
		for (int i = 0; i < 200 && started == null; i++) {
			waitReal(50);
			// Peeking leaves the intent queued so the loop can retry; the get below removes it, so
			// the next call waits for a new one.
			started = shadow.peekNextStartedActivityForResult();
		}
		assertNotNull("nothing started for " + requestCode, started);
		started = shadow.getNextStartedActivityForResult();
		if (started.requestCode != requestCode)
			throw new AssertionError("started " + started.requestCode + ", expected " + requestCode);
		Activity activity = (Activity) Robolectric.buildActivity(classOf(started.intent), started.intent).setup().get();
		SurfaceView view = (SurfaceView) activity.getWindow().getDecorView().findViewById(viewIdOf(started.intent));
		((android.view.SurfaceHolder.Callback) view).surfaceCreated(view.getHolder());
		return activity;
	}

	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Any class not ending in LevelActivity or StoryActivity is taken for an instruction screen.
	 */
	private static int viewIdOf(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.endsWith("LevelActivity")) return R.id.level_view;
		if (name.endsWith("StoryActivity")) return R.id.story;
		return R.id.instruction;
	}

	/** Hands the finished activity's result back to TossActivity, as the system does. */
	public void result(Activity finished) {
		ShadowActivity shadow = shadowOf(finished);
		// The finished activity's own intent tells the shadow which request this answers.
		shadowOf(toss).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Taps the tile of level index (0-19) on the level selection screen. */
	public static void chooseTile(LevelActivity levels, int index) {
		LevelView view = (LevelView) levels.findViewById(R.id.level_view);
		// rectLevel is private, so it is read by reflection; index must lie within the tiles it
		// holds.
		android.graphics.Rect[] tiles = org.robolectric.util.ReflectionHelpers.getField(view, "rectLevel");
		tap(view, tiles[index].centerX(), tiles[index].centerY());
	}

	/** Swipes sideways along the top of a view, clear of its tiles and buttons. */
	public static void swipe(android.view.View view, int dx) {
		int x = TossActivity.nScreenWidth / 2;
		touch(view, MotionEvent.ACTION_DOWN, x, 20);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, 20);
		touch(view, MotionEvent.ACTION_UP, x + dx, 20);
	}

	public static void pressBack(Activity activity) {
		// onKeyDown is called directly, so only the activity's own handler sees the key, and no
		// key-up follows.
		activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
				new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
	}

	/** Sideways and upward swipe lengths that land in each row's left, middle and right bin. */
	private static final int[][] AIM = {{-130, 0, 130}, {-114, 0, 114}, {-126, 0, 126}};
	private static final int[] REACH = {60, 100, 140};

	/**
	 * row and column run 1 to 3; anything else indexes past the tables and throws.
	 */
	public static void throwAt(TossView view, int row, int column) {
		toss(view, AIM[row - 1][column - 1], REACH[row - 1]);
	}

	/** Throws the waiting trash at a bin of type (1-4), or of its own type when type is 0. */
	public static void throwInto(TossView view, int type) {
		int kind = field(view, "nTrashIndex");
		// Trash kinds run 1 to 8 and pair with bin types 1 to 4: kind 6 gives (6 - 1) % 4 + 1 = 2.
		if (type == 0) type = (kind - 1) % 4 + 1;
		int count = field(view, "nTrashBinCount");
		int[] types = field(view, "nTrashBinType"), rows = field(view, "nTrashBinRow"), xs = field(view, "nTrashBinX");
		for (int i = 0; i < count; i++)
			if (types[i] == type) {
				// A bin left of x 120 counts as the left column, right of 200 as the right one,
				// else the middle; the first bin of the type wins.
				throwAt(view, rows[i], xs[i] < 120 ? 1 : xs[i] > 200 ? 3 : 2);
				return;
			}
		throw new AssertionError("no bin of type " + type);
	}

	public static <T> T field(Object object, String name) {
		return org.robolectric.util.ReflectionHelpers.getField(object, name);
	}

	/** Swipes the waiting trash up by dy and sideways by dx, then lets the throw play out. */
	public static void toss(TossView view, int dx, int dy) {
		// The waiting trash sits at the bottom middle, so the swipe starts 15 px above the
		// screen's bottom edge.
		int x = TossActivity.nScreenWidth / 2, y = TossActivity.nScreenHeight - 15;
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x + dx, y - dy);
		idle(6000);
	}

	/** The play view once SwitchLevel has run and its worker thread has set the level up. */
	public TossView play() {
		TossView view = (TossView) toss.findViewById(R.id.toss_view);
		// The loop below waits for rectTrashBin to become a different array, the sign that the
		// level's set-up has run.
		Object before = field(view, "rectTrashBin");
		view.surfaceCreated(view.getHolder());
		ShadowLooper.idleMainLooper();
		// At most 60 waits of 50 ms, about 3 s; a level that never sets up still returns the view.
		for (int i = 0; i < 60 && field(view, "rectTrashBin") == before; i++) waitReal(50);
		waitReal(100);
		return view;
	}

	/** Runs the handler messages of the next ms on the main looper's clock. */
	public static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/** Lets the game's own threads run for ms of real time, then runs what they posted. */
	public static void waitReal(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Runs whatever the game's threads posted to the main looper while this thread slept.
		ShadowLooper.idleMainLooper();
	}

	public static void touch(android.view.View view, int action, int x, int y) {
		// Down time, event time and meta state are all 0; the event goes straight to onTouchEvent,
		// skipping dispatch and any touch listener.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	public static void tap(android.view.View view, int x, int y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	public static Bitmap screen(SurfaceView view) {
		// Works only under the ShadowScreenSurfaceView shadow, whose holder keeps the drawn
		// screen.
		return ((ShadowScreenSurfaceView.ScreenHolder) view.getHolder()).screen;
	}

	public static void save(SurfaceView view, String name) throws Exception {
		// The path is relative to the working directory; a missing target folder makes this throw.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen(view).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

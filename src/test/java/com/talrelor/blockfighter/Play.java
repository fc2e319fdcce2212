/*
 * Base for the game-screen tests. open() starts GameMenu, clicks one of its buttons and builds
 * GamePlay from the Intent that click fired, so the menu's static settings, such as the game mode,
 * carry over. open() keeps that controller in game, and the stop() method, run after each test,
 * uses it to halt and join the game thread. The static helpers poll with the main looper idled,
 * send a touch, read a view's icon resource and place a piece.
 */
package com.talrelor.blockfighter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Opens the play screen from GameMenu as a device does, and stops its game thread after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
abstract class Play {
	/**
	 * Stays null until open() is called; stop() skips its work when it is null.
	 */
	ActivityController<GamePlay> game;

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * With run set, the surface callbacks are called by hand with the view's own size, as a device
	 * would call them when the surface appears.
	 */
	ActivityController<GamePlay> open(int button, boolean run) {
		GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		menu.findViewById(button).performClick();
		// getNextStartedActivity returns the Intent that the click above started.
		game = Robolectric.buildActivity(GamePlay.class, shadowOf(menu).getNextStartedActivity()).setup();
		GameEngineView v = game.get().gameEngine;
		if (run) {
			v.surfaceCreated(v.getHolder());
			v.surfaceChanged(v.getHolder(), 0, v.getWidth(), v.getHeight());
		}
		return game;
	}

	/**
	 * Polls every 20 ms for at most 30 s, idling the main looper each round so posted work such as
	 * dialogs and toasts runs. If the time runs out, the test fails with "timed out".
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Dialogs are compared by identity, so passing the dialog already shown waits for a newer one;
	 * pass null to wait for the first dialog.
	 */
	static AlertDialog dialogAfter(AlertDialog old) throws InterruptedException {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Sends one event at view coordinates 0,0, with the same down time and event time.
	 */
	static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
	}

	static int icon(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/**
	 * Writes the fields in place and returns the same piece, so a call can both set and name it.
	 */
	static Piece set(Piece p, int type, int rotation, int x, int y) {
		p.type = (short) type;
		p.rotation = (short) rotation;
		p.point.xCoord = (short) x;
		p.point.yCoord = (short) y;
		return p;
	}

	@After
	public void stop() throws InterruptedException {
		if (game != null) {
			// touchHeld is cleared, then the thread is asked to stop, and the test waits up to 10
			// s for it to end.
			game.get().touchHeld = false;
			PlayThread t = game.get().gameEngine.getThread();
			t.setRunning(false);
			t.join(10000);
		}
	}
}

/*
 * Drives the app from system properties without asserting anything. A menu click starts the chosen
 * entry, and the started GamePlay is built from that intent. Its surface callbacks are called by
 * hand, and a timed loop then advances the main looper and presses controls. Finally the game's
 * state, toasts and dialog are printed, and the game draws its last frame into a bitmap.
 */
package com.talrelor.blockfighter;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does a device's part under Robolectric and no more. It starts the app and GameMenu,
 * taps the entry named by -Dentry (single, fight, online, private with -Droom), creates the game
 * surface, runs the game for -Dseconds while pressing the controls named by -Dpress (left, right,
 * down, rotate, pause, back, bubble1..bubble4), prints what the screen shows and writes the last
 * frame to target/start.png. Run it as: mvn test -Dtest=Start -Dentry=single -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String entry = System.getProperty("entry", "single");
		int seconds = Integer.getInteger("seconds", 10);
		// An empty press property splits into one empty string, which the loop below never
		// presses.
		String[] press = System.getProperty("press", "").split(",");
		// A device has an id; the online entries make the player's name from it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, Long.toHexString(System.nanoTime()));

		GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		// Any entry name other than the three listed falls back to ButtonSingle.
		int button = entry.equals("fight") ? R.id.ButtonFight : entry.equals("online") ? R.id.ButtonOnline
				: entry.equals("private") ? R.id.ButtonPrivate : R.id.ButtonSingle;
		((EditText) menu.findViewById(R.id.EditRoomNumber)).setText(System.getProperty("room", "1234"));
		menu.findViewById(button).performClick();
		Intent next = null;
		// Polls up to 1200 times, each time with 50 ms of looper time and 50 ms of real sleep,
		// because an entry may start the game only after work queued on the main looper.
		for (int i = 0; i < 1200 && next == null; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			next = shadowOf(menu).getNextStartedActivity();
			Thread.sleep(50);
		}
		// getTextOfLatestToast gives null when no toast was shown.
		if (next == null) {
			System.out.println("No game started. Toast: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		GamePlay play = Robolectric.buildActivity(GamePlay.class, next).setup().get();
		GameEngineView view = play.gameEngine;
		// The surface callbacks are called here so the view sets itself up as if its surface had
		// appeared. The size comes from the laid-out view under the 800x480 dp configuration.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());

		long end = System.currentTimeMillis() + seconds * 1000L;
		for (int step = 0; System.currentTimeMillis() < end; step++) {
			// The device's clock moves with the game's.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// step / 5 moves to the next name every five steps and wraps around the list. For
			// "left,rotate", left is pressed at step 0, rotate at step 5 and left again at step
			// 10.
			String control = press[step / 5 % press.length];
			// A press happens only on every fifth step, and stops once the activity is finishing,
			// for example after two backs.
			if (step % 5 == 0 && control.length() > 0 && !play.isFinishing()) {
				press(play, control);
			}
			Thread.sleep(100);
		}
		// Runs the remaining main-looper tasks so that the printed state includes them.
		ShadowLooper.idleMainLooper();

		GameEngine game = view.gameState;
		System.out.println("Mode " + GameEngine.gameMode + ", state " + game.gameState
				+ (view.getThread().state == 2 ? " (paused)" : ""));
		System.out.println("Score " + game.score + ", lines " + game.lines + ", level " + game.level);
		if (GameEngine.gameMode != 0) {
			System.out.println("Opponent " + game.opponentNickname + ": score " + game.opponentScore
					+ ", lines " + game.opponentLines + ", level " + game.opponentLevel);
		}
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("Toasts " + ShadowToast.shownToastCount() + ", the last: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		// The last frame is drawn straight from the game into a bitmap of the view's size, rather
		// than read back from the surface.
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		game.draw(new Canvas(frame));
		// The path is relative to the working directory, and target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Last frame: target/start.png");
	}

	/**
	 * "back" goes to onBackPressed, and any name that matches no other control falls through to
	 * bubbleButton4. Left, right and down get a touch down and then a touch up 50 ms later,
	 * because the tests drive them by touch; the other buttons are clicked.
	 */
	static void press(GamePlay play, String control) {
		if (control.equals("back")) {
			play.onBackPressed();
			return;
		}
		View button = control.equals("left") ? play.leftButton : control.equals("right") ? play.rightButton
				: control.equals("down") ? play.downButton : control.equals("rotate") ? play.rotateButton
				: control.equals("pause") ? play.pauseButton : control.equals("bubble1") ? play.bubbleButton1
				: control.equals("bubble2") ? play.bubbleButton2 : control.equals("bubble3") ? play.bubbleButton3
				: play.bubbleButton4;
		if (button == play.leftButton || button == play.rightButton || button == play.downButton) {
			long now = SystemClock.uptimeMillis();
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
		} else {
			button.performClick();
		}
	}
}

/*
 * Plays a single game from the menu by pressing the control buttons and by editing the board while
 * paused, then checks scoring, level, the records and the game-over dialog. A second test checks
 * pausing. The game keeps running on its own thread between checks, so each check waits for a
 * condition with waitFor, and board edits hold the surface holder's lock.
 */
package com.talrelor.blockfighter;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SingleGameTest extends Play {

	/** Single game from the menu: pieces fall and move, rows clear and score, the level rises, game over offers a replay, records are kept. */
	@Test
	public void singleGame() throws Exception {
		// Starting at level 9 lets the test see the level reach 10. A stored bestlines of 1 is
		// beaten by the two rows cleared later.
		prefs().edit().putString("singlestart", "9").putInt("bestlines", 1).commit();
		GamePlay play = open(R.id.ButtonSingle, true).get();
		GameEngine g = play.gameEngine.gameState;
		Piece p = g.playerPiece;
		// Pressing down lowers yCoord, so a yCoord below 19 means the piece has started to fall.
		waitFor(() -> g.gameState == 4 && p.point.yCoord < 19);
		assertEquals(9, g.level);
		int x = p.point.xCoord, y = p.point.yCoord;
		touch(play.leftButton, ACTION_DOWN);
		assertEquals(x - 1, p.point.xCoord);
		touch(play.leftButton, ACTION_UP);
		touch(play.rightButton, ACTION_DOWN);
		assertEquals(x, p.point.xCoord);
		touch(play.rightButton, ACTION_UP);
		touch(play.downButton, ACTION_DOWN);
		assertTrue(p.point.yCoord < y);
		touch(play.downButton, ACTION_UP);
		waitFor(() -> p.type != 5);
		short r = p.rotation;
		play.rotateButton.performClick();
		assertNotEquals(r, p.rotation);
		touch(play.leftButton, ACTION_DOWN);
		// The left button stays held, so the move repeats until the piece reaches column 0.
		waitFor(() -> p.point.xCoord == 0);
		touch(play.leftButton, ACTION_UP);

		waitFor(() -> g.level == 10);
		// Pausing first, and then holding the holder's lock, keeps the game thread from reading
		// the board while it is being replaced.
		play.pauseButton.performClick();
		synchronized (play.gameEngine.getHolder()) {
			// The board is indexed [column][row] with 10 columns and 20 rows. Rows 0 and 1 are
			// filled in columns 1 to 9, leaving column 0 open in both, and set(p, ...) places the
			// piece there so both rows clear.
			g.playerBoard = new byte[10][20];
			for (int c = 1; c < 10; c++) {
				g.playerBoard[c][0] = g.playerBoard[c][1] = 1;
			}
			set(p, 6, 1, -1, 3);
		}
		long score = g.score;
		play.pauseButton.performClick();
		waitFor(() -> g.lines == 2);
		// The gain of 2 + 10 + 5 is checked exactly, so any change to scoring for these two rows
		// at level 10 fails here.
		assertEquals(score + 2 + 10 + 5, g.score);
		// After the clear, the cells above have moved down: column 0 row 1 holds 7, and column 1
		// row 0, which was filled, is now empty.
		assertEquals(7, g.playerBoard[0][1]);
		assertEquals(0, g.playerBoard[1][0]);

		touch(play.downButton, ACTION_DOWN);
		AlertDialog over = dialogAfter(null);
		touch(play.downButton, ACTION_UP);
		assertEquals("Play again?", shadowOf(over).getMessage().toString());
		// The best score equals the final score, and bestlines goes from the stored 1 to 2.
		assertEquals(g.score, prefs().getLong("bestscore", 0));
		assertEquals(2, prefs().getInt("bestlines", 0));
		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Choosing replay restarts in the same activity and engine object, so the same g shows
		// lines back at 0.
		waitFor(() -> g.gameState == 4);
		assertEquals(0, g.lines);
		touch(play.downButton, ACTION_DOWN);
		// dialogAfter(over) waits for a dialog other than the first one, and its negative button
		// must finish the activity.
		dialogAfter(over).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(play::isFinishing);
	}

	/** Pause: the button toggles the game and its icon, leaving the screen pauses, back twice quits. */
	@Test
	public void pause() throws Exception {
		ActivityController<GamePlay> c = open(R.id.ButtonSingle, true);
		GamePlay play = c.get();
		GameEngine g = play.gameEngine.gameState;
		PlayThread t = play.gameEngine.getThread();
		waitFor(() -> g.gameState == 4);
		play.pauseButton.performClick();
		ShadowLooper.idleMainLooper();
		// 2 is the thread state that Start reports as paused.
		assertEquals(2, t.state);
		assertEquals(R.drawable.play, icon(play.pauseButton));
		// The first sleep lets a frame already in progress finish. After that, 300 ms with no new
		// frame shows the thread has stopped drawing.
		Thread.sleep(100);
		int frame = g.frameCount;
		Thread.sleep(300);
		assertEquals(frame, g.frameCount);
		play.pauseButton.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.pause, icon(play.pauseButton));
		waitFor(() -> g.frameCount > frame);
		// Leaving the screen through the lifecycle must pause the game the same way the button
		// does, icon included.
		c.pause();
		ShadowLooper.idleMainLooper();
		assertEquals(2, t.state);
		assertEquals(R.drawable.play, icon(play.pauseButton));
		// The first back only shows the toast and leaves the game paused; the second back finishes
		// the activity.
		play.onBackPressed();
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		assertEquals(2, t.state);
		play.onBackPressed();
		waitFor(play::isFinishing);
	}
}

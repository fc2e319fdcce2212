/*
 * Plays a fight against the computer through the real menu and game thread, using Play's helpers.
 * The computer places a few pieces first, then the game is paused and both boards are staged under
 * the surface holder's lock. A drop then clears two rows, and the test checks the win dialog, a
 * restart that ends in a loss, and the win and loss counts kept in preferences.
 */
package com.talrelor.blockfighter;

import static android.view.MotionEvent.ACTION_DOWN;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FightTest extends Play {

	/** Fight from the menu: the computer plays at the chosen speed, two cleared rows go to its board, the dialog names winner and loser, vsN records count. */
	@Test
	public void fightComputer() throws Exception {
		// The menu reads this speed into opponentSyncInterval when the fight button is clicked,
		// which the next assertion checks.
		prefs().edit().putString("singlefightaispeed", "1").commit();
		ActivityController<GamePlay> c = open(R.id.ButtonFight, true);
		assertEquals(1, GameEngine.opponentSyncInterval);
		GamePlay play = c.get();
		GameEngine g = play.gameEngine.gameState;
		// More than two pieces placed at this level shows the computer's side is already playing.
		waitFor(() -> g.opponentPiecesAtLevel > 2);
		c.pause();
		assertEquals(2, play.gameEngine.getThread().state);
		synchronized (play.gameEngine.getHolder()) {
			g.playerBoard = new byte[10][20];
			g.opponentBoard = new byte[10][20];
			// Rows 0 and 1 are full except column 0. A vertical piece at x -1 fills that column's
			// two bottom cells, as RulesTest.lineClear also shows.
			for (int x = 1; x < 10; x++) {
				g.playerBoard[x][0] = g.playerBoard[x][1] = 1;
			}
			// The opponent's column 9 is filled up to row 18.
			for (int y = 0; y < 19; y++) {
				g.opponentBoard[9][y] = 1;
			}
			set(g.playerPiece, 6, 1, -1, 3);
			set(g.opponentPiece, 5, 0, 0, 10);
		}
		g.handleCommand(3, 0);
		assertEquals(2, g.lines);
		// Each cleared row reaches the opponent's board as a row of 9 blocks, leaving one gap.
		for (int y = 0; y < 2; y++) {
			int n = 0;
			for (int x = 0; x < 10; x++) {
				n += g.opponentBoard[x][y] > 0 ? 1 : 0;
			}
			assertEquals(9, n);
		}
		play.pauseButton.performClick();
		AlertDialog won = dialogAfter(null);
		assertEquals("Play again, you won?", shadowOf(won).getMessage().toString());
		assertEquals(1, prefs().getInt("vs5w", 0));
		won.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> g.gameState == 4);
		touch(play.downButton, ACTION_DOWN);
		AlertDialog lost = dialogAfter(won);
		assertEquals("Play again, you lost?", shadowOf(lost).getMessage().toString());
		assertEquals(1, prefs().getInt("vs5l", 0));
		assertEquals(1, prefs().getInt("vs5w", 0));
		lost.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(play::isFinishing);
	}
}

package com.talrelor.blockfighter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class RulesTest extends Play {
	GameEngine g = new GameEngine();

	@Before
	public void singleMode() {
		GameEngine.gameMode = 0;
	}

	/** Collision: a piece stops at both walls, the floor and other blocks; a drop lands on the highest block. */
	@Test
	public void collision() {
		Piece p = set(g.playerPiece, 5, 0, 0, 2);
		g.dropMode = 1;
		g.handleCommand(0, 0);
		assertEquals(0, p.point.xCoord);
		g.handleCommand(3, 0);
		assertEquals(1, p.point.yCoord);
		g.handleCommand(3, 0);
		assertEquals(6, g.playerBoard[1][0]);
		assertEquals(19, p.point.yCoord);
		set(p, 5, 0, 8, 1);
		g.handleCommand(1, 0);
		assertEquals(8, p.point.xCoord);
		set(p, 5, 0, 2, 1);
		g.handleCommand(0, 0);
		assertEquals(2, p.point.xCoord);
		g.dropMode = 0;
		set(p, 5, 0, 1, 19);
		g.handleCommand(3, 0);
		assertEquals(6, g.playerBoard[2][3]);
		assertEquals(0, g.playerBoard[2][1]);
	}

	/** Rotation: in place, else one or two columns left, else one right; if all fail the piece stays. */
	@Test
	public void rotation() {
		int[][] cases = {{6, 0, 3, 9, 1, 3}, {6, 1, 7, 9, 0, 6}, {6, 1, 8, 9, 0, 6}, {6, 1, -1, 9, 0, 0}, {6, 0, 3, 0, 0, 3},
				{2, 3, 4, 9, 0, 4}, {5, 0, 4, 9, 0, 4}};
		for (int[] c : cases) {
			Piece p = set(g.playerPiece, c[0], c[1], c[2], c[3]);
			g.handleCommand(2, 0);
			assertEquals(c[4], p.rotation);
			assertEquals(c[5], p.point.xCoord);
		}
	}

	/** Lock: full rows clear, the rows above move down in order, lines and score grow by the level rule. */
	@Test
	public void lineClear() {
		g.level = 4;
		for (int x = 1; x < 10; x++) {
			g.playerBoard[x][0] = g.playerBoard[x][2] = 1;
		}
		g.playerBoard[5][1] = 2;
		g.playerBoard[7][4] = 3;
		set(g.playerPiece, 6, 1, -1, 3);
		g.lockPiece(0);
		byte[][] want = new byte[10][20];
		want[0][0] = want[0][1] = 7;
		want[5][0] = 2;
		want[7][2] = 3;
		assertArrayEquals(want, g.playerBoard);
		assertEquals(2, g.lines);
		assertEquals(20 / 12 * 2 + 4 + 2, g.score);
		for (int x = 1; x < 10; x++) {
			g.playerBoard[x][2] = 1;
		}
		set(g.playerPiece, 6, 1, -1, 5);
		g.lockPiece(0);
		assertEquals(3, g.lines);
		assertEquals(8 + 1 + 2, g.score);
	}

	/** Garbage: the board moves up by the count, new rows have one gap at the chosen edge, overflow returns 20. */
	@Test
	public void garbage() {
		for (int gap : new int[]{0, 9}) {
			g.random = new Random() {
				@Override
				public int nextInt(int bound) {
					return bound == 2 && gap == 9 ? 1 : 0;
				}
			};
			g.playerBoard = new byte[10][20];
			g.playerBoard[5][0] = 3;
			set(g.playerPiece, 5, 0, 0, 19);
			assertNotEquals(20, g.addGarbageRows((byte) 2, 0));
			assertEquals(3, g.playerBoard[5][2]);
			for (int y = 0; y < 2; y++) {
				for (int x = 0; x < 10; x++) {
					assertEquals(x == gap, g.playerBoard[x][y] == 0);
				}
			}
		}
		g.playerBoard[5][19] = 1;
		assertEquals(20, g.addGarbageRows((byte) 1, 0));
		g.playerBoard = new byte[10][20];
		g.playerBoard[9][0] = g.playerBoard[9][18] = 1;
		set(g.playerPiece, 5, 0, 0, 1);
		assertEquals(20, g.addGarbageRows((byte) 2, 0));
		g.playerBoard = new byte[10][20];
		set(g.playerPiece, 5, 0, 0, 1);
		assertEquals(20, g.addGarbageRows((byte) 19, 0));
	}

	/** Level: rises once blockQuotas[level] pieces are placed, for the player and the computer, never past MAX_LEVEL. */
	@Test
	public void levelUp() {
		g.level = 9;
		g.piecesAtLevel = 3;
		g.opponentLevel = 9;
		g.opponentPiecesAtLevel = 4;
		for (int i = 0; i < 2; i++) {
			assertEquals(9, g.level);
			set(g.playerPiece, 5, 0, 0, 1);
			g.lockPiece(0);
		}
		assertEquals(10, g.level);
		assertEquals(0, g.piecesAtLevel);
		set(g.opponentPiece, 5, 0, 0, 1);
		g.lockPiece(1);
		assertEquals(10, g.opponentLevel);
		g.level = (byte) GameEngine.MAX_LEVEL;
		set(g.playerPiece, 5, 0, 0, 1);
		g.lockPiece(0);
		assertEquals(GameEngine.MAX_LEVEL, g.level);
	}

	/** AI: planMove prefers the spot that clears three rows to a snugger well, and leaves the board as it was. */
	@Test
	public void aiPlansLanding() {
		for (int x = 1; x < 10; x++) {
			for (int y = 0; y < 7; y++) {
				g.opponentBoard[x][y] = (byte) (y < 3 || x == 4 || x == 6 ? 1 : 0);
			}
		}
		byte[][] before = new byte[10][];
		for (int x = 0; x < 10; x++) {
			before[x] = g.opponentBoard[x].clone();
		}
		Piece p = new Piece();
		p.type = 6;
		assertTrue(g.planMove(p, 1));
		assertEquals(1, p.rotation);
		assertEquals(-1, p.point.xCoord);
		assertEquals(3, p.point.yCoord);
		assertArrayEquals(before, g.opponentBoard);
	}

	/** Experience: expLevelOf and totalExpBelow agree at every grade bound; expGain and recordBonus follow their formulas. */
	@Test
	public void experience() {
		GameMenu.preferences = prefs();
		assertEquals(72, GameEngine.expGain(1, 2, 1000, true));
		assertEquals(72, GameEngine.expGain(1, 2, 1000, false));
		assertEquals(300, GameEngine.totalExpBelow(2));
		for (int n = 1; n <= GameEngine.expTable.length + 1; n++) {
			long e = GameEngine.totalExpBelow(n);
			prefs().edit().putLong("doubleexp", e).commit();
			assertEquals(n, GameEngine.expLevelOf(0, 0, 0, false));
			prefs().edit().putLong("doubleexp", e - 1).commit();
			assertEquals(Math.max(1, n - 1), GameEngine.expLevelOf(0, 0, 0, false));
		}
		assertEquals(105, GameEngine.recordBonus(true, 3, 5));
		assertEquals(35, GameEngine.recordBonus(true, 4, 4));
		assertEquals(0, GameEngine.recordBonus(true, 5, 3));
		assertEquals(-24, GameEngine.recordBonus(false, 5, 3));
		assertEquals(0, GameEngine.recordBonus(false, 4, 4));
	}

	/** PlayThread: update results -1..-5 end the match as states 4, 3, 5, 6, 7 with their bundle flag; other negatives do not. */
	@Test
	public void endStates() {
		String[] flag = {"overbyback", "over", "overbyinitfail", "overbydiscon", "overbymatchquit"};
		int[] state = {4, 3, 5, 6, 7, 1};
		for (int i = 0; i < 6; i++) {
			List<Bundle> got = new ArrayList<>();
			PlayThread[] t = new PlayThread[1];
			int result = -1 - i;
			t[0] = new PlayThread(new SurfaceView(RuntimeEnvironment.getApplication()).getHolder(), null, new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message m) {
					got.add(m.getData());
				}
			}, new GameEngine() {
				@Override
				public int update() {
					t[0].setRunning(false);
					return result;
				}
			});
			t[0].setRunning(true);
			t[0].run();
			ShadowLooper.idleMainLooper();
			assertEquals(state[i], t[0].state);
			assertEquals(i < 5 ? 1 : 0, got.size());
			if (i < 5) {
				assertTrue(got.get(0).getBoolean("over") && got.get(0).getBoolean(flag[i]) && !got.get(0).getBoolean("pause"));
				assertEquals(i == 1, got.get(0).containsKey("overbyback") && !got.get(0).getBoolean("overbyback"));
			}
		}
	}

	/** FittedTextBox: text wider than its box is shrunk in proportion to fit; text that fits keeps its size. */
	@Test
	public void fittedText() {
		Paint paint = new Paint();
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(40);
		float wide = paint.measureText("WIDE TEXT");
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		FittedTextBox box = new FittedTextBox(new RectF(0, 0, wide / 2, 20), "WIDE TEXT", 40, 0, -1, false);
		box.draw(canvas);
		assertEquals(20, box.textSize, 0.01);
		box = new FittedTextBox(new RectF(0, 0, wide, 20), "WIDE TEXT", 40, 0, -1, false);
		box.draw(canvas);
		assertEquals(40, box.textSize, 0.01);
	}
}

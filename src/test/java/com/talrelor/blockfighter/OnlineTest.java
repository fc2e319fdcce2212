package com.talrelor.blockfighter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;

import appserver.AppServer;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class OnlineTest {
	AppServer server;
	AppClient peer;
	GameMenu menu;
	GamePlay play;
	GameEngine game;
	int peerVersion = 2600;
	final List<byte[]> got = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "0123456789abcdef");
		server = new AppServer(0);
		AppClient.port = server.start();
	}

	@After
	public void tearDown() throws Exception {
		endMatch();
		server.close();
	}

	void endMatch() throws Exception {
		got.clear();
		if (ShadowAlertDialog.getLatestAlertDialog() != null)
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		if (play != null) {
			play.touchHeld = false;
			play.gameEngine.getThread().setRunning(false);
			play.gameEngine.getThread().join(20000);
		}
		for (AppClient c : new AppClient[]{peer, MyApplication.session}) {
			if (c != null) {
				c.running = false;
				c.socket.close();
			}
		}
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static ByteBuffer le(byte[] p) {
		return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
	}

	static <T> T await(Callable<T> c) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			T v = c.call();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
		}
		throw new AssertionError("timed out");
	}

	byte[] sent(Predicate<byte[]> f) throws Exception {
		return await(() -> got.stream().filter(f).findFirst().orElse(null));
	}

	void peerSend(int type, Object... values) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).put((byte) type);
		for (Object v : values) {
			if (v instanceof Integer)
				b.putInt((Integer) v);
			else if (v instanceof Short)
				b.putShort((Short) v);
			else if (v instanceof Byte)
				b.put((Byte) v);
			else if (v instanceof Float)
				b.putFloat((Float) v);
			else
				b.put((byte[]) v);
		}
		peer.sendData(b.array(), b.position());
	}

	int onPeerData(byte[] data, int length) {
		byte[] p = Arrays.copyOf(data, length);
		got.add(p);
		try {
			if (p[0] == 8)
				peerSend(8, 2, 1, 4, "Peer".getBytes(), peerVersion);
			else if (p[0] == 9)
				peerSend(9, peerVersion);
			else if (p[0] == 10)
				peerSend(10, 7, 1.5f, 0, (short) 0);
			else if (p[0] == 11)
				peerSend(11, 1.5f, 0, (short) 0);
		} catch (IOException e) {
		}
		return 0;
	}

	void peerJoin(int room) throws Exception {
		assertEquals(1, peer.login("peer", 1, (short) 0, 5000));
		peer.startMatch((byte) 0, (byte) 1, new int[]{room > 0 ? room : peer.requestMatchDid()});
	}

	/** Taps the menu's entry (a room > 0 is typed in as a private room), matches the peer and runs the game to state 4. */
	void match(int room, boolean appFirst) throws Exception {
		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		peer = new AppClient("peer");
		peer.setEventHandler((d, n) -> 0);
		peer.setReceiveHandler(this::onPeerData);
		if (!appFirst)
			peerJoin(room);
		((EditText) menu.findViewById(R.id.EditRoomNumber)).setText("" + room);
		menu.findViewById(room > 0 ? R.id.ButtonPrivate : R.id.ButtonOnline).performClick();
		if (appFirst) {
			await(() -> str(R.string.STR_WAITING_OPPONENT).equals(ShadowToast.getTextOfLatestToast()));
			peerJoin(room);
		}
		Intent next = await(() -> shadowOf(menu).getNextStartedActivity());
		play = Robolectric.buildActivity(GamePlay.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GameEngineView view = play.gameEngine;
		game = view.gameState;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		peerSend(8, 2, 1, 4, "Peer".getBytes(), peerVersion);
		await(() -> game.gameState == 4);
	}

	static AlertDialog result() throws Exception {
		return await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() ? d : null;
		});
	}

	static String message() throws Exception {
		return shadowOf(result()).getMessage().toString();
	}

	/** True when the three rows from the offset of a column-major 10 x 20 board hold 9 blocks each. */
	static boolean threeGarbageRows(byte[] cells, int offset) {
		for (int row = offset; row < offset + 3; row++) {
			int n = 0;
			for (int c = 0; c < 10; c++)
				n += cells[row + c * 20] != 0 ? 1 : 0;
			if (n != 9)
				return false;
		}
		return true;
	}

	/** Online fight: info, boards, lines, levels and garbage go both ways; the peer's 6 makes the app win and the result is shown and saved. */
	@Test
	public void onlineFight() throws Exception {
		match(0, true);
		assertTrue(GameEngine.isOnline);
		assertEquals("Peer", game.opponentNickname);
		assertEquals(2, game.opponentWins);
		assertEquals(1, game.opponentLosses);
		assertEquals(2600, game.matchVersion);
		assertEquals(7, game.opponentGrade);
		assertEquals(1.5f, game.opponentSpeed, 0);
		byte[] info = sent(p -> p[0] == 8);
		assertEquals("BlockFighter", new String(info, 13, info.length - 17, "UTF-8"));
		assertEquals(2600, le(info).getInt(info.length - 4));
		assertEquals(2600, le(sent(p -> p[0] == 9)).getInt(1));
		assertEquals(1, le(sent(p -> p[0] == 10)).getInt(1));
		sent(p -> p[0] == 11);
		sent(p -> p[0] == 5 && p[1] == 0);

		byte[] board = new byte[200];
		board[2 * 20] = 5;
		peerSend(3, board);
		peerSend(4, (byte) 1, (byte) 23);
		peerSend(5, (byte) 3);
		await(() -> game.opponentBoard[2][0] == 5 && game.opponentLines == 123 && game.opponentLevel == 3);

		peerSend(2, (byte) 3);
		await(() -> {
			byte[] cells = new byte[200];
			synchronized (game) {
				for (int c = 0; c < 10; c++)
					System.arraycopy(game.playerBoard[c], 0, cells, c * 20, 20);
			}
			return threeGarbageRows(cells, 0);
		});
		sent(p -> p[0] == 3 && threeGarbageRows(p, 1));

		int gap = game.playerBoard[0][0] == 0 ? 0 : 9;
		synchronized (game) {
			game.playerPiece.type = 6;
			game.playerPiece.rotation = 1;
			game.playerPiece.point.xCoord = (short) (gap - 1);
			game.playerPiece.point.yCoord = 3;
		}
		assertEquals(3, sent(p -> p[0] == 2)[1]);
		sent(p -> p[0] == 4 && p[1] == 0 && p[2] == 3);

		peerSend(6, (short) 100);
		String message = message();
		SharedPreferences prefs = GamePlay.preferences;
		assertEquals(1, prefs.getInt("doublew", 0));
		assertFalse(prefs.contains("doublel"));
		assertEquals(248, prefs.getLong("doublescore", 0));
		assertEquals(97, prefs.getLong("doubleexp", 0));
		assertEquals(3, prefs.getLong("doubleline", 0));
		assertTrue(prefs.contains("doubletime"));
		assertEquals(301, prefs.getInt("bubblenum", 0));
		assertEquals(str(R.string.STR_YOU_WIN) + "\n" + str(R.string.STR_EXP_GAINED) + ": 97\n"
				+ str(R.string.STR_EXP_TO_GRADE_UP) + ": 203\n" + str(R.string.STR_BUBBLE_GAINED) + ": 1", message);
	}

	/** Private room: joined by the room number typed in, the room's record follows the opponent's, and topping out sends 6 and counts a loss there. */
	@Test
	public void privateRoom() throws Exception {
		match(4321, false);
		assertEquals(3, GameEngine.gameMode);
		assertFalse(GameEngine.isOnline);
		assertEquals(4321, game.privateRoomId);
		assertEquals(1, game.wins);
		assertEquals(2, game.losses);
		Play.touch(play.downButton, MotionEvent.ACTION_DOWN);
		sent(p -> p[0] == 6);
		String message = message();
		assertTrue(message.startsWith(str(R.string.STR_YOU_LOST) + "\n" + str(R.string.STR_EXP_GAINED) + ": 0\n"
				+ str(R.string.STR_EXP_TO_GRADE_UP)));
		assertFalse(message.contains(str(R.string.STR_BUBBLE_GAINED)));
		SharedPreferences prefs = GamePlay.preferences;
		assertEquals(3, prefs.getInt("private_lose_4321", 0));
		assertFalse(prefs.contains("private_win_4321") || prefs.contains("doublel"));
	}

	/** Bubbles: a button shows the sticker here, sends 12 with its index and spends one; the peer's 12 shows on the other side; with none left a toast says so. */
	@Test
	public void bubbles() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("bubblenum", 1).commit();
		match(0, false);
		play.bubbleButton2.performClick();
		assertTrue(game.rightEffects.get(0).isActive());
		assertSame(GameResource.getBubbleBitmap(1), game.rightEffects.get(0).bitmap);
		assertEquals(1, le(sent(p -> p[0] == 12)).getInt(1));
		assertEquals(0, game.bubbleNum);
		play.bubbleButton1.performClick();
		assertEquals(str(R.string.STR_NO_BUBBLE), ShadowToast.getTextOfLatestToast());
		assertEquals(1, game.rightEffects.size());
		peerSend(12, 3, (short) 3);
		await(() -> !game.leftEffects.isEmpty() && game.leftEffects.get(0).isActive());
		assertSame(GameResource.getBubbleBitmap(3), game.leftEffects.get(0).bitmap);
	}

	/** Bubbles need an opponent from version 2600: older ones get a toast and nothing is spent. */
	@Test
	public void bubblesNeedVersion2600() throws Exception {
		peerVersion = 2500;
		match(0, false);
		play.bubbleButton1.performClick();
		assertEquals(str(R.string.STR_BUBBLE_NOT_SUPP), ShadowToast.getTextOfLatestToast());
		assertEquals(300, game.bubbleNum);
		assertTrue(game.rightEffects.isEmpty());
	}

	/** Quitting: back twice counts as a loss, tells the peer 6 with code 101 and leaves without a dialog. */
	@Test
	public void backTwiceQuits() throws Exception {
		match(0, false);
		play.onBackPressed();
		assertEquals(str(R.string.STR_QUIT_LOSE) + " " + str(R.string.STR_PRESS_TO_QUIT), ShadowToast.getTextOfLatestToast());
		play.onBackPressed();
		sent(p -> p[0] == 6 && le(p).getShort(1) == 101);
		await(play::isFinishing);
		assertEquals(1, GamePlay.preferences.getInt("doublel", 0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Match ends: the peer's 6 with code 101 reads as "opponent quit"; silence for 200 frames (10 s, run fast here) with the server still answering reads as a disconnection; both are wins. */
	@Test
	public void endReasons() throws Exception {
		match(0, false);
		peerSend(6, (short) 101);
		assertTrue(message().startsWith(str(R.string.STR_OPPONENT_QUIT) + " " + str(R.string.STR_YOU_WIN)));
		endMatch();
		match(0, false);
		play.gameEngine.getThread().setFrameRate(200);
		assertTrue(message().startsWith(str(R.string.STR_OPPONENT_DISCON) + " " + str(R.string.STR_YOU_WIN)));
		assertEquals(2, GamePlay.preferences.getInt("doublew", 0));
	}

	/** A server that can't be reached: a toast says so and the menu stays. */
	@Test
	public void serverUnreachable() throws Exception {
		server.close();
		menu = Robolectric.buildActivity(GameMenu.class).setup().get();
		menu.findViewById(R.id.ButtonOnline).performClick();
		await(() -> str(R.string.STR_SERVER_UNREACHABLE).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
	}

	/** After the match: OK leaves, Tell a friend shares the record through a chooser, Watch video (of a video that is loaded here) adds 20 bubbles. */
	@Test
	public void afterMatch() throws Exception {
		for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			endMatch();
			match(0, false);
			play.gameEngine.setAdView(play.adView, loadedVideo());
			peerSend(6, (short) 100);
			AlertDialog dialog = result();
			int bubbles = GamePlay.preferences.getInt("bubblenum", 0);
			dialog.getButton(button).performClick();
			await(play::isFinishing);
			if (button == AlertDialog.BUTTON_NEGATIVE) {
				Intent chooser = shadowOf(play).getNextStartedActivity();
				assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
				Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, send.getAction());
				assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(str(R.string.STR_MY_RECORD) + ": "
						+ str(R.string.STR_WIN) + "-2 " + str(R.string.STR_LOST) + "-0 " + str(R.string.STR_GRADE2) + "-1"));
			} else if (button == AlertDialog.BUTTON_NEUTRAL) {
				assertEquals(bubbles + 20, GamePlay.preferences.getInt("bubblenum", 0));
			}
		}
	}

	/** Stands in for the ad service, which can't be reached: a loaded video that, shown, rewards and closes through GamePlay's listener. */
	RewardedVideoAd loadedVideo() throws Exception {
		Field f = GamePlay.class.getDeclaredField("rewardAd");
		f.setAccessible(true);
		RewardedVideoAdListener listener = ((RewardedVideoAd) f.get(play)).getRewardedVideoAdListener();
		return (RewardedVideoAd) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{RewardedVideoAd.class}, (p, m, a) -> {
			if (m.getName().equals("show")) {
				listener.onRewarded(null);
				listener.onRewardedVideoAdClosed();
			}
			return m.getName().equals("isLoaded") ? true : null;
		});
	}

	/** AppClient replies over a real link (login with a name in two-byte characters, a battle number, 2 with no numbers for "came first", a refused checksum) and as parsed (the last of several numbers, -1 for unknown codes); MyAppClient.disconnect answers the stop once and closes both connections, then -1; a server that never answers gives -1. */
	@Test
	public void replies() throws Exception {
		MyAppClient c = new MyAppClient("c", RuntimeEnvironment.getApplication());
		peer = c;
		assertEquals(-1, c.disconnect());
		assertEquals(1, c.login("\u00eb\u00eba", 200, (short) 0, 5000));
		int battle = c.requestMatchDid();
		assertTrue(battle > 0);
		assertEquals(2, c.startMatch((byte) 0, (byte) 1, new int[]{battle}));
		ByteBuffer login = ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 16).put("abc".getBytes());
		c.outputStream.write(login.putInt(66, 200).putInt(70, 193).array());
		c.outputStream.flush();
		assertEquals(0, c.waitForReply());
		c.replyQueue.offer(le(new byte[11]).putShort((short) 2).put((byte) 2).putInt(5).putInt(9));
		assertEquals(9, c.waitForReply());
		c.replyQueue.offer(le(new byte[2]).putShort((short) 7));
		assertEquals(-1, c.waitForReply());
		assertEquals(1, c.disconnect());
		for (Socket s : c.sockets)
			assertTrue(s.isClosed());
		assertEquals(-1, c.disconnect());
		try (ServerSocket silent = new ServerSocket(0)) {
			AppClient.port = silent.getLocalPort();
			assertEquals(-1, c.login("abc", 200, (short) 0, 5000));
		}
	}

	/** GameEngine.onReceive drops garbage counts outside 0..20 and levels outside 0..MAX_LEVEL. */
	@Test
	public void outOfRangeIgnored() {
		GameEngine.gameMode = 2;
		GameEngine.isOnline = false;
		GameEngine g = new GameEngine();
		byte max = (byte) GameEngine.MAX_LEVEL;
		for (byte bad : new byte[]{-1, (byte) (max + 1)}) {
			g.onReceive(new byte[]{5, bad});
			g.onReceive(new byte[]{7, bad});
		}
		g.onReceive(new byte[]{2, -1});
		g.onReceive(new byte[]{2, 21});
		assertEquals(0, g.opponentLevel);
		assertEquals(0, g.level);
		assertTrue(Arrays.deepEquals(new byte[10][20], g.playerBoard));
		g.onReceive(new byte[]{5, max});
		g.onReceive(new byte[]{7, max});
		assertEquals(max, g.opponentLevel);
		assertEquals(max, g.level);
	}

	/** Private room records count only for rooms above 1000 against opponents from version 2270, and never in the online record. */
	@Test
	public void privateRecordRule() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		GamePlay.preferences = GameMenu.preferences = prefs;
		GameEngine.gameMode = 3;
		GameEngine g = new GameEngine();
		for (int[] c : new int[][]{{1001, 2270, 1}, {1000, 2600, 0}, {1002, 2269, 0}}) {
			for (boolean win : new boolean[]{true, false}) {
				g.privateRoomId = c[0];
				g.matchVersion = c[1];
				g.isWinner = win;
				g.checkBreakRecord();
				assertEquals(c[2], prefs.getInt((win ? "private_win_" : "private_lose_") + c[0], 0));
			}
		}
		assertFalse(prefs.contains("doublew") || prefs.contains("doublel"));
	}
}

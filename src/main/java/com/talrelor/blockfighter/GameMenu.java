package com.talrelor.blockfighter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * The launcher. It loads what the game screen needs, offers one button per game mode and one for
 * the settings, and starts GamePlay in the chosen mode. Online fights and private rooms first find
 * a match through the game server.
 */
public class GameMenu extends Activity implements View.OnClickListener {

	static SharedPreferences preferences;
	String logTag = "TetrisWar";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.menu_layout);
		// Bitmaps and the layout stay loaded for the whole process; music lives as long as the menu.
		if (GameResource.resourcesLoaded != true) {
			GameResource.loadBitmaps(getResources());
			GameEngine.computeLayout(this);
			GameEngine.scaleStaticBitmaps();
		}
		GameResource.loadMusic(this);
		findViewById(R.id.ButtonSingle).setOnClickListener(this);
		findViewById(R.id.ButtonFight).setOnClickListener(this);
		findViewById(R.id.ButtonOnline).setOnClickListener(this);
		findViewById(R.id.ButtonPrivate).setOnClickListener(this);
		findViewById(R.id.ButtonSettings).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ButtonSingle) {
			startGame(0);
		} else if (id == R.id.ButtonFight) {
			GameEngine.opponentSyncInterval = Byte.valueOf(preferences.getString("singlefightaispeed", "5"));
			startGame(1);
		} else if (id == R.id.ButtonOnline) {
			findMatch(2, 0);
		} else if (id == R.id.ButtonPrivate) {
			String room = ((EditText) findViewById(R.id.EditRoomNumber)).getText().toString();
			if (room.length() > 0) {
				findMatch(3, Integer.parseInt(room));
			}
		} else if (id == R.id.ButtonSettings) {
			startActivity(new Intent(this, GamePreferences.class));
		}
	}

	void startGame(int mode) {
		GameEngine.gameMode = (byte) mode;
		startActivity(new Intent(this, GamePlay.class));
	}

	void showToast(final int stringId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GameMenu.this, getString(stringId), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Logs in, asks for a match (a private room by its number) and waits for the server's event.
	 * The player that came first sets the level and sends its player info first.
	 */
	void findMatch(final int mode, final int room) {
		final MyAppClient session = MyApplication.session;
		session.setEventHandler(new AppClient.EventHandler() {
			@Override
			public int onEvent(byte[] data, int length) {
				runOnUiThread(new Runnable() {
					public void run() {
						startGame(mode);
					}
				});
				return 0;
			}
		});
		session.setErrorHandler(new AppClient.ErrorHandler() {
			@Override
			public int onError(int err, Exception e) {
				Log.e(logTag, "GameMenu:: link error " + err, e);
				showToast(R.string.STR_SERVER_UNREACHABLE);
				return 0;
			}
		});
		new Thread() {
			public void run() {
				try {
					// A link left from an earlier match is closed first.
					session.disconnect();
					session.setReceiveHandler(null);
					GameEngine.isOnline = false;
					if (session.login(session.getAId(false), 1, (short) 0, 5000) != 1) {
						throw new Exception("Login refused");
					}
					int battle = mode == 3 ? room : session.requestMatchDid();
					int ret = session.startMatch((byte) 0, (byte) 1, new int[]{battle});
					// 2 means this player came first and waits; 1 means it joined a waiting one.
					if (ret == 2) {
						GameEngine.isOnline = true;
						showToast(R.string.STR_WAITING_OPPONENT);
					} else if (ret != 1) {
						throw new Exception("Match refused: " + ret);
					}
				} catch (Exception e) {
					Log.e(logTag, "GameMenu:: no match", e);
					showToast(R.string.STR_SERVER_UNREACHABLE);
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		GameResource.releaseMusic(this);
		super.onDestroy();
	}
}

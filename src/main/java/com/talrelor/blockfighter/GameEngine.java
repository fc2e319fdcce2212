package com.talrelor.blockfighter;

import android.util.Log;

/*
 * 游戏引擎的回调管理
 */

class GameEngine
{
	private GameCallback		callback;
	/**
	 * Stays true until setCallback() is called, even if that call passes null.
	 */
	private boolean				noCallback	= true;
	String logTag = "TetrisWar";

	/*
	 * callback - 回调函数
	 */

	public int apply(short piece_row, short piece_col, short field_height,
			int currentScore, boolean isGameEnd)
	{
		if ( hasNoCallback() )
		{
			Log.w(logTag, "GameEngine::performCallbackFunction (null callback)");
			return -1;
		}

		// Arguments are passed by position, so piece_row becomes rowCount and field_height becomes
		// pieceShape.
		return callback.onCallback(piece_row, piece_col, field_height, currentScore, isGameEnd);
	}

	interface GameCallback {
		public int onCallback(short rowCount, short columnCount, short pieceShape, int score, boolean gameOver);
	};

	public void setCallback(GameCallback callback)
	{
		this.callback = callback;
		noCallback = false;
	}

	/*
	 * 是否没有回调
	 */
	public boolean hasNoCallback()
	{
		return noCallback;
	}
}

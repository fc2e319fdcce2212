/*
 * Passes engine events (x, y, type, side and whether it is the last) to one registered
 * GameCallback; until setCallback runs, apply only logs a warning and returns -1.
 */
package com.talrelor.blockfighter;

import android.util.Log;

/*
 * 游戏引擎的回调管理
 */

class CallbackManager
{
	private GameCallback		callback;
	private boolean				noCallback	= true;
	String logTag = "TetrisWar";

	/*
	 * callback - 回调函数
	 */

	public int apply(short x, short y, short type,
			int side, boolean last)
	{
		if ( hasNoCallback() )
		{
			Log.w(logTag, "GameEngine::performCallbackFunction (null callback)");
			return -1;
		}

		// Whatever the callback returns is passed back unchanged, so a callback that returns -1
		// looks the same as having none.
		return callback.onCallback(x, y, type, side, last);
	}

	interface GameCallback {
		public int onCallback(short x, short y, short type, int side, boolean last);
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

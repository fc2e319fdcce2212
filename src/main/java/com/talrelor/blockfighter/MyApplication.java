/*
 * Creates the process-wide session client as soon as the application object is built.
 */
package com.talrelor.blockfighter;

import android.app.Application;

public class MyApplication extends Application{

	public MyApplication()
	{
		super();
		session = new MyAppClient("TetrisWar", this);
	}
	
	static MyAppClient session;
}

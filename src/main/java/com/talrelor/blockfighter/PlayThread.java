/*
 * Runs the game loop on its own thread. Each pass may first wait the delay the engine asked for,
 * then locks the surface, updates the engine while in the running state, draws and posts the
 * canvas, and sleeps out the rest of the frame. State changes go through setStateWithMessage,
 * which starts or pauses the background music and sends a Bundle of pause and over flags to the UI
 * Handler. The loop keeps going while the running flag is set; another thread clears it through
 * setRunning.
 */
package com.talrelor.blockfighter;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.TimeUnit;

/*
 * Create class PlayThread to extend the class Thread
 *
 */
class PlayThread extends Thread {
    /**
     * Target frame length in milliseconds; 50 ms gives 20 frames per second.
     */
    private long frameInterval = 50;
    GameEngine engine;
    private SurfaceHolder surfaceHolder;
    String logTag = "TetrisWar";

    private Handler handler;
    private long sleepTime = 0;
    /**
     * Volatile, so a call to setRunning from another thread is seen by the loop's while check.
     */
    private volatile boolean running = false;
    private Context context;
    /**
     * 1 means running and 2 means paused by pause(); 3 to 7 are the ways a match ends, each
     * reported in the Bundle.
     */
    public int state = 1;

    public PlayThread(SurfaceHolder holder, Context context, Handler handler, GameEngine engine)
    {
        surfaceHolder = holder;
        this.handler = handler;
        this.context = context;
        this.engine = engine;
    }

    public void setState(int n)
    {
        Log.v(logTag, "PlayThread:: setState()");
        setStateWithMessage(n, null);
    }

    public void onEvent(int order, int value)
    {

    }

    /**
     * States 1 and 3 to 7 send pause=false. State 1 also restarts the background music and sends
     * over=false, while 3 to 7 send over=true plus a flag naming the cause. Any other state pauses
     * the music and sends pause=true and over=false. The charSequence argument is not read.
     */
    public void setStateWithMessage(int n, CharSequence charSequence)
    {
        Log.v(logTag, "PlayThread:: setState()");
        state = n;
        Message message;
        Bundle bundle;
        if ((state == 1) || (state == 3) || (state == 4) || (state == 5) || (state == 6) || (state == 7))
        {
            message = handler.obtainMessage();
            bundle = new Bundle();
            bundle.putBoolean("pause", false);
            if (state == 3)
            {
                bundle.putBoolean("over", true);
                bundle.putBoolean("overbyback", false);
            }
            else
            if (state == 4)
            {
                bundle.putBoolean("over", true);
                bundle.putBoolean("overbyback", true);
            }
            else
            if (state == 5)
            {
                bundle.putBoolean("over", true);
                bundle.putBoolean("overbyinitfail", true);
                Log.w(logTag, "PlayThread:: setState(): Failed to init caused to leave the thread soon...");
            }
            else
            if (state == 6)
            {
                bundle.putBoolean("over", true);
                bundle.putBoolean("overbydiscon", true);
                Log.w(logTag, "PlayThread:: setState(): Disconnection caused to leave the thread soon...");
            }
            else
            if (state == 7)
            {
                bundle.putBoolean("over", true);
                bundle.putBoolean("overbymatchquit", true);
                Log.w(logTag, "PlayThread:: setState(): Match Quit caused to leave the thread soon...");
            }
            else
            {
                GameResource.playMusic(8, true);
                bundle.putBoolean("over", false);
            }
        }
        else // any other state pauses the game
        {
            GameResource.pauseMusic(8);

            message = handler.obtainMessage();
            bundle = new Bundle();
            bundle.putBoolean("pause", true);
            bundle.putBoolean("over", false);
        }
        message.setData(bundle);
        handler.sendMessage(message);
    }

    public void setRunning(boolean b)
    {
        this.running = b;
    }
    public boolean isRunning()
    {
        return this.running;
    }

    /**
     * Moves only running (1) to paused (2); in any other state the call does nothing.
     */
    public void pause()
    {
        Log.d(logTag, "PlayThread:: pause()");
        if (state == 1)
        {
            setState(2);
        }
        Log.d(logTag, "PlayThread:: pause() end");
    }

    public void setFrameRate(int frameRate)
    {
        // Integer division: 30 fps gives 33 ms, a rate above 1000 gives 0 so no frame sleep
        // happens, and 0 throws ArithmeticException.
        frameInterval = 1000 / frameRate;
    }

    /*
     * Actual game loop
     */
    @Override
    public void run()
    {

        Log.i(logTag, "PlayThread:: PlayThread begin");
        Canvas canvas;
        long beginTime;
        int engineUpdateState = 0;
        while (running)
        {
            // A positive result from the last update is an extra delay in milliseconds, applied
            // before the next frame and only while running.
            if ((state == 1) && (engineUpdateState > 0))
            {
                try
                {
                    TimeUnit.MILLISECONDS.sleep(engineUpdateState);
                }
                catch (InterruptedException e)
                {
                    Log.e(logTag, "PlayThread::run", e);
                }
            }

            beginTime = System.nanoTime();
            canvas = null;
            try
            {
                // The canvas is null when the surface is not ready; the engine still updates, but
                // nothing is drawn or posted.
                canvas = surfaceHolder.lockCanvas(null);

                synchronized (surfaceHolder)
                {
                    //Only update if the state is running
                    if (state == 1)
                    {
                        engineUpdateState = engine.update(); //Will return value for sleep

                        if (engine == null)
                        {
                            Log.w(logTag, "PlayThread::run: GameEngine is null");
                            running = false;
                            continue;
                        }
                    }

                    if (canvas != null)
                        engine.draw(canvas);

                    // a negative result ends the match
                    if ((engineUpdateState < 0) && (state == 1))
                    {
                        // Maps the engine's end codes to states: -1 to 4, -2 to 3, -3 to 5, -4 to
                        // 6 and -5 to 7. Any other negative value leaves the game running.
                        if (engineUpdateState == -1)
                        {
                            setState(4);
                        }
                        else
                        if (engineUpdateState == -3)
                        {
                            setState(5);
                        }
                        else if (engineUpdateState == -4)
                        {
                            setState(6);
                        }
                        else if (engineUpdateState == -5)
                        {
                            setState(7);
                        }
                        else if (engineUpdateState == -2)
                        {
                            setState(3);
                        }
                    }
                }
            }
            finally
            {
                // in case of an exception the surface is not left in
                // an inconsistent state
                try
                {
                    if (canvas != null)
                        surfaceHolder.unlockCanvasAndPost(canvas);
                }
                catch (IllegalStateException e)
                {
                    e.printStackTrace();
                    Log.e(logTag, "PlayThread::run ", e);
                }
            }

            // Remaining frame time: with a 50 ms interval and a 20 ms pass the thread sleeps 30
            // ms, and a pass longer than 50 ms skips the sleep.
            sleepTime = frameInterval - (System.nanoTime() - beginTime) / 1000000;

            try
            {
                // An update result of -11 skips the frame sleep, so the next pass starts at once.
                if ((sleepTime > 0) && (engineUpdateState != -11))
                {
                    TimeUnit.MILLISECONDS.sleep(sleepTime);
                }
            }
            catch (InterruptedException e)
            {
                Log.e(logTag, "PlayThread::run", e);
            }
        }
        Log.i(logTag, "PlayThread:: PlayThread end");
    }
}

/*
 * Hosts the game on a SurfaceView and drives a GameEngine through a PlayThread, whose Handler
 * sends each message back to handleGameMessage on the thread that built the view. The surface
 * callbacks start the thread, pass it size changes, and stop or keep it when the surface goes
 * away. handleGameMessage switches the pause icon. At game over it either finishes the activity or
 * shows a dialog with a banner ad, offering a replay or, in other modes, computing experience and
 * bubble rewards, saving bubbles, and offering sharing or a rewarded video. setHolderButtonObj and
 * setAdView must run before the first message, because the handler reads pauseButton and
 * rewardedAd.
 */
package com.talrelor.blockfighter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.List;

public class GameEngineView extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback {

    String logTag = "TetrisWar";
    private long startTime = 0;
    private PlayThread gameThread;
    ImageButton pauseButton;
    ImageButton leftButton;
    ImageButton downButton;
    ImageButton rightButton;
    ImageButton rotateButton;
    GameEngine gameState;
    private AdView bannerAd;
    private RewardedVideoAd rewardedAd;
    private float scale = 0;
    private GestureDetector gestureDetector;

    Context context;

    /**
     * initView runs before gestureDetector is assigned, so the thread and engine exist first.
     */
    public GameEngineView(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        Log.v(logTag, "GameEngineView:: GameEngineView()");
        context = ctxt;
        initView();
        gestureDetector = new GestureDetector(this);
    }

    /**
     * Scans the installed package list, including packages flagged by GET_UNINSTALLED_PACKAGES,
     * and returns true on the first of three store package names; an empty list returns false.
     */
    private boolean isGooglePlayInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for(PackageInfo packageInfo : list ) {
            if(packageInfo.packageName.equals("com.google.market") || packageInfo.packageName.equals("com.google.vending") || packageInfo.packageName.equals("com.android.vending") ){
                app_installed = true;
                break;
            } else {
                // Only a match breaks the loop, so once true is set no later package can reset it.
                app_installed = false;
            }
        }
        Log.i(logTag, "GameEngineView:: Google Play is installed: " + app_installed);
        return app_installed;
    }

    /**
     * The thread is built here but not started; surfaceCreated starts it once a surface exists.
     * prepareResource runs before prepareInit.
     */
    void initView() {

        Log.v(logTag, "GameEngineView:: initView()");

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        gameState = new GameEngine();
        gameState.prepareResource(context);
        gameState.prepareInit(context);
        // Handler() binds to the current thread's Looper, so game messages are handled on the
        // thread that built the view.
        gameThread = new PlayThread(holder, context, new Handler() {
            @Override
            public void handleMessage(Message m) {
                handleGameMessage(m);
            }
        }, gameState);
        setFocusable(true);
    }

    /**
     * Reads boolean flags from the message Bundle; a missing key reads as false.
     */
    void handleGameMessage(Message m) {

        Log.v(logTag, "GamePlay:: messageHandler()");
        if(m.getData().getBoolean("pause")) {
            // A paused game shows the play icon, a running one the pause icon.
            pauseButton.setBackgroundResource(R.drawable.play);
        } else {
            pauseButton.setBackgroundResource(R.drawable.pause);
        }

        if(m.getData().getBoolean("over")) {

            // Leaving by back or by an init failure ends the activity with no dialog; only an init
            // failure shows a toast first.
            if (m.getData().getBoolean("overbyback") || m.getData().getBoolean("overbyinitfail")) {
                if (m.getData().getBoolean("overbyinitfail")) {
                    Toast.makeText(context, context.getString(R.string.STR_FAIL_INIT_DOUBLE_GAME), Toast.LENGTH_LONG).show();
                }
                gameThread.setRunning(false);
                ((GamePlay) context).finish();
            } else {

                // Slows the loop to 1 while the dialog is up; the replay buttons restore 20.
                gameThread.setFrameRate(1);

                Bundle extras = new Bundle();
                extras.putString("max_ad_content_rating", "G");
                bannerAd = new AdView(context);
                bannerAd.setAdSize(AdSize.BANNER);
                bannerAd.setAdUnitId(context.getString(R.string.STR_BANNER_AD_UNIT_ID_OVERDIALOG));
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                bannerAd.loadAd(adRequest);

                // Non-cancelable, so the dialog closes only through a button.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setView(bannerAd);
                alert.setCancelable(false);
                if (GameEngine.gameMode == 0) {
                    alert.setMessage(context.getString(R.string.STR_PLAY_AGAIN) + "?");
                    alert.setPositiveButton(context.getString(R.string.STR_YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Resets the engine before the thread resumes, so the loop restarts
                            // with state 1 on fresh game data.
                            gameState.prepareInit(context);
                            gameThread.setFrameRate(20);
                            gameThread.state = 1;
                        }
                    });
                    alert.setNegativeButton(context.getString(R.string.STR_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            gameThread.setRunning(false);
                            ((GamePlay) context).finish();
                        }
                    });
                } else if (GameEngine.gameMode == 1) {
                    if(gameState.isWinner) {
                        alert.setMessage(context.getString(R.string.STR_PLAY_AGAIN) + ", " + context.getString(R.string.STR_WINNER) + "?");
                    } else {
                        alert.setMessage(context.getString(R.string.STR_PLAY_AGAIN) + ", " + context.getString(R.string.STR_LOSER) + "?");
                    }
                    alert.setPositiveButton(context.getString(R.string.STR_YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            gameState.prepareInit(context);
                            gameThread.setFrameRate(20);
                            gameThread.state = 1;
                        }
                    });
                    alert.setNegativeButton(context.getString(R.string.STR_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            gameThread.setRunning(false);
                            ((GamePlay) context).finish();
                        }
                    });
                } else {
                    // Any mode other than 0 and 1 reads stored wins and losses. When no score is
                    // stored the default is derived from them, e.g. 3 wins and 2 losses give
                    // 3*110+2*50 = 430.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    int winNum = prefs.getInt("doublew", 0);
                    int lostNum = prefs.getInt("doublel", 0);
                    long exp = prefs.getLong("doublescore", winNum * 110 + lostNum * 50);

                    // totalExp and grade come from the stored record and are compared below with
                    // the grade held by the engine.
                    long totalExp = GameEngine.expGain(winNum, lostNum, exp, false);
                    int grade = GameEngine.expLevelOf(winNum, lostNum, exp, false);
                    int bubbleNumGain = 0;
                    String expStr = null;
                    // A grade above gameState.grade plays sound 9 and adds grade*3 bubbles, e.g.
                    // grade 4 adds 12. Otherwise the text shows totalExpBelow(grade+1) - totalExp
                    // as the experience still needed.
                    if(grade > gameState.grade) {
                        expStr = context.getString(R.string.STR_GRADE_UP) + ": " + grade;
                        GameResource.playSound(9, 0);
                        bubbleNumGain += grade*3;
                    } else {
                        expStr = context.getString(R.string.STR_EXP_TO_GRADE_UP) + ": " + (GameEngine.totalExpBelow(grade + 1) - totalExp);
                    }


                    String result = "";
                    int expGainNum = 0;

                    // Only mode 2 gives a winner a base of 30 before the score part is added.
                    if(GameEngine.gameMode == 2 && gameState.isWinner)
                    {
                        expGainNum += 30;
                    }

                    if (gameState.isWinner) {
                        // The float sum is truncated to int, e.g. a mode 2 win with score 500 and
                        // bonus 0 gives 30 + 500*0.272 = 166. Negatives clamp to 0.
                        expGainNum = (int)(expGainNum + (gameState.score + GameEngine.recordBonus(true,gameState.grade,gameState.opponentGrade))* 0.272f);
                        if(expGainNum < 0) {
                            expGainNum = 0;
                        }
                        // A win adds one bubble plus one per 100 experience above 30, e.g. 166
                        // gives 1 + 136/100 = 2. Integer division truncates toward zero, so
                        // experience below 30 still adds 1.
                        bubbleNumGain = bubbleNumGain + 1 + (expGainNum - 30)/100;


                        // Disconnect is checked before quit, so only one prefix is added.
                        if (m.getData().getBoolean("overbydiscon"))
                        {
                            result = context.getString(R.string.STR_OPPONENT_DISCON) + " ";
                        }
                        else if (m.getData().getBoolean("overbymatchquit"))
                        {
                            result = context.getString(R.string.STR_OPPONENT_QUIT) + " ";
                        }

                        result += context.getString(R.string.STR_YOU_WIN) +"\n" + context.getString(R.string.STR_EXP_GAINED) +": "+ expGainNum + "\n"+ expStr + "\n" +
                                context.getString(R.string.STR_BUBBLE_GAINED) +": "+ bubbleNumGain;

                        alert.setMessage(result);

                    } else {
                        expGainNum = (int)(expGainNum + (gameState.score + GameEngine.recordBonus(false,gameState.grade,gameState.opponentGrade))* 0.272f);
                        if(expGainNum < 0) {
                            expGainNum = 0;
                        }
                        // A loss adds one bubble per full 100 experience, e.g. 250 gives 2. The
                        // bubble line is shown only when the gain is above 0.
                        bubbleNumGain += expGainNum/100;

                        if (m.getData().getBoolean("overbydiscon"))
                        {
                            result = context.getString(R.string.STR_YOU_DISCON) + " ";
                        }

                        result += context.getString(R.string.STR_YOU_LOST) + "\n" + context.getString(R.string.STR_EXP_GAINED) + ": " + expGainNum + "\n"+ expStr +
                                (bubbleNumGain > 0 ? ("\n" + context.getString(R.string.STR_BUBBLE_GAINED) + ": " + bubbleNumGain) : "");

                        alert.setMessage(result);
                    }

                    // The new bubble total is committed when the dialog is built, before any
                    // button is tapped. It uses GamePlay.preferences, not the default preferences
                    // read above.
                    SharedPreferences.Editor settingsEditor = GamePlay.preferences.edit();
                    settingsEditor.putInt("bubblenum", gameState.bubbleNum + bubbleNumGain);
                    settingsEditor.commit();

                    alert.setPositiveButton(context.getString(R.string.STR_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            gameThread.setRunning(false);
                            ((GamePlay) context).finish();
                        }
                    });

                    // Final copies so the share listener can capture the record shown.
                    final int fw = winNum;
                    final int fl = lostNum;
                    final int grad = grade;
                    alert.setNegativeButton(context.getString(R.string.STR_TELL_FRIEND), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // The store link defaults to one page and switches to the Google Play
                            // listing when a Play store package is installed.
                            String str = "http://sj.qq.com/myapp/detail.htm?apkName=com.talrelor.blockfighter";

                            if(isGooglePlayInstalled()) {
                                str = "https://play.google.com/store/apps/details?id=com.talrelor.blockfighter";
                            }

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.STR_I_AM_PLAYING));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.STR_I_AM_PLAYING) + "\n"+
                                    context.getString(R.string.STR_MY_RECORD) + ": " + context.getString(R.string.STR_WIN) + "-" + fw +" "+
                                    context.getString(R.string.STR_LOST) + "-" + fl +" "+ context.getString(R.string.STR_GRADE2) + "-"+ grad+ "\n" + str);
                            // The chooser is started before finish(), so the share sheet opens as
                            // the game activity closes.
                            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.STR_TELL_FRIEND_VIA)));
                            gameThread.setRunning(false);
                            ((GamePlay) context).finish();
                        }
                    });
                    // The button is added only when rewardedAd.isLoaded() is true at build time, and
                    // isLoaded() is checked again on tap before show(). rewardedAd must have been set via
                    // setAdView before a result arrives in these modes.
                    if (rewardedAd.isLoaded()) {
                        alert.setNeutralButton(context.getString(R.string.STR_WATCH_VIDEO), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Stops the loop before showing the video; this button does not
                                // finish the activity.
                                gameThread.setRunning(false);
                                if(rewardedAd.isLoaded()) {
                                    rewardedAd.show();
                                }
                            }
                        });
                    }
                }
                // Any exception from creating, showing or styling the dialog is logged and
                // swallowed, leaving the thread at frame rate 1.
                try {
                    AlertDialog dialog = alert.create();
                    dialog.show();
                    // The message view is looked up after show(), once the dialog content exists.
                    TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setTextSize(30);
                    textView.setTextColor(Color.parseColor("#f9d98e"));

                } catch (Exception e)
                {
                    Log.e(logTag, "GameEngineView:: MessageHanler() alert.show() caused fatal error!");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * surfaceCreated may replace the thread, so this returns whichever PlayThread is current at
     * the call.
     */
    public PlayThread getThread() {
        return gameThread;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * Returns false and never feeds gestureDetector, so touches on the view are not consumed here
     * and the gesture callbacks above do not fire from this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }

    /**
     * The banner passed here is replaced by a fresh AdView at each game over that shows the
     * dialog.
     */
    public void setAdView(AdView adView, RewardedVideoAd videoAd) {
        bannerAd = adView;
        rewardedAd = videoAd;
    }

    /**
     * Of these buttons only pauseButton is used here; handleGameMessage dereferences it on every
     * message.
     */
    public void setHolderButtonObj(ImageButton pause, ImageButton left,
                                   ImageButton down, ImageButton right, ImageButton rotate) {
        pauseButton = pause;
        leftButton = left;
        downButton = down;
        rightButton = right;
        rotateButton = rotate;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height)
    {

        Log.v(logTag, "GameEngineView:: surfaceChanged()");

        // Passes the new surface size to the running thread.
        gameThread.onEvent(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

        Log.v(logTag, "GameEngineView:: surfaceCreated()");

        // State 2 is set by surfaceDestroyed after it joins the thread; setState(2) carries that
        // into the replacement.
        if (gameThread.state == 2)
        {
            gameThread = new PlayThread(holder, context, new Handler() {
                @Override
                public void handleMessage(Message m) {
                    handleGameMessage(m);
                }
            }, gameState);
            gameThread.setState(2);
        } else
        {
            // A thread still running, as in modes other than 0 and 1 where surfaceDestroyed leaves
            // it going, is kept. Music 8 resumes only when the engine's gameState is 4.
            if (gameThread.isRunning()) {
                if (gameThread.isRunning() && gameState.gameState == 4)
                {
                    GameResource.playMusic(8, true);
                }
                return;
            }
            // A Java Thread cannot be started twice, so a stopped thread is replaced with a new
            // PlayThread on the same engine.
            gameThread = new PlayThread(holder, context, new Handler() {
                @Override
                public void handleMessage(Message m) {
                    handleGameMessage(m);
                }
            }, gameState);
        }
        gameThread.setRunning(true);
        gameThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.v(logTag, "GameEngineView:: surfaceDestroyed()");

        // Modes 0 and 1 stop the thread and mark it with state 2 so surfaceCreated rebuilds it.
        // Other modes keep it running and only pause music 8.
        if(GameEngine.gameMode == 0 || GameEngine.gameMode == 1) {
            gameThread.setRunning(false);
            gameThread.state = 2;
            // Retries join until it completes, ignoring interrupts, so the thread has exited
            // before the surface is gone.
            boolean retry = true;
            while (retry) {
                try {
                    gameThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        } else {
            GameResource.pauseMusic(8);
        }
    }

}

/*
 * Runs the in-match screen. It lays out the control buttons from saved preferences and wires each
 * one to the engine view's game state. Left, right and down go through handleControlTouch, which
 * sends the command at once and then starts a thread that repeats it while the press lasts. Rotate
 * and the bubble buttons act once per click. Data arriving on the application session goes
 * straight to the game state. In modes 2 and 3 the bubble buttons are shown and a rewarded video
 * is loaded. Closing the rewarded video ends the activity.
 */
package com.talrelor.blockfighter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.concurrent.TimeUnit;

public class GamePlay extends Activity{
	
	/**
	 * Set in onCreate before the layout code and the reward listener read it. Being static, it is
	 * shared by every instance of this activity.
	 */
	public static SharedPreferences preferences;
	/**
	 * Found in onCreate. Its gameState and thread hold the game state, mode and pause state that
	 * every handler below reads and changes.
	 */
	GameEngineView gameEngine = null;
	String logTag = "TetrisWar";
	private RewardedVideoAd rewardAd;
	/**
	 * Time of the last back press that only showed the quit hint. A second press less than 3000 ms
	 * after it quits.
	 */
	long lastBackPressTime = 0L;
	
	ImageButton pauseButton, leftButton, downButton, rightButton, rotateButton;
	ImageButton bubbleButton1, bubbleButton2, bubbleButton3, bubbleButton4;
	AdView adView;
	/**
	 * Set on ACTION_DOWN and cleared by a later event. It is volatile so the repeat thread sees
	 * the UI thread's write.
	 */
	volatile boolean touchHeld;
	// The newest repeat thread. An older one stops once a new press has replaced it.
	volatile Thread repeatThread;
    
	// Game state 4 is the running game; thread state 1 is running and 2 is paused.
	void handleControlTouch(MotionEvent e, final int command) {
		// The command is sent once on press, and the repeat thread sends it again after a delay.
		// The delay is ten checks 30 ms apart, about 300 ms, then one repeat every 50 ms. A tap
		// shorter than about 300 ms gives a single move.
		int action = e.getAction();
		if (gameEngine.gameState.gameState == 4 && gameEngine.getThread().state == 1) {
			if (action == MotionEvent.ACTION_DOWN) {
				// The first move runs at once on the UI thread, before any delay.
				gameEngine.gameState.handleCommand(command, 0);
				touchHeld = true;
				// Repeat the command while the button is held down
				repeatThread = new Thread() {
					public void run() {
						int count = 0;
						try {
							// Release, or a newer press replacing this thread, ends the wait
							// early. The repeat loop below then stops at its first check.
							while (true) {
								if (count++ >= 10)
									break;
								if (touchHeld == false || repeatThread != this)
									break;
					    		TimeUnit.MILLISECONDS.sleep(30L);
					    	}
							// Repeats only while the button is held, this thread is still the
							// newest, and the game state stays 4.
							while (true) {
								if (touchHeld == false || repeatThread != this)
									break;
								if (gameEngine.gameState.gameState != 4)
									break;
								gameEngine.gameState.handleCommand(command, 0);
								TimeUnit.MILLISECONDS.sleep(50L);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							// An interrupted sleep falls back to the same repeat loop here, and
							// any further interrupt is only logged.
							while (true) {
								if (touchHeld == false || repeatThread != this)
									break;
								if (gameEngine.gameState.gameState != 4)
									break;
								gameEngine.gameState.handleCommand(command, 0);
								try {
									TimeUnit.MILLISECONDS.sleep(50L);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
						}

						// Reached whichever way the loops end, so every repeat thread finishes
						// with this send after its last command.
						gameEngine.gameState.send((byte)0, (short)0);
					}			
				};
				repeatThread.start();
				// Follows the first move at once. The repeat thread sends the same message again
				// when it ends.
				gameEngine.gameState.send((byte)0, (short)0);
			}
			
			// While the game state is 4, every event except ACTION_UP returns here and leaves
			// touchHeld as it is. Only ACTION_UP, or any event when the game or thread is not in
			// its running state, reaches the line below.
			if (action != MotionEvent.ACTION_UP && gameEngine.gameState.gameState == 4)
				return;
		}
		// Clearing the flag stops the repeat thread at its next check, within about 30 or 50 ms.
		touchHeld = false;
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(logTag, "GamePlay:: onCreate()");
    	super.onCreate(savedInstanceState);

        // Without loaded resources the activity closes before any view, ad or listener is set up,
        // so gameEngine and rewardAd stay null.
        if (GameResource.resourcesLoaded != true) {
            Log.e(logTag, "GamePlay::onCreate Resource is not loaded. Usually caused by the system killed the process and now resuming. Return to GameMenu!");
            finish();
            return;
        }
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.play_layout);
        gameEngine = (GameEngineView) findViewById(R.id.gameengine);
        pauseButton = (ImageButton) findViewById(R.id.ImageButtonPause);
        leftButton = (ImageButton) findViewById(R.id.ImageButtonLeft);
        downButton = (ImageButton) findViewById(R.id.ImageButtonDown);
        rightButton = (ImageButton) findViewById(R.id.ImageButtonRight);
        rotateButton = (ImageButton) findViewById(R.id.ImageButtonRotate);
        bubbleButton1 = (ImageButton) findViewById(R.id.ImageButtonBubble1);
        bubbleButton2 = (ImageButton) findViewById(R.id.ImageButtonBubble2);
        bubbleButton3 = (ImageButton) findViewById(R.id.ImageButtonBubble3);
        bubbleButton4 = (ImageButton) findViewById(R.id.ImageButtonBubble4);
        adView = (AdView)findViewById(R.id.adView2);
        // Only the five control buttons are handed to the engine. The bubble buttons are not
        // passed.
        gameEngine.setHolderButtonObj(pauseButton, leftButton, downButton, rightButton, rotateButton);
        
        // buttonsize is stored as a string. "0" picks the small drawables; the default "1" or any
        // other number picks the normal ones. A value that is not a number in -128..127 makes
        // Byte.valueOf throw.
        boolean buttonSizeBoolean = Byte.valueOf(preferences.getString("buttonsize", "1")) == 0;
        if (buttonSizeBoolean) {
        	// Small
        	rightButton.setBackgroundResource(R.drawable.right_small);
        	downButton.setBackgroundResource(R.drawable.down_small);
        	leftButton.setBackgroundResource(R.drawable.left_small);
        	rotateButton.setBackgroundResource(R.drawable.rotate_small);
        } else {
        	rightButton.setBackgroundResource(R.drawable.right);
        	downButton.setBackgroundResource(R.drawable.down);
        	leftButton.setBackgroundResource(R.drawable.left);
        	rotateButton.setBackgroundResource(R.drawable.rotate);
        }
        
        // buttonmargin is parsed as a byte and used as a margin in pixels, default 0. controlhand
        // defaults to "1", so the left-hand layout applies unless the stored value is 0.
        byte buttonMarginByte = Byte.valueOf(preferences.getString("buttonmargin", "0"));
        gameEngine.gameState.playerSide = Byte.valueOf(preferences.getString("controlhand", "1"));
        RelativeLayout.LayoutParams leftButtonLP = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        RelativeLayout.LayoutParams downButtonLP = (RelativeLayout.LayoutParams) downButton.getLayoutParams();
        RelativeLayout.LayoutParams rightButtonLP = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        RelativeLayout.LayoutParams rotateButtonLP = (RelativeLayout.LayoutParams) rotateButton.getLayoutParams();
        
        RelativeLayout.LayoutParams bubble1ButtonLP = (RelativeLayout.LayoutParams) bubbleButton1.getLayoutParams();
        RelativeLayout.LayoutParams bubble2ButtonLP = (RelativeLayout.LayoutParams) bubbleButton2.getLayoutParams();
        RelativeLayout.LayoutParams bubble3ButtonLP = (RelativeLayout.LayoutParams) bubbleButton3.getLayoutParams();
        RelativeLayout.LayoutParams bubble4ButtonLP = (RelativeLayout.LayoutParams) bubbleButton4.getLayoutParams();
        
        RelativeLayout.LayoutParams pauseButtonLP = (RelativeLayout.LayoutParams) pauseButton.getLayoutParams();

        // The layout params are changed in place. With playerSide 0, right, down and left run
        // leftward from the right edge, and the margin sits on the right of left and down. Rotate,
        // the bubbles and pause then start from the left edge. Any other value mirrors this, with
        // the margin on the left of right and down.
        if (gameEngine.gameState.playerSide == 0) {
        	// right hand
            leftButtonLP.setMargins(leftButtonLP.leftMargin, leftButtonLP.topMargin,
            		buttonMarginByte, rightButtonLP.bottomMargin);
            downButtonLP.setMargins(downButtonLP.leftMargin, downButtonLP.topMargin,
            		buttonMarginByte, downButtonLP.bottomMargin);
        	rightButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        	downButtonLP.addRule(RelativeLayout.LEFT_OF, rightButton.getId());
        	leftButtonLP.addRule(RelativeLayout.LEFT_OF, downButton.getId());
        	rotateButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        	
        	bubble1ButtonLP.addRule(RelativeLayout.RIGHT_OF, rotateButton.getId());
        	bubble2ButtonLP.addRule(RelativeLayout.RIGHT_OF, bubbleButton1.getId());
        	bubble3ButtonLP.addRule(RelativeLayout.RIGHT_OF, bubbleButton2.getId());
        	bubble4ButtonLP.addRule(RelativeLayout.RIGHT_OF, bubbleButton3.getId());
        	
        	pauseButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
        	// left hand
        	rightButtonLP.setMargins(buttonMarginByte, rightButtonLP.topMargin, 
        			rightButtonLP.rightMargin, rightButtonLP.bottomMargin);
            downButtonLP.setMargins(buttonMarginByte, downButtonLP.topMargin,
            		downButtonLP.rightMargin, downButtonLP.bottomMargin);
            rightButtonLP.addRule(RelativeLayout.RIGHT_OF, downButton.getId());
            downButtonLP.addRule(RelativeLayout.RIGHT_OF, leftButton.getId());
            leftButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        	rotateButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        	
        	bubble1ButtonLP.addRule(RelativeLayout.LEFT_OF, rotateButton.getId());
        	bubble2ButtonLP.addRule(RelativeLayout.LEFT_OF, bubbleButton1.getId());
        	bubble3ButtonLP.addRule(RelativeLayout.LEFT_OF, bubbleButton2.getId());
        	bubble4ButtonLP.addRule(RelativeLayout.LEFT_OF, bubbleButton3.getId());
        	
        	pauseButtonLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }

        // Setting the params back on each view requests a new layout pass, so the new rules and
        // margins take effect.
        rightButton.setLayoutParams(rightButtonLP);
        downButton.setLayoutParams(downButtonLP);
        leftButton.setLayoutParams(leftButtonLP);
        rotateButton.setLayoutParams(rotateButtonLP);
        bubbleButton1.setLayoutParams(bubble1ButtonLP);
        bubbleButton2.setLayoutParams(bubble2ButtonLP);
        bubbleButton3.setLayoutParams(bubble3ButtonLP);
        bubbleButton4.setLayoutParams(bubble4ButtonLP);
        pauseButton.setLayoutParams(pauseButtonLP);
        
        // Game modes 2 and 3 use bubbles and rewarded ads
        if (gameEngine.gameState.gameMode == 2 || gameEngine.gameState.gameMode == 3) {
        	// Hide the buttons. Show stickers instead.
        	pauseButton.setBackgroundColor(Color.TRANSPARENT);
        	// Disabled as well as made transparent, so in these modes a tap on it cannot pause the
        	// game.
        	pauseButton.setEnabled(false);

        	// Bubbles 1 to 4 get the haha, cool, surrender and byebye images. Their click handlers
        	// send indexes 0, 1, 3 and 2 in that order.
        	bubbleButton1.setBackgroundResource(GameResource.hahaBubbleRes);
        	bubbleButton2.setBackgroundResource(GameResource.coolBubbleRes);
        	bubbleButton3.setBackgroundResource(GameResource.surrenderBubbleRes);
        	bubbleButton4.setBackgroundResource(GameResource.byebyeBubbleRes);
        } else {
        	// Outside modes 2 and 3, GONE removes the bubbles from the layout so they take no
        	// space.
        	bubbleButton1.setVisibility(View.GONE);
        	bubbleButton2.setVisibility(View.GONE);
        	bubbleButton3.setVisibility(View.GONE);
        	bubbleButton4.setVisibility(View.GONE);	
        }
        
        // The listener is set in every mode, though an ad is loaded only in modes 2 and 3 further
        // down.
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

			@Override
			public void onRewardedVideoAdLoaded() {
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int code) {
			}
			
			@Override
			public void onRewarded(RewardItem reward) {
				// Adds 20 to the stored bubblenum count. commit writes it synchronously before the
				// toast is shown.
				int bubbleNum = preferences.getInt("bubblenum", 0);
				SharedPreferences.Editor edit = preferences.edit();
				   edit.putInt("bubblenum", bubbleNum + 20);
				   edit.commit();
				   
				Toast.makeText(getBaseContext(), getString(R.string.STR_REWARD_BUBBLE_EARNED) + ": 20", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRewardedVideoAdOpened() {
			}

			@Override
			public void onRewardedVideoStarted() {
			}

			@Override
			public void onRewardedVideoAdClosed() {
				// Closing the video ends this activity whether or not a reward was earned.
				finish();
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
			}

			@Override
			public void onRewardedVideoCompleted() {
			}
        });
        
        // With playerSide 1 the banner sits at the left edge, otherwise at the right. With 0 or 1
        // this is the side the direction buttons are on.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (gameEngine.gameState.playerSide == 1) {
        	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        } else {
        	params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }
        adView.setLayoutParams(params);
        
        
        // Asks for G-rated ad content through the AdMob network extras. The same request serves
        // both the banner and the rewarded video.
        final Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");
        final AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("61317970E74989370A2B17AEE24F0E0C")
        .addTestDevice("736A60C222E175F8FF0FA1C6C6DF3F4E")
        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
        .build();
        
		// postDelayed runs this on the UI thread 500 ms later, so the banner load and the hand-off
		// of both ads to the engine happen after onCreate returns.
		adView.postDelayed(new Runnable() {
			public void run() {
				adView.loadAd(adRequest);
				gameEngine.setAdView(adView, rewardAd);
	        	}
		}, 500);
		
		// Modes 2 and 3 load the same ad unit. Other modes load no rewarded video.
		if (gameEngine.gameState.gameMode == 2) {
			rewardAd.loadAd(getString(R.string.STR_REWARD_AD_UNIT_ID_REWARD), adRequest);
		} else if (gameEngine.gameState.gameMode == 3) {
			rewardAd.loadAd(getString(R.string.STR_REWARD_AD_UNIT_ID_REWARD), adRequest);
		}
		
		// Each incoming packet is passed whole to the game state. The size argument is not used,
		// and the handler always returns 0.
		MyApplication.session.setReceiveHandler(new AppClient.ReceiveHandler() {
			@Override
			public int onData(byte[] data, int size) {
				gameEngine.gameState.onReceive(data);
				return 0;
			}
		});
        // Toggles thread state between 1 and 2 and swaps the image to the action the next tap will
        // take. Any other thread state is left alone.
        pauseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.v(logTag, "GamePlay:: Click Pause");
				if (gameEngine.getThread().state == 1) { 
					gameEngine.getThread().setState(2);
					pauseButton.setBackgroundResource(R.drawable.play);
				} else if (gameEngine.getThread().state == 2){
					gameEngine.getThread().setState(1);
					pauseButton.setBackgroundResource(R.drawable.pause);
				}
			}
        });
        
        // Returning true claims the whole gesture for this button, so the later ACTION_UP reaches
        // handleControlTouch. The direction commands are 0 for left, 1 for right and 3 for down.
        leftButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				handleControlTouch(e, 0);
				return true;
			}
        });
        
        rightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				handleControlTouch(e, 1);
				return true;
			}
        });
        
        downButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				handleControlTouch(e, 3);
				return true;
			}
        });
        
        // Rotate is command 2, sent once per click with no repeat. Nothing happens unless the game
        // state is 4.
        rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(gameEngine.gameState.gameState==4) {       
    				gameEngine.gameState.handleCommand(2, 0);
    				gameEngine.gameState.send((byte)0, (short)0);
    			}
			}
        });
        
        // Bubbles need a matchVersion of 2600 or more. Otherwise the click only shows a toast. On
        // success the bubble is shown locally, code 12 is sent with its index, and one is taken
        // from the game state's count.
        bubbleButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameEngine.gameState.matchVersion < 2600) {
					Toast.makeText(GamePlay.this, getString(R.string.STR_BUBBLE_NOT_SUPP), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (gameEngine.gameState.bubbleNum > 0) {
					gameEngine.gameState.showBubble(0, 
							gameEngine.gameState.playerSide == 0);
					gameEngine.gameState.send((byte)12, (short)0);
					// Only the game state's count drops here. The stored bubblenum preference is
					// not changed anywhere in this class.
					gameEngine.gameState.bubbleNum--;
				} else {
					Toast.makeText(GamePlay.this, getString(R.string.STR_NO_BUBBLE), 
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
        });
        
        // Same steps as the first bubble, using index 1.
        bubbleButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameEngine.gameState.matchVersion < 2600) {
					Toast.makeText(GamePlay.this, getString(R.string.STR_BUBBLE_NOT_SUPP), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (gameEngine.gameState.bubbleNum > 0) {
					gameEngine.gameState.showBubble(1, 
							gameEngine.gameState.playerSide == 0);
					gameEngine.gameState.send((byte)12, (short)1);
					gameEngine.gameState.bubbleNum--;
				} else {
					Toast.makeText(GamePlay.this, getString(R.string.STR_NO_BUBBLE), 
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
        });
        
        // Same steps as the first bubble, using index 3.
        bubbleButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameEngine.gameState.matchVersion < 2600) {
					Toast.makeText(GamePlay.this, getString(R.string.STR_BUBBLE_NOT_SUPP), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (gameEngine.gameState.bubbleNum > 0) {
					gameEngine.gameState.showBubble(3, 
							gameEngine.gameState.playerSide == 0);
					gameEngine.gameState.send((byte)12, (short)3);
					gameEngine.gameState.bubbleNum--;
				} else {
					Toast.makeText(GamePlay.this, getString(R.string.STR_NO_BUBBLE), 
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
        });
        
        // Same steps as the first bubble, using index 2.
        bubbleButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gameEngine.gameState.matchVersion < 2600) {
					Toast.makeText(GamePlay.this, getString(R.string.STR_BUBBLE_NOT_SUPP), 
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (gameEngine.gameState.bubbleNum > 0) {
					gameEngine.gameState.showBubble(2, 
							gameEngine.gameState.playerSide == 0);
					gameEngine.gameState.send((byte)12, (short)2);
					gameEngine.gameState.bubbleNum--;
				} else {
					Toast.makeText(GamePlay.this, getString(R.string.STR_NO_BUBBLE), 
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
        });
    }
    
    @Override
    public void onBackPressed () {
    	// Outside game state 4, back does nothing, because the default handler is never called.
    	if (gameEngine.gameState.gameState == 4) {
    		long curTime = System.currentTimeMillis();
    		// Example: presses at 10000 and 12500 ms are 2500 apart, under 3000, so the second one
    		// quits. A press at 14000 after one at 10000 only stores the new time and shows the
    		// hint again.
    		if (curTime - lastBackPressTime < 3000) {
    			// User press the Back button twice.
    			if (gameEngine.gameState.gameMode == 2 || gameEngine.gameState.gameMode == 3) {
    				// In modes 2 and 3, quitting is recorded as a loss.
    				gameEngine.gameState.isWinner = false;
    			} else
    			{
    				// In other modes a paused game is first unpaused, restoring thread state 1 and
    				// the pause image, before the state change.
    				if (gameEngine.getThread().state == 2) {
    					gameEngine.getThread().setState(1);
    					pauseButton.setBackgroundResource(R.drawable.pause);
    				}
    			}
    			// Both quit paths move the game state to 5 with argument 101.
    			gameEngine.gameState.setState(5, 101);
    		} else {
    			lastBackPressTime = curTime;
    			String message;
    			if (gameEngine.gameState.gameMode == 2 || gameEngine.gameState.gameMode == 3)
    				message = getString(R.string.STR_QUIT_LOSE) + " " + getString(R.string.STR_PRESS_TO_QUIT);
    			else
    				message = getString(R.string.STR_PRESS_TO_QUIT);
    			
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    @Override
	protected void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState (outState);
		Log.w(logTag, "GamePlay:: onSaveInstanceState SIS called");
	}
    
    @Override
    protected void onDestroy() {
    	// rewardAd is null when onCreate closed early, which is why it is checked here and in
    	// onPause and onResume.
    	if (rewardAd != null) {
			rewardAd.destroy(this);
		}
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.v(logTag, "GamePlay:: onPause()");
        if (rewardAd != null) {
			rewardAd.pause(this);
		}

        super.onPause();

        // Only modes 0 and 1 pause the engine thread when the activity leaves the foreground. In
        // modes 2 and 3 the thread keeps running.
        if (gameEngine.gameState.gameMode == 0 ||
        		gameEngine.gameState.gameMode == 1)
        {
        	gameEngine.getThread().pause();
        }
    }
    
    @Override
    protected void onResume() {
    	if (rewardAd != null) {
			rewardAd.resume(this);
		}
		super.onResume();
    }
}

/*
 * Keeps the game's audio players and decoded bitmaps in static fields shared by the whole app, so
 * callers use them without holding an instance. loadMusic and loadBitmaps fill those fields from a
 * Context or Resources, and releaseMusic frees the players afterwards. playMusic, pauseMusic and
 * playSound map small integer ids to players, gated by the musicEnabled and soundEnabled flags.
 * Two of them also read GameEngine.gameMode to decide which background track or effect applies.
 * selectTheme, called from inside loadBitmaps, uses the festival index to pick the background ids
 * and the four bubble resource ids, and only then are those bubbles decoded.
 */
package com.talrelor.blockfighter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Vector;

/*
 * Holds the music, sounds and images used during the game
 *
 */
class GameResource {
    /**
     * Tag for this class's log lines; the out-of-memory branch of loadMusic logs under a different
     * tag.
     */
    static String logTag = "TetrisWar";

    /**
     * Each player stays null until loadMusic runs, and stays null if MediaPlayer.create cannot
     * build it, so every play and pause path checks for null before touching a player.
     */
    static MediaPlayer bgMusic1 = null;
    static MediaPlayer bgMusic2 = null;
    static MediaPlayer clearOneLineSound = null;
    static MediaPlayer clearLinesSound = null;
    static MediaPlayer thunderSound = null;
    static MediaPlayer thunder2Sound = null;
    static MediaPlayer levelUpSound = null;
    static MediaPlayer rotateSound = null;
    static MediaPlayer moveSound = null;
    static MediaPlayer bgEnd2Sound = null;
    static MediaPlayer gradeUpSound = null;
    static MediaPlayer bubbleSound = null;
    static boolean enabled = true;
    static boolean backgroundEnabled = true;
    /**
     * Neither flag is set in this class, so both start false and playSound and playMusic stay
     * silent until something else turns them on.
     */
    static boolean soundEnabled;
    static boolean musicEnabled;

    //Bitmaps area
    static boolean resourcesLoaded = false;
    static Bitmap backgroundBitmap = null;
    /**
     * Resource ids of the current theme's backgrounds; loadBitmaps creates the vector empty and
     * selectTheme then adds one id for a festival theme, four for the default set, or none when
     * the index matches no case.
     */
    static Vector<Integer> backgroundIds = null;

    /**
     * Block tile images, one per colour, decoded in loadBitmaps; if a decode fails, the catch
     * leaves this and every later field with its previous value.
     */
    static Bitmap boxRedBitmap = null;
    static Bitmap boxOrangeBitmap = null;
    static Bitmap boxYellowBitmap = null;
    static Bitmap boxGreenBitmap = null;
    static Bitmap boxBlueBitmap = null;
    static Bitmap boxPurpleBitmap = null;
    static Bitmap boxGreyBitmap = null;
    /**
     * Preview images, one per piece shape, plus the frame drawn around them.
     */
    static Bitmap nextZBitmap = null;
    static Bitmap nextIzBitmap = null;
    static Bitmap nextLBitmap = null;
    static Bitmap nextIlBitmap = null;
    static Bitmap nextTBitmap = null;
    static Bitmap nextOBitmap = null;
    static Bitmap nextIBitmap = null;
    static Bitmap nextBitmap = null;
    static Bitmap levelBitmap = null;
    static Bitmap linesBitmap = null;
    static Bitmap hahaBubbleBitmap = null;
    static Bitmap coolBubbleBitmap = null;
    static Bitmap byebyeBubbleBitmap = null;
    static Bitmap surrenderBubbleBitmap = null;
    /**
     * The four extra bubble bitmaps are never assigned in this class, so getBubbleBitmap returns
     * null for types 4 to 7 unless they are set elsewhere.
     */
    static Bitmap bubbleExtraBitmap1 = null;
    static Bitmap bubbleExtraBitmap2 = null;
    static Bitmap bubbleExtraBitmap3 = null;
    static Bitmap bubbleExtraBitmap4 = null;
    /**
     * Drawable ids chosen by selectTheme and decoded into the matching bubble bitmaps by
     * loadBitmaps; they stay 0 if the theme matched no case.
     */
    static int hahaBubbleRes;
    static int coolBubbleRes;
    static int byebyeBubbleRes;
    static int surrenderBubbleRes;

    /**
     * Lightning strips for both directions and two colours, decoded together with the other fixed
     * images in loadBitmaps.
     */
    static Bitmap lightningYellowLtrBitmap = null;
    static Bitmap lightningYellowRtlBitmap = null;
    static Bitmap lightningPurpleLtrBitmap = null;
    static Bitmap lightningPurpleRtlBitmap = null;

    //Functions

    static boolean releaseMusic(Context context)
    {
        if (bgMusic2 != null)
            bgMusic2.release();
        if (bgMusic1 != null)
            bgMusic1.release();
        if (clearOneLineSound != null)
            clearOneLineSound.release();
        if (clearLinesSound != null)
            clearLinesSound.release();
        if (thunderSound != null)
            thunderSound.release();
        if (thunder2Sound != null)
            thunder2Sound.release();
        if (levelUpSound != null)
            levelUpSound.release();
        if (rotateSound != null)
            rotateSound.release();
        if (moveSound != null)
            moveSound.release();
        if (bgEnd2Sound != null)
            bgEnd2Sound.release();
        if (gradeUpSound != null)
            gradeUpSound.release();
        if (bubbleSound != null)
            bubbleSound.release();
        return true;
    }

    static boolean loadMusic(Context ctx)
    {
        // All twelve players are created inside one try, so an exception or out-of-memory error
        // stops the remaining creations and leaves those fields unchanged; either way the method
        // returns true.
        try
        {
            bgMusic2 = MediaPlayer.create(ctx, R.raw.snd_bg2);
            bgMusic1 = MediaPlayer.create(ctx, R.raw.snd_bg1);
            clearOneLineSound = MediaPlayer.create(ctx, R.raw.snd_clearoneline);
            clearLinesSound = MediaPlayer.create(ctx, R.raw.snd_clearlines);
            thunderSound = MediaPlayer.create(ctx, R.raw.snd_thunder);
            thunder2Sound = MediaPlayer.create(ctx, R.raw.snd_thunder2);
            levelUpSound = MediaPlayer.create(ctx, R.raw.snd_levelup);
            rotateSound = MediaPlayer.create(ctx, R.raw.snd_rotate);
            moveSound = MediaPlayer.create(ctx, R.raw.snd_move);
            bgEnd2Sound = MediaPlayer.create(ctx, R.raw.snd_bgend2);
            gradeUpSound = MediaPlayer.create(ctx, R.raw.snd_gradeup);
            bubbleSound = MediaPlayer.create(ctx, R.raw.snd_bubble);
        }
        catch(Exception e)
        {
            Log.e(logTag, "GameResource:: " + e);

        }
        catch(OutOfMemoryError ofm_e)
        {
            Log.e("TW", "GameResource:: " + ofm_e);
        }
        return true;
    }

    /**
     * Only ids 7 and 8 play anything; any other id, or musicEnabled being false, leaves playback
     * untouched. Each start first rewinds to 0, so a track always restarts from its beginning
     * instead of resuming.
     */
    public static void playMusic(int musicid, boolean looping)
    {
        Log.v(logTag, "GameResource:: PlayMusic()");
        try
        {
            if (musicEnabled)
            {
                switch (musicid)
                {
                    case 7: // end-game music
                        if (bgEnd2Sound != null)
                        {
                            bgEnd2Sound.setLooping(looping);
                            bgEnd2Sound.seekTo(0);
                            bgEnd2Sound.start();
                        }
                        break;
                    case 8: // background music, depends on the game mode
                        // Pauses the end-game track first, so it does not keep playing under the
                        // background track.
                        pauseMusic(7);
                        // Mode 0 uses bgMusic2. Any other mode, or mode 0 with bgMusic2 missing,
                        // falls through to bgMusic1.
                        if ((GameEngine.gameMode == 0) && (bgMusic2 != null))
                        {
                            bgMusic2.setLooping(looping);
                            bgMusic2.seekTo(0);
                            bgMusic2.start();
                        }
                        else
                        if (bgMusic1 != null)
                        {
                            bgMusic1.setLooping(looping);
                            bgMusic1.seekTo(0);
                            bgMusic1.start();
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Pauses without rewinding, and only if the player is currently playing. Unlike playMusic it
     * ignores musicEnabled, so music can be paused whatever that flag says.
     */
    public static void pauseMusic(int musicid)
    {
        Log.v(logTag, "GameResource:: PauseMusic()");
        try
        {
            switch (musicid)
            {
                case 8:
                    // Makes the same mode choice as playMusic(8): mode 0 checks bgMusic2 and other
                    // modes check bgMusic1, so a change of gameMode between the play and the pause
                    // makes it check the other player.
                    if (GameEngine.gameMode == 0)
                    {
                        if ((bgMusic2 != null) && bgMusic2.isPlaying())
                            bgMusic2.pause();
                    }
                    else
                    if ((bgMusic1 != null) && bgMusic1.isPlaying())
                        bgMusic1.pause();
                    break;
                case 7:
                    if ((bgEnd2Sound != null) && bgEnd2Sound.isPlaying())
                        bgEnd2Sound.pause();
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Plays a short effect from its start for ids 1 to 6, 9 and 10; the at argument is not read,
     * and ids 7 and 8 belong to playMusic.
     */
    public static void playSound(int soundid, int at)
    {
        try
        {
            if (soundEnabled)
            {
                switch (soundid)
                {
                    case 1:
                        if (clearOneLineSound != null)
                        {
                            clearOneLineSound.seekTo(0);
                            clearOneLineSound.start();
                        }
                        break;
                    case 2:
                        // The multi-line clear sound plays only in mode 0; in every other mode id
                        // 2 is silent.
                        if ((clearLinesSound != null) && (GameEngine.gameMode == 0))
                        {
                            clearLinesSound.seekTo(0);
                            clearLinesSound.start();
                        }
                        break;
                    case 3:
                        if ((thunderSound != null) && (thunder2Sound != null))
                        {
                            // Picks a thunder clip by the parity of the millisecond clock, for
                            // example 1001 ms plays thunder2Sound; both clips must be loaded or
                            // neither plays.
                            if ((System.currentTimeMillis() % 2) == 0)
                            {
                                thunderSound.seekTo(0);
                                thunderSound.start();
                            }
                            else
                            {
                                thunder2Sound.seekTo(0);
                                thunder2Sound.start();
                            }
                        }
                        break;
                    case 4:
                        if (levelUpSound != null)
                        {
                            levelUpSound.seekTo(0);
                            levelUpSound.start();
                        }
                        break;
                    case 5:
                        if (rotateSound != null)
                        {
                            rotateSound.seekTo(0);
                            rotateSound.start();
                        }
                        break;
                    case 6:
                        if (moveSound != null)
                        {
                            moveSound.seekTo(0);
                            moveSound.start();
                        }
                        break;
                    case 9:
                        if (gradeUpSound != null)
                        {
                            gradeUpSound.seekTo(0);
                            gradeUpSound.start();
                        }
                        // falls through to also play the bubble sound
                    case 10:
                        // Reached by id 10 alone or after id 9, so both ids end with the bubble
                        // sound.
                        if (bubbleSound != null)
                        {
                            bubbleSound.seekTo(0);
                            bubbleSound.start();
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes every fixed image, then builds the theme's background list and decodes the bubbles
     * whose ids selectTheme has just set. The bubble decodes must come after selectTheme, or they
     * would read the old ids. Any failure is logged, resourcesLoaded is already true, and the
     * method still returns true.
     */
    static boolean loadBitmaps(Resources resources)
    {
        try
        {
            resourcesLoaded = true;
            boxRedBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_red);
            boxOrangeBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_orange);
            boxYellowBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_yellow);
            boxGreenBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_green);
            boxBlueBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_blue);
            boxPurpleBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_purple);
            boxGreyBitmap =  BitmapFactory.decodeResource(resources, R.drawable.box_grey);
            nextZBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_z);
            nextIzBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_iz);
            nextLBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_l);
            nextIlBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_il);
            nextTBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_t);
            nextOBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_o);
            nextIBitmap = BitmapFactory.decodeResource(resources, R.drawable.next_i);
            nextBitmap = BitmapFactory.decodeResource(resources, R.drawable.next);
            levelBitmap = BitmapFactory.decodeResource(resources, R.drawable.lv);
            linesBitmap = BitmapFactory.decodeResource(resources, R.drawable.lines);
            lightningPurpleLtrBitmap = BitmapFactory.decodeResource(resources, R.drawable.lightning_purple_ltr);
            lightningPurpleRtlBitmap = BitmapFactory.decodeResource(resources, R.drawable.lightning_purple_rtl);
            lightningYellowLtrBitmap = BitmapFactory.decodeResource(resources, R.drawable.lightning_yellow_ltr);
            lightningYellowRtlBitmap = BitmapFactory.decodeResource(resources, R.drawable.lightning_yellow_rtl);
            // A fresh vector on each call, so running loadBitmaps again replaces the previous
            // theme's backgrounds rather than appending to them.
            backgroundIds = new Vector<Integer>();
            selectTheme();
            hahaBubbleBitmap = BitmapFactory.decodeResource(resources, GameResource.hahaBubbleRes);
            coolBubbleBitmap = BitmapFactory.decodeResource(resources, GameResource.coolBubbleRes);
            surrenderBubbleBitmap = BitmapFactory.decodeResource(resources, GameResource.surrenderBubbleRes);
            byebyeBubbleBitmap = BitmapFactory.decodeResource(resources, GameResource.byebyeBubbleRes);
        }
        catch (Exception | OutOfMemoryError e)
        {
            Log.e(logTag, "GameResources:: " + e);
        }
        return true;
    }

    /**
     * Maps bubble types 0 to 7 to bitmaps; 2 is byebye and 3 is surrender. Any other type returns
     * null.
     */
    public static Bitmap getBubbleBitmap(int bubbleType)
    {
        switch (bubbleType)
        {
            case 0:
                return hahaBubbleBitmap;
            case 1:
                return coolBubbleBitmap;
            case 2:
                return byebyeBubbleBitmap;
            case 3:
                return surrenderBubbleBitmap;
            case 4:
                return bubbleExtraBitmap1;
            case 5:
                return bubbleExtraBitmap2;
            case 6:
                return bubbleExtraBitmap3;
            case 7:
                return bubbleExtraBitmap4;
        }
        return null;
    }

    /**
     * Appends to backgroundIds, so that vector must already exist; loadBitmaps creates it just
     * before the call. Indexes 0, 1 and 13 each give one themed background plus themed bubbles,
     * and 2, 12 and -1 give the four default backgrounds with plain bubbles. Any other index
     * changes nothing and leaves the bubble ids as they were.
     */
    public static void selectTheme()
    {
        int theme = Festival.getFestivalIndex();
        switch (theme)
        {
            case 0:
                backgroundIds.add(R.drawable.background_cny);
                hahaBubbleRes = R.drawable.bubble_haha_cny;
                coolBubbleRes = R.drawable.bubble_cool_cny;
                byebyeBubbleRes = R.drawable.bubble_byebye_cny;
                surrenderBubbleRes = R.drawable.bubble_surrender_cny;
                break;
            case 1:
                backgroundIds.add(R.drawable.background_db);
                hahaBubbleRes = R.drawable.bubble_haha_db;
                coolBubbleRes = R.drawable.bubble_cool_db;
                byebyeBubbleRes = R.drawable.bubble_byebye_db;
                surrenderBubbleRes = R.drawable.bubble_surrender_db;
                break;
            case 13:
                backgroundIds.add(R.drawable.background_xmas);
                hahaBubbleRes = R.drawable.bubble_haha_xmas;
                coolBubbleRes = R.drawable.bubble_cool_xmas;
                byebyeBubbleRes = R.drawable.bubble_byebye_xmas;
                surrenderBubbleRes = R.drawable.bubble_surrender_xmas;
                break;
            case 2:
            case 12:
            case -1:
                backgroundIds.add(R.drawable.background5);
                backgroundIds.add(R.drawable.background6);
                backgroundIds.add(R.drawable.background8);
                backgroundIds.add(R.drawable.background9);
                hahaBubbleRes = R.drawable.bubble_haha;
                coolBubbleRes = R.drawable.bubble_cool;
                byebyeBubbleRes = R.drawable.bubble_byebye;
                surrenderBubbleRes = R.drawable.bubble_surrender;
                break;
            default:
                break;
        }
    }
}

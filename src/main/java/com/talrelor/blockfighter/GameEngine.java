/*
 * Runs a two-board falling-block match. Each side has a 10×20 byte grid: the player on side 0 and
 * the opponent on side 1. The class covers piece movement and locking, row clearing, garbage rows
 * pushed between sides, a placement planner that drives autoplay and the computer opponent in mode
 * 1, packets exchanged with another player in modes 2 and 3, and all drawing onto a Canvas.
 * update() is called once per frame and steps gameState from 0 to 6, while draw() paints the game
 * only in states 4 to 6. computeLayout fills the static layout fields and must run before
 * scaleStaticBitmaps, prepareInit and any drawing. Every cell test or write goes through
 * visitPiece, which maps a piece to its four cells and applies one of the callbacks bound in the
 * constructor.
 */
package com.talrelor.blockfighter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

class GameEngine {

    /**
     * When true, init announces its start level, exchangePlayerInfo sends its own player info
     * first, and onReceive ignores incoming type-7 level packets.
     */
    static boolean isOnline;
    /**
     * Pixel size of one cell; 5 until computeLayout replaces it.
     */
    public static int gridUnit = 5;
    /**
     * Left edge of the left board in pixels; boardBottom is its bottom edge, and board rows count
     * upward from there.
     */
    public static int boardX;
    public static int boardBottom;
    public static int rightBoardX;
    public static int rightBoardBottom;
    /**
     * Screen-sized background from prepareResource; null when loading ran out of memory.
     */
    public static Bitmap backgroundBitmap;
    /**
     * Holds 9 vertical and then 19 horizontal grid lines, four floats each: 28 × 4 = 112.
     */
    public static float[] leftGridLines;
    public static float[] rightGridLines;
    // -- Layout rectangles --
    public static RectF leftBoardFrame, leftBoardInner;
    public static RectF rightBoardFrame, rightBoardInner;
    /**
     * Black rounded panel filling the gap between the two boards.
     */
    public static RectF statusPanel;
    public static RectF leftInfoPanel, rightInfoPanel;
    public static RectF leftGradeBox, rightGradeBox;
    public static RectF leftGradeValueBox, rightGradeValueBox;
    public static RectF leftWinBox, rightWinBox;
    public static RectF leftWinValueBox, rightWinValueBox;
    public static RectF leftLoseBox, rightLoseBox;
    public static RectF leftLoseValueBox, rightLoseValueBox;
    public static RectF leftRateBox, rightRateBox;
    public static RectF leftRateValueBox, rightRateValueBox;
    public static RectF leftSpeedBox, rightSpeedBox;
    public static RectF leftSpeedValueBox, rightSpeedValueBox;
    /**
     * Area between the boards where bubbleNumLabel shows the bubble count.
     */
    public static RectF bubbleNumBox;
    // Pieces to place before the level goes up, indexed by level
    static final byte[] blockQuotas = new byte[]{
            60, 55, 55, 50, 50,
            45, 30, 20, 10, 5,
            50, 45, 45, 40, 40,
            45, 35, 20, 11, 6,
            40, 35, 35, 30, 25,
            25, 38, 25, 15, 8,
            30, 25, 25, 20, 15,
            15, 40, 30, 18, 10,
            20, 15, 15, 10, 5,
            5, 42, 35, 20, 20,
            20, 15, 15, 10, 10,
            10, 42, 35, 20, 10,
            18, 13, 13, 8, 15,
            16, 40, 40, 22, 12,
            17, 12, 12, 8, 14, 18,
            30, 45, 25, 15, 30,
            30, 25, 25, 20, 20,
            15, 15, 20, 20, 40,
            35, 30, 25, 30, 35,
            40, 45, 25, 30, 0};
    /**
     * blockQuotas holds 101 entries, so levels run from 0 to 100. dropIntervals also has 101
     * entries, none of them zero, so frameCount % dropIntervals[level] is defined at every level.
     */
    public static final int MAX_LEVEL = blockQuotas.length - 1;
    // Frames between automatic drops, indexed by level
    static final byte[] dropIntervals = new byte[]{
            20, 18, 16, 14, 12,
            10, 8, 6, 4, 2,
            20, 18, 16, 14, 12,
            10, 8, 6, 4, 2,
            20, 18, 16, 14, 12,
            10, 8, 6, 4, 2,
            20, 18, 16, 14, 12,
            10, 8, 6, 4, 2,
            20, 18, 16, 14, 12,
            10, 8, 6, 4, 2,
            19, 17, 15, 13, 11,
            9, 7, 5, 3, 1,
            19, 17, 15, 13, 11,
            9, 7, 5, 3, 1,
            19, 17, 15, 13, 11,
            9, 7, 5, 3, 1,
            15, 13, 11, 9, 7,
            6, 5, 4, 3, 1,
            13, 11, 9, 7, 6,
            5, 4, 3, 2, 1, 2};
    // Experience needed for each experience level, multiplied by 60
    static final int[] expTable = new int[]{5, 6, 7, 8, 9,
            10, 11, 12, 13, 14,
            16, 18, 20, 22, 24,
            26, 28, 30, 32, 34,
            37, 40, 43, 46, 49,
            52, 55, 58, 61, 64,
            68, 72, 76, 80, 84,
            88, 92, 96, 100, 104,
            109, 114, 119, 124, 129,
            134, 139, 144, 149, 154,
            160, 166, 172, 178, 164,
            170, 176, 182, 188, 194,
            201, 208, 215, 222, 229,
            236, 243, 250, 257, 264,
            272, 280, 288, 296, 304,
            312, 320, 328, 336, 344,
            353, 362, 371, 380, 389,
            398, 407, 416, 425, 434,
            454, 464, 474, 484, 494, 504, 514, 614, 814, 1014};
    // Number of rotation states of each piece type
    static final byte[] rotationCounts = new byte[]{2, 2, 4, 4, 4, 1, 2};

    /**
     * Mode 0 has no live opponent (its second board is filled with random cells). Mode 1 runs the
     * planner as the opponent. Modes 2 and 3 play another player over the network, and mode 3 also
     * keeps records per room.
     */
    static byte gameMode;
    /**
     * When 1, drawBlock and drawBoardFrame swap the sides, so the local player's board (side 0)
     * appears on the right; the stats panels swap with it.
     */
    static byte playerSide = 1;
    /**
     * Fraction of half the screen width, or of the full height, that one board may fill.
     */
    public static float layoutScale = 0.75f;
    /**
     * Frames between steps of the mode-1 opponent. update uses it as a modulus, so it must not be
     * 0.
     */
    static byte opponentSyncInterval;
    // -- Game State --
    short gameState;
    /**
     * Start of the match in ms; checkBreakRecord adds the elapsed seconds to the stored play time.
     */
    long startTime;
    /**
     * Frames played in state 4; drives gravity timing, the blinking frame and the silence timeout.
     */
    int frameCount;
    /**
     * frameCount when the last packet arrived; update ends a networked match when more than 200
     * frames pass without one.
     */
    int lastFrameRecv;
    /**
     * 0 sends a dropped piece straight to its landing row, 1 moves it down one row; command 4
     * toggles between them.
     */
    byte dropMode;
    Sprite leftAnim;
    Sprite rightAnim;
    FittedTextBox scoreLabel;
    FittedTextBox leftNameLabel;
    FittedTextBox rightNameLabel;

    String logTag;
    /**
     * Holds the callback that visitPiece applies to each cell; it is swapped on every visitPiece
     * call.
     */
    CallbackManager callbacks;
    // -- Display --
    FittedTextBox leftWinTitle;
    FittedTextBox rightWinTitle;
    FittedTextBox leftWinCount;
    FittedTextBox rightWinCount;
    FittedTextBox leftLoseTitle;
    FittedTextBox rightLoseTitle;
    FittedTextBox leftLoseCount;
    FittedTextBox rightLoseCount;
    FittedTextBox leftGradeTitle;
    FittedTextBox rightGradeTitle;
    FittedTextBox leftGradeValue;
    FittedTextBox rightGradeValue;
    FittedTextBox leftRateTitle;
    FittedTextBox rightRateTitle;
    FittedTextBox leftRateValue;
    FittedTextBox rightRateValue;
    FittedTextBox leftSpeedTitle;
    FittedTextBox rightSpeedTitle;
    FittedTextBox leftSpeedValue;
    FittedTextBox rightSpeedValue;
    FittedTextBox bubbleNumLabel;
    Vector<Particle> leftEffects;
    Vector<Particle> rightEffects;
    /**
     * Both return 0 for every cell, so actions 0 and 1 visit the cells without effect.
     */
    CallbackManager.GameCallback emptyCallbackLeft;
    CallbackManager.GameCallback emptyCallbackRight;
    CallbackManager.GameCallback checkCellCallback;
    CallbackManager.GameCallback setCellCallback;
    CallbackManager.GameCallback clearCellCallback;
    CallbackManager.GameCallback gapCounter;
    /**
     * Buffer reused for every outgoing packet, which is why sendPacket is synchronized.
     */
    Packet packet;
    /**
     * Carried into state 6, where update turns it into its return value.
     */
    short endCode;
    /**
     * -1 until init loads the stored cumulative score.
     */
    long doubleScore;
    // -- Player State --
    byte level;
    short lines;
    /**
     * Pieces spawned since the level last changed, compared against blockQuotas[level].
     */
    int piecesAtLevel;
    long score;
    int wins;
    int losses;
    int grade;
    float speed;
    float winRate;
    /**
     * Display strings for the left and right stat panels, assigned by screen side in init.
     */
    String speedText;
    String winRateText;
    String nickname;
    int appVersion;
    /**
     * Loaded in init and shown by bubbleNumLabel.
     */
    int bubbleNum;
    // -- Opponent State --
    byte opponentLevel;
    short opponentLines;
    int opponentPiecesAtLevel;
    long opponentScore;
    int opponentWins;
    int opponentLosses;
    /**
     * -1 until init estimates it from the opponent's record.
     */
    long opponentExp;
    /**
     * 0 until a type-10 packet arrives or init estimates it.
     */
    int opponentGrade;
    /**
     * Negative until a type-11 packet arrives; waitForMatchInfo(2) waits for that change.
     */
    float opponentSpeed;
    float opponentWinRate;
    String opponentSpeedText;
    String opponentWinRateText;
    /**
     * null until a type-8 packet arrives; exchangePlayerInfo and init read null as "no info yet".
     */
    String opponentNickname;
    /**
     * 0 until a type-9 packet arrives. The thresholds 2270, 2360, 2420 and 2510 decide which stats
     * and packet fields are exchanged.
     */
    int matchVersion;
    /**
     * Only values above 1000 select per-room win and loss records.
     */
    int privateRoomId;
    byte startLevel;
    ImageSlot nextLabelSlot;
    ImageSlot nextPieceSlot;
    ImageSlot levelLabelSlot;
    ImageSlot linesLabelSlot;
    /**
     * Only its type is used when spawning; its point is set in init.
     */
    Piece playerNextPiece;
    Piece playerPiece;
    /**
     * Indexed [column][row] with row 0 at the bottom; 0 means empty and 1 to 7 is a block color.
     */
    byte[][] playerBoard;
    Piece opponentNextPiece;
    Piece opponentPiece;
    byte[][] opponentBoard;
    /**
     * Landing spot chosen by planMove for the opponent; update steers opponentPiece toward it one
     * step at a time.
     */
    Piece opponentTarget;
    /**
     * When set, update steers the player's piece toward playerTarget.
     */
    boolean autoPlay;
    Piece playerTarget;
    /**
     * Set when the match ends; checkBreakRecord records a win or a loss from it.
     */
    boolean isWinner;
    Context context;
    Random random;
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint textPaint;
    /**
     * Per-row scratch flags used by collapseRows.
     */
    boolean[] rowFilled;

    /**
     * Binds the cell callbacks to methods once, so visitPiece can switch actions by swapping one
     * reference. New boards start all zero, which means empty.
     */
    GameEngine() {
        logTag = "TetrisWar";
        callbacks = new CallbackManager();
        emptyCallbackLeft = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return 0;
            }
        };
        emptyCallbackRight = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return 0;
            }
        };
        checkCellCallback = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return checkCell(x, y, type, side, last);
            }
        };
        setCellCallback = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return setCell(x, y, type, side, last);
            }
        };
        clearCellCallback = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return clearCell(x, y, type, side, last);
            }
        };
        gapCounter = new CallbackManager.GameCallback() {
            @Override
            public int onCallback(short x, short y, short type, int side, boolean last) {
                return countEmptyBelow(x, y, type, side, last);
            }
        };
        packet = new Packet();
        endCode = 0;
        doubleScore = -1L;
        grade = 0;
        speed = 0.0F;
        winRate = 0.0F;
        speedText = "0";
        winRateText = "0";
        nickname = "";
        appVersion = 0;
        bubbleNum = 0;
        opponentExp = -1L;
        opponentGrade = 0;
        opponentSpeed = -1.0F;
        opponentWinRate = 0.0F;
        opponentSpeedText = "0";
        opponentWinRateText = "0";
        opponentNickname = null;
        matchVersion = 0;
        privateRoomId = 0;
        startLevel = 0;
        nextLabelSlot = new ImageSlot();
        nextPieceSlot = new ImageSlot();
        levelLabelSlot = new ImageSlot();
        linesLabelSlot = new ImageSlot();
        playerNextPiece = new Piece();
        playerPiece = new Piece();
        // 10 columns by 20 rows.
        playerBoard = new byte[10][20];
        opponentNextPiece = new Piece();
        opponentPiece = new Piece();
        opponentBoard = new byte[10][20];
        opponentTarget = new Piece();
        autoPlay = false;
        playerTarget = new Piece();
        // Seeded from the clock; the same generator picks pieces, garbage rows and planner
        // tie-breaks.
        random = new Random(System.currentTimeMillis());
        fillPaint = new Paint();
        strokePaint = new Paint();
        textPaint = new Paint();
        rowFilled = new boolean[20];
    }

    /**
     * Gives a bonus for beating a rival of equal or higher grade and a penalty for losing to a
     * lower one; every other case gives 0.
     */
    static int recordBonus(boolean isWin, int ourLevel, int rivalLevel) {
        int bonus;
        if (isWin) {
            if (ourLevel > rivalLevel) {
                return 0;
            }
            // Grade 3 beating grade 5 gives 35 × (5 − 3 + 1) = 105; equal grades give 35.
            bonus = 35 * (rivalLevel - ourLevel + 1);
            Log.d("TetrisWar", "GameEngine:: checkBreakRecord beat higher level opponent: get bonus: " + bonus);
        } else {
            if (ourLevel <= rivalLevel) {
                return 0;
            }
            // The result is negative: grade 6 losing to grade 4 gives 12 × (4 − 6) = -24.
            bonus = 12 * (rivalLevel - ourLevel);
            Log.d("TetrisWar", "GameEngine:: checkBreakRecord beated by lower level opponent: get punishment: " + bonus);
        }

        return bonus;
    }

    /**
     * With isDouble set the formula is computed. Otherwise the stored "doubleexp" preference is
     * returned, with the formula used only as its default.
     */
    static long expGain(int wins, int losses, long score, boolean isDouble) {
        long exp;
        if (isDouble) {
            // 10 wins, 5 losses and score 1000 give 300 + 50 + 22 = 372; the cast drops any
            // fraction.
            exp = (long) (wins * 30 + losses * 10 + score * 0.022);
        } else {
            exp = GameMenu.preferences.getLong("doubleexp", (long) (wins * 30 + losses * 10 + score * 0.022));
        }

        Log.d("TetrisWar", "GameEngine:: getExp: exp = " + exp);
        return exp;
    }

    /**
     * Pixel x of a left-board column's left edge: with boardX 185 and gridUnit 27, column 3 starts
     * at 266.
     */
    public static final short columnToX(short column) {
        return (short) (boardX + gridUnit * column);
    }

    public static boolean computeLayout(Context context) {
        Log.v("TetrisWar", "configLayout");
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The largest cell that lets 10 columns fit in 75% of half the width and 20 rows in 75% of
        // the height. On a 1280×720 screen, min(640×0.75/10, 720×0.75/20) = min(48, 27) = 27.
        gridUnit = (int) Math.ceil(Math.min(metrics.widthPixels / 2 * layoutScale / 10.0F, metrics.heightPixels * layoutScale / 20.0F));
        // Centers the board in the left half: (640 − 270) / 2 = 185.
        boardX = (metrics.widthPixels / 2 - gridUnit * 10) / 2;
        // Centers the board vertically: (720 − 540) / 2 + 540 = 630 for the bottom edge.
        boardBottom = (metrics.heightPixels - gridUnit * 20) / 2 + gridUnit * 20;
        // The right board sits at the same offset inside the right half: 185 + 640 = 825.
        rightBoardX = boardX + metrics.widthPixels / 2;
        rightBoardBottom = boardBottom;
        // The frame extends 1 pixel further left and up than the inner area.
        leftBoardFrame = new RectF(boardX - 1, boardBottom - gridUnit * 20 - 1, boardX + gridUnit * 10, boardBottom);
        leftBoardInner = new RectF(boardX, boardBottom - gridUnit * 20, boardX + gridUnit * 10 - 1, boardBottom - 1);
        rightBoardFrame = new RectF(rightBoardX - 1, rightBoardBottom - gridUnit * 20 - 1, rightBoardX + gridUnit * 10, rightBoardBottom);
        rightBoardInner = new RectF(rightBoardX, rightBoardBottom - gridUnit * 20, rightBoardX + gridUnit * 10 - 1, rightBoardBottom - 1);
        // Spans the gap between the boards, inset half a cell, from 15 to 6.5 cells above the
        // bottom.
        statusPanel = new RectF(boardX + gridUnit * 10 + gridUnit * 0.5F, boardBottom - gridUnit * 15, rightBoardX - gridUnit * 0.5F, rightBoardBottom - gridUnit * 6.5F);
        // Name area to the left of the left board, from half a cell in from the screen edge to
        // half a cell before the board.
        leftInfoPanel = new RectF(gridUnit / 2, boardBottom - gridUnit * 19.2F, boardX - gridUnit / 2, boardBottom - gridUnit * 20 + gridUnit * 2.5F);
        // Stat rows stack below the name area, each 1.7 cells tall with 0.1-cell gaps. On the left
        // side the title box sits at the right edge and the value box fills the rest.
        leftGradeBox = new RectF(leftInfoPanel.right - gridUnit * 1.7F, leftInfoPanel.bottom + gridUnit * 0.1F, leftInfoPanel.right, leftInfoPanel.bottom + gridUnit * 1.8F);
        leftGradeValueBox = new RectF(leftInfoPanel.left, leftGradeBox.top, leftGradeBox.left - gridUnit * 0.1F, leftGradeBox.bottom);
        leftWinBox = new RectF(leftGradeBox.left, leftGradeBox.bottom + gridUnit * 0.1F, leftInfoPanel.right, leftGradeBox.bottom + gridUnit * 1.8F);
        leftWinValueBox = new RectF(leftInfoPanel.left, leftWinBox.top, leftWinBox.left - gridUnit * 0.1F, leftWinBox.bottom);
        leftLoseBox = new RectF(leftWinBox.left, leftWinBox.bottom + gridUnit * 0.1F, leftInfoPanel.right, leftWinBox.bottom + gridUnit * 1.8F);
        leftLoseValueBox = new RectF(leftInfoPanel.left, leftLoseBox.top, leftLoseBox.left - gridUnit * 0.1F, leftLoseBox.bottom);
        leftRateBox = new RectF(leftLoseBox.left, leftLoseBox.bottom + gridUnit * 0.1F, leftInfoPanel.right, leftLoseBox.bottom + gridUnit * 1.8F);
        leftRateValueBox = new RectF(leftInfoPanel.left, leftRateBox.top, leftRateBox.left - gridUnit * 0.1F, leftRateBox.bottom);
        leftSpeedBox = new RectF(leftRateBox.left, leftRateBox.bottom + gridUnit * 0.1F, leftInfoPanel.right, leftRateBox.bottom + gridUnit * 1.8F);
        leftSpeedValueBox = new RectF(leftInfoPanel.left, leftSpeedBox.top, leftSpeedBox.left - gridUnit * 0.1F, leftSpeedBox.bottom);
        float rightPanelLeft = rightBoardX + gridUnit * 10;
        rightInfoPanel = new RectF(gridUnit / 2 + rightPanelLeft, boardBottom - gridUnit * 19.2F, rightPanelLeft + boardX - gridUnit / 2, boardBottom - gridUnit * 20 + gridUnit * 2.5F);
        // Mirrored on the right side: title boxes sit at the left edge and values to their right.
        rightGradeBox = new RectF(rightInfoPanel.left, rightInfoPanel.bottom + gridUnit * 0.1F, rightInfoPanel.left + gridUnit * 1.7F, rightInfoPanel.bottom + gridUnit * 1.8F);
        rightGradeValueBox = new RectF(rightGradeBox.right + gridUnit * 0.1F, rightGradeBox.top, rightInfoPanel.right, rightGradeBox.bottom);
        rightWinBox = new RectF(rightGradeBox.left, rightGradeBox.bottom + gridUnit * 0.1F, rightGradeBox.right, rightGradeBox.bottom + gridUnit * 1.8F);
        rightWinValueBox = new RectF(rightGradeValueBox.left, rightWinBox.top, rightInfoPanel.right, rightWinBox.bottom);
        rightLoseBox = new RectF(rightWinBox.left, rightWinBox.bottom + gridUnit * 0.1F, rightWinBox.right, rightWinBox.bottom + gridUnit * 1.8F);
        rightLoseValueBox = new RectF(rightWinValueBox.left, rightLoseBox.top, rightInfoPanel.right, rightLoseBox.bottom);
        rightRateBox = new RectF(rightLoseBox.left, rightLoseBox.bottom + gridUnit * 0.1F, rightLoseBox.right, rightLoseBox.bottom + gridUnit * 1.8F);
        rightRateValueBox = new RectF(rightLoseValueBox.left, rightRateBox.top, rightInfoPanel.right, rightRateBox.bottom);
        rightSpeedBox = new RectF(rightRateBox.left, rightRateBox.bottom + gridUnit * 0.1F, rightRateBox.right, rightRateBox.bottom + gridUnit * 1.8F);
        rightSpeedValueBox = new RectF(rightRateValueBox.left, rightSpeedBox.top, rightInfoPanel.right, rightSpeedBox.bottom);
        float boardRight = boardX + gridUnit * 10;
        // The middle half of the gap between the boards, two cells tall and 11 pixels above the
        // screen bottom.
        bubbleNumBox = new RectF((rightBoardX - boardRight) / 4.0F + boardRight, metrics.heightPixels - gridUnit * 2 - 11, boardRight + (rightBoardX - boardRight) * 3.0F / 4.0F, metrics.heightPixels - 11);
        int loopTime = 0;
        leftGridLines = new float[112];
        while (loopTime < 9) {
            // Vertical lines between the 10 columns, 1 to 9 cells from the inner left edge.
            leftGridLines[loopTime * 4] = leftBoardInner.left + ((float) (gridUnit * (loopTime + 1)));
            leftGridLines[loopTime * 4 + 1] = leftBoardInner.top;
            leftGridLines[loopTime * 4 + 2] = leftBoardInner.left + ((float) (gridUnit * (loopTime + 1)));
            leftGridLines[loopTime * 4 + 3] = leftBoardInner.bottom;
            ++loopTime;
        }

        loopTime = 0;
        while (loopTime < 19) {
            // Horizontal lines between the 20 rows start at float 36, after the 9 vertical lines.
            leftGridLines[loopTime * 4 + 36] = leftBoardInner.left;
            leftGridLines[loopTime * 4 + 1 + 36] = leftBoardInner.top + ((float) (gridUnit * (loopTime + 1)));
            leftGridLines[loopTime * 4 + 2 + 36] = leftBoardInner.right;
            leftGridLines[loopTime * 4 + 3 + 36] = leftBoardInner.top + ((float) (gridUnit * (loopTime + 1)));
            ++loopTime;
        }

        rightGridLines = new float[112];
        loopTime = 0;
        while (loopTime < 9) {
            rightGridLines[loopTime * 4] = rightBoardInner.left + ((float) (gridUnit * (loopTime + 1)));
            rightGridLines[loopTime * 4 + 1] = rightBoardInner.top;
            rightGridLines[loopTime * 4 + 2] = rightBoardInner.left + ((float) (gridUnit * (loopTime + 1)));
            rightGridLines[loopTime * 4 + 3] = rightBoardInner.bottom;
            ++loopTime;
        }

        loopTime = 0;
        while (loopTime < 19) {
            rightGridLines[loopTime * 4 + 36] = rightBoardInner.left;
            rightGridLines[loopTime * 4 + 1 + 36] = rightBoardInner.top + ((float) (gridUnit * (loopTime + 1)));
            rightGridLines[loopTime * 4 + 2 + 36] = rightBoardInner.right;
            rightGridLines[loopTime * 4 + 3 + 36] = rightBoardInner.top + ((float) (gridUnit * (loopTime + 1)));
            ++loopTime;
        }

        Log.i("TetrisWar", String.format("GameEngine::configLayout() Screen width = %d, height = %d, GRID_UNIT = %d", metrics.widthPixels, metrics.heightPixels, gridUnit));
        return true;
    }

    /**
     * The level is the first one whose cumulative requirement exceeds the experience. expTable
     * entries are multiplied by 60, so level 1 needs 5 × 60 = 300.
     */
    static int expLevelOf(int wins, int losses, long score, boolean isDouble) {
        int i;
        // Experience beyond the whole 100-entry table gives 101.
        int level = expTable.length + 1;
        long curExp = expGain(wins, losses, score, isDouble);
        long sumExp = 0;
        for (i = 0; i < expTable.length; ++i) {
            sumExp += ((long) (expTable[i] * 60));
            // Experience 0 gives level 1. Experience 500 passes 300 but not 300 + 360 = 660, so it
            // gives level 2.
            if (curExp < sumExp) {
                level = i + 1;
                break;
            }
        }

        Log.d("TetrisWar", "GameEngine:: getExpLevel: level = " + level);
        return level;
    }

    /**
     * Row 0 is the bottom row. With boardBottom 630 and gridUnit 27 it is drawn from y 603, and
     * row 19 from y 90.
     */
    public static final short rowToY(short row) {
        return (short) (boardBottom - gridUnit * row - gridUnit);
    }

    /**
     * Sum of the requirements of every level below the given one: level 1 gives 0 and level 3
     * gives 300 + 360 = 660.
     */
    static long totalExpBelow(int level) {
        int i;
        // Levels above 101 give 0.
        if (level - 1 > expTable.length) {
            return 0;
        }
        long exp = 0;
        for (i = 0; i < level - 1; ++i) {
            exp += ((long) (expTable[i] * 60));
        }

        return exp;
    }

    public static final short rightColumnToX(short col) {
        return (short) (rightBoardX + gridUnit * col);
    }

    public static final short rightRowToY(short row) {
        return (short) (rightBoardBottom - gridUnit * row - gridUnit);
    }

    /**
     * Each call rescales the current bitmaps, so it belongs after computeLayout and once per
     * loaded set.
     */
    public static void scaleStaticBitmaps() {
        Log.v("TetrisWar", "prepareStaticResource()");

        GameResource.boxOrangeBitmap = Bitmap.createScaledBitmap(GameResource.boxOrangeBitmap, gridUnit, gridUnit, true);
        GameResource.boxPurpleBitmap = Bitmap.createScaledBitmap(GameResource.boxPurpleBitmap, gridUnit, gridUnit, true);
        GameResource.boxYellowBitmap = Bitmap.createScaledBitmap(GameResource.boxYellowBitmap, gridUnit, gridUnit, true);
        GameResource.boxRedBitmap = Bitmap.createScaledBitmap(GameResource.boxRedBitmap, gridUnit, gridUnit, true);
        GameResource.boxBlueBitmap = Bitmap.createScaledBitmap(GameResource.boxBlueBitmap, gridUnit, gridUnit, true);
        GameResource.boxGreenBitmap = Bitmap.createScaledBitmap(GameResource.boxGreenBitmap, gridUnit, gridUnit, true);
        GameResource.boxGreyBitmap = Bitmap.createScaledBitmap(GameResource.boxGreyBitmap, gridUnit, gridUnit, true);

        // Next-piece images cover 5 × 5 cells.
        GameResource.nextZBitmap = Bitmap.createScaledBitmap(GameResource.nextZBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextIzBitmap = Bitmap.createScaledBitmap(GameResource.nextIzBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextTBitmap = Bitmap.createScaledBitmap(GameResource.nextTBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextLBitmap = Bitmap.createScaledBitmap(GameResource.nextLBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextIlBitmap = Bitmap.createScaledBitmap(GameResource.nextIlBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextOBitmap = Bitmap.createScaledBitmap(GameResource.nextOBitmap, gridUnit * 5, gridUnit * 5, true);
        GameResource.nextIBitmap = Bitmap.createScaledBitmap(GameResource.nextIBitmap, gridUnit * 5, gridUnit * 5, true);

        // Bubbles are 4 cells square when getFestivalIndex() returns anything other than -1, and 3
        // cells otherwise.
        int bubbleSize = Festival.getFestivalIndex() != -1 ? 4 : 3;
        GameResource.hahaBubbleBitmap = Bitmap.createScaledBitmap(GameResource.hahaBubbleBitmap, gridUnit * bubbleSize, gridUnit * bubbleSize, true);
        GameResource.coolBubbleBitmap = Bitmap.createScaledBitmap(GameResource.coolBubbleBitmap, gridUnit * bubbleSize, gridUnit * bubbleSize, true);
        GameResource.surrenderBubbleBitmap = Bitmap.createScaledBitmap(GameResource.surrenderBubbleBitmap, gridUnit * bubbleSize, gridUnit * bubbleSize, true);
        GameResource.byebyeBubbleBitmap = Bitmap.createScaledBitmap(GameResource.byebyeBubbleBitmap, gridUnit * bubbleSize, gridUnit * bubbleSize, true);
    }

    /**
     * Returns 20 when the stack overflows or the falling piece has no room, and a row number
     * otherwise; callers only test for 20.
     */
    byte addGarbageRows(byte count, int side) {
        if (gameMode != 0) {
            if (side == 0) {
                this.rightAnim.start();
            } else {
                this.leftAnim.start();
            }
        }

        byte top = 0;

        // Walks the rows from 19 down to 0, so each row moves into space already vacated above it.
        for (int i = 0; i < 20; ++i) {
            byte row = (byte) (20 - i - 1);
            // With clearFull set, hasBlockInRow empties full rows and reports only partly filled
            // ones, so full rows vanish instead of moving.
            if (hasBlockInRow(row, true, side)) {
                // A row that would move past row 19 marks overflow (top = 20) and stays where it
                // is.
                int target = row + count;
                if (target < 20) {
                    byte shifted = (byte) target;
                    this.shiftRow(row, shifted, side);
                    if (target > top) {
                        top = shifted;
                    }
                } else {
                    top = 20;
                }
            } else if (row == 0) {
                top = count;
            }
        }

        int gap;
        // The gap is in column 0 or column 9 with equal chance.
        if (this.random.nextInt(2) == 0) {
            gap = 0;
        } else {
            gap = 9;
        }

        // New rows are filled except for one gap column at the left or right edge
        for (int row = 0; row < count; ++row) {
            // Nine of the ten cells in each row get a random color from 1 to 7. A gap of 9 fills
            // columns 0 to 8, and a gap of 0 fills columns 1 to 9.
            for (int column = 0; column < 9; ++column) {
                switch (side) {
                    case 0:
                        if (gap == 9) {
                            this.playerBoard[column][row] = (byte) (this.random.nextInt(7) + 1);
                        } else {
                            this.playerBoard[column + 1][row] = (byte) (this.random.nextInt(7) + 1);
                        }
                        break;
                    case 1:
                        if (gap == 9) {
                            this.opponentBoard[column][row] = (byte) (this.random.nextInt(7) + 1);
                        } else {
                            this.opponentBoard[column + 1][row] = (byte) (this.random.nextInt(7) + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        short dropRow;
        if (side == 0) {
            // Searches from the piece's own row. If the piece now overlaps blocks, the result is
            // the first free row above it, or -1 when there is none below row 20.
            dropRow = this.findDropRow((byte) this.playerPiece.type, (byte) this.playerPiece.rotation, (byte) this.playerPiece.point.xCoord, (byte) this.playerPiece.point.yCoord, 0, side);
            // With no free row, the piece is parked at the top and 20 reports the overflow.
            if (dropRow == -1) {
                this.playerPiece.point.yCoord = 19;
                return 20;
            }

            // A landing row at or below the piece means it does not overlap, so it stays put and
            // the stack height is returned.
            if (dropRow <= this.playerPiece.point.yCoord) {
                return top;
            }
            // The piece overlapped the raised rows and is lifted clear of them.
            this.playerPiece.point.yCoord = dropRow;
        } else if (side == 1) {
            dropRow = this.findDropRow((byte) this.opponentPiece.type, (byte) this.opponentPiece.rotation, (byte) this.opponentPiece.point.xCoord, (byte) this.opponentPiece.point.yCoord, 0, side);
            if (dropRow == -1) {
                this.opponentPiece.point.yCoord = 19;
                return 20;
            }

            if (dropRow <= this.opponentPiece.point.yCoord) {
                return top;
            }
            this.opponentPiece.point.yCoord = dropRow;
        } else {
            return top;
        }

        // Rows pushed past the top end the game even when the piece only had to move up.
        return (byte) (top == 20 ? top : dropRow);
    }

    synchronized byte drawBlock(Canvas canvas, short column, short row, short color, int side, boolean last) {
        // When playerSide is 1, logical side 0 is drawn on the right board and side 1 on the left.
        // Returns 0 in every case.
        if (playerSide == 1) {
            if (side == 0) {
                side = 1;
            } else {
                side = 0;
            }
        }

        short x;
        short y;
        switch (side) {
            case 0:
                x = columnToX(column);
                y = rowToY(row);
                break;
            case 1:
                x = rightColumnToX(column);
                y = rightRowToY(row);
                break;
            default:
                x = 0;
                y = 0;
                break;
        }

        Bitmap block;
        // Color n is the value stored for piece type n − 1. 0 (empty) and unknown values draw
        // nothing, so the board background shows through.
        switch (color) {
            case 1:
                block = GameResource.boxOrangeBitmap;
                break;
            case 2:
                block = GameResource.boxPurpleBitmap;
                break;
            case 3:
                block = GameResource.boxGreenBitmap;
                break;
            case 4:
                block = GameResource.boxBlueBitmap;
                break;
            case 5:
                block = GameResource.boxGreyBitmap;
                break;
            case 6:
                block = GameResource.boxRedBitmap;
                break;
            case 7:
                block = GameResource.boxYellowBitmap;
                break;
            default:
                return 0;
        }

        canvas.drawBitmap(block, x, y, null);
        return 0;
    }

    /**
     * Expects the piece already written into the board, as lockPiece does. Removes the full rows
     * it left, closes the gaps and returns the count.
     */
    byte collapseRows(Piece piece, int side) {
        // A piece reaches at most 3 rows below its anchor, so the scan starts 3 rows down, clamped
        // to 0.
        int start = (byte) (piece.point.yCoord - 4 + 1);
        if (start < 0) {
            start = 0;
        }

        int end = start;
        int cleared = 0;
        for (; end < 20; end++) {
            // Empties the row if it is full; partial is true only for rows that hold blocks but
            // are not full.
            boolean partial = this.hasBlockInRow((byte) end, true, side);
            // Inside the piece's span, a full or empty row counts as cleared and is marked free.
            if (!partial && end <= piece.point.yCoord) {
                cleared++;
                this.rowFilled[end] = false;
            } else if (partial && end <= piece.point.yCoord) {
                this.rowFilled[end] = true;
            } else {
                // Above the span, the scan continues over partly filled rows and stops at the
                // first empty one, so end is one past the last row that may need to move.
                if (!partial || end <= piece.point.yCoord) {
                    break;
                }
                this.rowFilled[end] = true;
            }
        }

        // Move remaining rows down into the emptied ones
        for (; start < end; start++) {
            // Each freed row takes the nearest filled row above it. Example: anchor row 3, rows 0
            // and 2 full, rows 1, 3 and 4 partial, row 5 empty. Rows 0 and 2 are cleared (2 is
            // returned), then rows 1, 3 and 4 move down to 0, 1 and 2.
            if (!this.rowFilled[start]) {
                for (int above = start + 1; above < end; above++) {
                    if (this.rowFilled[above]) {
                        this.shiftRow((byte) above, (byte) start, side);
                        this.rowFilled[start] = true;
                        this.rowFilled[above] = false;
                        break;
                    }
                }
            }
        }

        return (byte) cleared;
    }

    // Runs the chosen cell callback on the four cells of the piece;
    // action 2 counts the cells that report a value, action 5 sums the values.
    synchronized byte visitPiece(Piece piece, int side, int action) {
        // An action outside 0 to 5 keeps whichever callback was set last.
        switch (action) {
            case 0:
                callbacks.setCallback(emptyCallbackLeft);
                break;
            case 1:
                callbacks.setCallback(emptyCallbackRight);
                break;
            case 2:
                callbacks.setCallback(checkCellCallback);
                break;
            case 3:
                callbacks.setCallback(setCellCallback);
                break;
            case 4:
                callbacks.setCallback(clearCellCallback);
                break;
            case 5:
                callbacks.setCallback(gapCounter);
                break;
            default:
                break;
        }
        // The anchor (x, y) is the top-left of the piece's box and the cells lie at row y and
        // below. These offsets must match drawPiece's.
        short x = piece.point.xCoord;
        short y = piece.point.yCoord;
        short type = piece.type;
        int result = 0;
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte last = 0;
        switch (type) {
            case 0:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply(x, (short) (y - 2), type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 2), (short) (y - 1), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        third = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 2), (short) (y - 1), type, side, true);
                        break;
                    case 2:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply(x, (short) (y - 2), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, true);
                        break;
                    case 3:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        last = (byte) callbacks.apply(x, (short) (y - 1), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply(x, (short) (y - 2), type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        last = (byte) callbacks.apply((short) (x + 2), (short) (y - 1), type, side, true);
                        break;
                    case 2:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply(x, (short) (y - 2), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, true);
                        break;
                    case 3:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 2), (short) (y - 1), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 2), (short) (y - 1), type, side, true);
                        break;
                    case 2:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        last = (byte) callbacks.apply(x, (short) (y - 2), type, side, true);
                        break;
                    case 3:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                // The square (type 5) has a single rotation; any other rotation visits no cells.
                if (piece.rotation != 0) {
                    break;
                }
                first = (byte) callbacks.apply(x, y, type, side, false);
                second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                third = (byte) callbacks.apply(x, (short) (y - 1), type, side, false);
                last = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, true);
                break;
            case 6:
                switch (piece.rotation) {
                    case 0:
                        first = (byte) callbacks.apply(x, y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        third = (byte) callbacks.apply((short) (x + 2), y, type, side, false);
                        last = (byte) callbacks.apply((short) (x + 3), y, type, side, true);
                        break;
                    case 1:
                        first = (byte) callbacks.apply((short) (x + 1), y, type, side, false);
                        second = (byte) callbacks.apply((short) (x + 1), (short) (y - 1), type, side, false);
                        third = (byte) callbacks.apply((short) (x + 1), (short) (y - 2), type, side, false);
                        last = (byte) callbacks.apply((short) (x + 1), (short) (y - 3), type, side, true);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 2:
                // For action 2 the result is the number of blocked cells, so 0 means the piece
                // fits; two cells past the left wall give 2.
                if (first != 0) {
                    result = 1;
                }
                if (second != 0) {
                    result++;
                }
                if (third != 0) {
                    result++;
                }
                if (last != 0) {
                    result++;
                }
                break;
            case 5:
                // Each cell adds its count of empty cells below, 0 to 3, so the sum runs from 0 to
                // 12.
                result = (byte) (first + second + third + last);
                break;
            default:
                break;
        }
        // Actions other than 2 and 5 return 0.
        return (byte) result;
    }

    /**
     * Returns 0 for a free cell, 1 past the left or right wall or below the floor, and 2 for an
     * occupied cell. Rows above 19 are not tested, so callers keep cells at row 19 or lower.
     */
    byte checkCell(short x, short y, short type, int side, boolean last) {
        if (x >= 0) {
            if (x >= 10) {
                return 1;
            }
            if (y < 0) {
                return 1;
            }
            if (side == 0 && playerBoard[x][y] > 0 || side == 1 && opponentBoard[x][y] > 0) {
                return 2;
            }
            return 0;
        }
        return 1;
    }

    /**
     * Returns the anchor row where the piece would rest, or -1.
     */
    short findDropRow(byte type, byte rotation, byte x, byte y, int mode, int side) {
        Piece probe = new Piece();
        probe.type = type;
        probe.rotation = rotation;
        probe.point.xCoord = x;
        // Mode 0 starts at y, mode 1 at row 10 whatever y is, and any other mode at row 0, the new
        // Piece's default.
        if (mode == 0) {
            probe.point.yCoord = y;
        } else if (mode == 1) {
            probe.point.yCoord = 10;
        }
        // From an overlapping start, the piece is raised one row at a time until it fits, giving
        // -1 if it reaches row 20.
        if (visitPiece(probe, side, 2) > 0) {
            do {
                probe.point.yCoord++;
                if (probe.point.yCoord >= 20) {
                    return -1;
                }
            } while (visitPiece(probe, side, 2) > 0);
            return probe.point.yCoord;
        }
        // From a free start, the piece is lowered until it hits something and the last free row is
        // returned; the floor counts as blocked, so the loop ends. On an empty board a vertical
        // bar (type 6, rotation 1, cells y to y−3) started at row 10 is blocked at y = 2, where a
        // cell reaches row −1, so 3 is returned.
        do {
            probe.point.yCoord--;
        } while (visitPiece(probe, side, 2) == 0);
        return (short) (probe.point.yCoord + 1);
    }

    void setState(int state, int code) {
        gameState = (short) state;
        endCode = (short) code;
    }

    public void showBubble(int bubbleId, boolean onLeft) {
        Bitmap bitmap = GameResource.getBubbleBitmap(bubbleId);
        boolean reused = true;
        Vector<Particle> effects;
        if (onLeft) {
            effects = this.leftEffects;
        } else {
            effects = rightEffects;
        }
        // Reuses the first idle particle on that side. A new one is added only when all are
        // active, so the list grows to the largest number of bubbles shown at once.
        int index = 0;
        while (true) {
            if (index >= effects.size()) {
                reused = false;
                break;
            }
            if (!effects.elementAt(index).isActive()) {
                // A null lookup falls back to the haha bubble.
                effects.elementAt(index).setBitmap(bitmap != null ? bitmap : GameResource.hahaBubbleBitmap);
                effects.elementAt(index).start();
                break;
            }
            index++;
        }
        if (!reused) {
            int x;
            int y;
            // New particles start at the inner bottom corner: the left board's right edge or the
            // right board's left edge.
            if (onLeft) {
                x = boardX + gridUnit * 10;
                y = boardBottom;
            } else {
                x = rightBoardX;
                y = rightBoardBottom;
            }
            Particle particle = new Particle(bitmap == null ? GameResource.hahaBubbleBitmap : bitmap, 100, x, y, onLeft);
            particle.start();
            effects.addElement(particle);
        }
        GameResource.playSound(10, 0);
    }

    void spawnPiece(Piece piece, Piece next, boolean drawNew) {
        // Pieces are compared by reference, so only playerPiece and opponentPiece update the
        // counters and score.
        if (piece == playerPiece) {
            piecesAtLevel++;
            // Each spawn adds half the level, rounded down: level 5 adds 2.
            score += (long) (level / 2);
        } else if (piece == opponentPiece) {
            opponentPiecesAtLevel++;
            opponentScore += (long) (opponentLevel / 2);
        }
        piece.type = next.type;
        piece.rotation = 0;
        if (piece.type != 6) {
            // Spawns at column 4, or column 3 for the four-long bar so that its cells cover
            // columns 3 to 6, with the anchor in the top row.
            piece.point.xCoord = 4;
        } else {
            piece.point.xCoord = 3;
        }
        piece.point.yCoord = 19;
        // With drawNew false the next type is kept unchanged, as lockPiece does for side 1 outside
        // mode 1.
        if (drawNew) {
            next.type = (short) random.nextInt(7);
        }
    }

    boolean init() {
        Log.v(logTag, "GameEngine:: init()");
        // Returns false only when a networked match receives no opponent info.
        SharedPreferences.Editor editor = GamePlay.preferences.edit();
        dropMode = 1;
        isWinner = false;
        startTime = System.currentTimeMillis();
        frameCount = 0;
        if (startLevel > MAX_LEVEL) {
            startLevel = (byte) MAX_LEVEL;
        }
        switch (gameMode) {
            case 0:
                // Start levels are stored as strings, and Byte.valueOf throws on anything that is
                // not a byte number. Modes 2 and 3 read their level only when isOnline is set.
                level = Byte.valueOf(GamePlay.preferences.getString("singlestart", "0"));
                opponentLevel = 0;
                break;
            case 1:
                level = Byte.valueOf(GamePlay.preferences.getString("singlefightstart", "0"));
                opponentLevel = level;
                break;
            case 2:
            case 3:
                if (isOnline) {
                    level = Byte.valueOf(GamePlay.preferences.getString("doublefightstart", "0"));
                    opponentLevel = level;
                }
                break;
            default:
                break;
        }
        piecesAtLevel = 0;
        opponentPiecesAtLevel = 0;
        lines = 0;
        opponentLines = 0;
        score = 0L;
        opponentScore = 0L;
        // The first piece type is drawn here; the stage-start state in update spawns from it.
        playerNextPiece.type = (short) random.nextInt(7);
        playerNextPiece.point.xCoord = 14;
        playerNextPiece.point.yCoord = 17;
        if (gameMode == 1) {
            opponentNextPiece.type = (short) random.nextInt(7);
        }
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 20; row++) {
                playerBoard[column][row] = 0;
                opponentBoard[column][row] = 0;
            }
        }
        // The sprite direction follows which board the player is drawn on.
        if (playerSide == 1) {
            leftAnim = new Sprite(GameResource.lightningYellowRtlBitmap, 7, false);
            rightAnim = new Sprite(GameResource.lightningPurpleLtrBitmap, 7, true);
        } else {
            leftAnim = new Sprite(GameResource.lightningYellowLtrBitmap, 7, true);
            rightAnim = new Sprite(GameResource.lightningPurpleRtlBitmap, 7, false);
        }
        appVersion = getVersionCode();
        nickname = GamePlay.preferences.getString("nickname", "BlockFighter");
        int doubleWins = GamePlay.preferences.getInt("doublew", 0);
        int doubleLosses = GamePlay.preferences.getInt("doublel", 0);
        // Defaults when nothing was saved: 10 wins and 5 losses give a score of 1350 and 360
        // bubbles.
        doubleScore = GamePlay.preferences.getLong("doublescore", doubleWins * 110 + doubleLosses * 50);
        bubbleNum = GamePlay.preferences.getInt("bubblenum", (doubleWins + doubleLosses) * 4 + 300);
        // The bubble count is written back, so the default is stored on first use.
        editor.putInt("bubblenum", bubbleNum);
        editor.commit();
        if (gameMode == 2) {
            wins = doubleWins;
            losses = doubleLosses;
            Log.d(logTag, "GameEngine:: init() totalScore = " + doubleScore + " win = " + wins + " lose = " + losses);
        } else if (gameMode == 3) {
            try {
                privateRoomId = MyApplication.session.getRoomId();
                // Per-room records exist only for room ids above 1000; if reading the room fails,
                // wins and losses keep their earlier values.
                if (privateRoomId > 1000) {
                    wins = GamePlay.preferences.getInt("private_win_" + privateRoomId, 0);
                    losses = GamePlay.preferences.getInt("private_lose_" + privateRoomId, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (gameMode == 2 || gameMode == 3) {
            // Blocks for up to about 7.5 s waiting for the opponent's name. Without it, init fails
            // and update ends the game with code 102.
            exchangePlayerInfo();
            if (opponentNickname == null) {
                opponentNickname = "N/A";
                Log.w(logTag, "GameEngine:: init() Can not receive player info from my match. Something wrong!");
                return false;
            }
            if (wins + losses > 0) {
                // 3 wins and 1 loss give 0.75, shown as "75.0%"; with no games played the rate
                // stays 0.
                winRate = (float) wins / (wins + losses);
            }
            if (opponentWins + opponentLosses > 0) {
                opponentWinRate = (float) opponentWins / (opponentWins + opponentLosses);
            }
            // The texts follow screen side, not player: winRateText goes in the left panel, which
            // shows the opponent when playerSide is 1.
            winRateText = String.format("%1.1f%%", (playerSide == 0 ? winRate : opponentWinRate) * 100.0F);
            opponentWinRateText = String.format("%1.1f%%", (playerSide == 0 ? opponentWinRate : winRate) * 100.0F);
            Log.i(logTag, "GameEngine:: init() Receive the player info: " + opponentNickname);
        }
        if (gameMode == 2) {
            // Marks a networked game as in progress; state 5 resets the flag to 0.
            editor.putInt("unfinishdoublegame", 1);
            editor.commit();
        }
        // Type 7 sets the peer's own level when the peer is not isOnline, and type 5 sets the
        // peer's opponentLevel.
        if (isOnline) {
            send((byte) 7, (short) level);
            send((byte) 5, (short) level);
        }
        if (gameMode == 2 || gameMode == 3) {
            // Grade comes from the stored experience and speed from the stored lines per minute.
            grade = expLevelOf(doubleWins, doubleLosses, doubleScore, false);
            speed = linesPerMinute();
            // Waits up to 2 s for the opponent's version, which the later exchanges depend on.
            if (waitForMatchInfo(0)) {
                Log.i(logTag, "GameEngine:: init() myVersion: " + appVersion + "| matchVersion: " + matchVersion);
            } else {
                Log.w(logTag, "GameEngine:: init() Can not receive match's version infor.");
            }
            // Peers at version 2360 or above exchange grades.
            if (matchVersion >= 2360) {
                send((byte) 10, (short) grade);
                waitForMatchInfo(1);
            }
            if (opponentGrade <= 0) {
                // With no grade from the peer, one is estimated. For 2 wins and 1 loss the score
                // is 270, and expLevelOf with isDouble set turns that into 60 + 10 + 5 = 75
                // experience, which is level 1.
                opponentExp = opponentWins * 110 + opponentLosses * 50;
                opponentGrade = expLevelOf(opponentWins, opponentLosses, opponentExp, true);
            }
            if (matchVersion >= 2510) {
                send((byte) 11, (short) 0);
                waitForMatchInfo(2);
            }
            // A speed that never arrived is shown as 0.
            if (opponentSpeed < 0.0F) {
                opponentSpeed = 0.0F;
            }
            // Formatted with one decimal and, like the rate texts, assigned by screen side.
            speedText = String.format("%1.1f", playerSide == 0 ? speed : opponentSpeed);
            opponentSpeedText = String.format("%1.1f", playerSide == 0 ? opponentSpeed : speed);
        }
        return true;
    }

    /**
     * Moves one row's cells to another row in every column and empties the source row; whatever
     * the destination held is overwritten.
     */
    boolean shiftRow(byte from, byte to, int side) {
        for (int column = 0; column < 10; column++) {
            switch (side) {
                case 0:
                    playerBoard[column][to] = playerBoard[column][from];
                    playerBoard[column][from] = 0;
                    break;
                case 1:
                    opponentBoard[column][to] = opponentBoard[column][from];
                    opponentBoard[column][from] = 0;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    synchronized boolean sendPacket(byte type, short value) {
        // Modes 0 and 1 have no network peer, so nothing is sent and false is returned; callers
        // can call send freely in those modes.
        if (gameMode != 0 && gameMode != 1) {
            try {
                // Each packet is built from body[0] onward; bytes past length left from earlier
                // packets are not sent.
                ByteBuffer buffer = ByteBuffer.wrap(packet.body);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                packet.header[0] = type;
                // Byte 0 is the packet type, the first byte onReceive reads.
                buffer.put(packet.header);
                int length;
                // Packets that leave the switch with a plain break carry the value as a trailing short
                payload: {
                    switch (type) {
                        case 0:
                        case 1:
                            // Piece type, rotation, x and y as four little-endian shorts: 1 + 8 =
                            // 9 bytes.
                            buffer.putShort(playerPiece.type);
                            buffer.putShort(playerPiece.rotation);
                            buffer.putShort(playerPiece.point.xCoord);
                            buffer.putShort(playerPiece.point.yCoord);
                            length = 9;
                            break payload;
                        case 2:
                        case 5:
                        case 7:
                            // One byte of value: 1 + 1 = 2 bytes.
                            buffer.put((byte) value);
                            length = 2;
                            break payload;
                        case 3:
                            for (int column = 0; column < 10; column++) {
                                // The board column by column, 20 rows each, in bytes 1 to 200.
                                // arraycopy writes the backing array directly without moving the
                                // buffer's position.
                                System.arraycopy(playerBoard[column], 0, buffer.array(), column * 20 + 1, 20);
                            }
                            length = 201;
                            break payload;
                        case 4:
                            // Lines are split into hundreds and remainder, so 1234 becomes 12 and
                            // 34. lockPiece caps lines at 9999, so both parts fit in a byte.
                            buffer.put((byte) (value / 100));
                            buffer.put((byte) (value % 100));
                            length = 3;
                            break payload;
                        case 6:
                            // Continues to the trailing short, which carries the end code for
                            // peers at version 2420 or above.
                            length = 1;
                            break;
                        case 8: {
                            // Wins, losses, name length, UTF-8 name, then version: 13 + n + 4
                            // bytes. A name too long for the 256-byte body makes put throw, and
                            // the catch below logs it with nothing sent.
                            buffer.putInt(wins);
                            buffer.putInt(losses);
                            byte[] name = nickname.getBytes("UTF-8");
                            int nameLength = name.length;
                            buffer.putInt(nameLength);
                            buffer.put(name);
                            length = 13 + nameLength;
                            buffer.putInt(appVersion);
                            length += 4;
                            break payload;
                        }
                        case 9:
                            length = 1;
                            // Version only: 5 bytes.
                            buffer.putInt(appVersion);
                            length += 4;
                            break payload;
                        case 10:
                            // Grade, speed and value make 13 bytes, or 15 with the trailing short.
                            buffer.putInt(grade);
                            length = 5;
                            buffer.putFloat(speed);
                            length += 4;
                            buffer.putInt(value);
                            length += 4;
                            break;
                        case 11:
                            length = 1;
                            buffer.putFloat(speed);
                            length += 4;
                            buffer.putInt(value);
                            length += 4;
                            break;
                        case 12:
                            length = 1;
                            buffer.putInt(value);
                            length += 4;
                            break;
                        default:
                            length = 1;
                            break payload;
                    }
                    // Only peers at version 2420 or above expect the trailing 2-byte value.
                    if (matchVersion >= 2420) {
                        buffer.putShort(value);
                        length += 2;
                    }
                }
                ((Buffer) buffer).rewind();
                // Sends the first length bytes of the body.
                MyApplication.session.sendData(buffer.array(), length);
            } catch (Exception e) {
                Log.e(logTag, "GameEngine:", e);
            }
            // True means a networked mode, not that the send succeeded.
            return true;
        }
        return false;
    }

    // True when the row holds blocks but is not full; a full row is cleared when clearFull is set.
    boolean hasBlockInRow(byte row, boolean clearFull, int side) {
        int filled = 0;
        for (int column = 0; column < 10; column++) {
            if (playerBoard[column][row] > 0 && side == 0 || opponentBoard[column][row] > 0 && side == 1) {
                filled++;
                // filled equals column + 1 only while every cell so far is filled, so a filled
                // cell after any gap shows the row is partial.
                if (filled != column + 1) {
                    return true;
                }
            }
        }
        if (filled == 10) {
            if (clearFull) {
                for (int column = 0; column < 10; column++) {
                    switch (side) {
                        case 0:
                            playerBoard[column][row] = 0;
                            break;
                        case 1:
                            opponentBoard[column][row] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
            return false;
        }
        // Reached when the filled cells form an unbroken run from column 0 and the row is not
        // full: true for 1 to 9 cells, false for none.
        return filled != 0;
    }

    boolean waitForMatchInfo(int what) {
        // Polls up to 80 times at 25 ms, 2 s in all, for onReceive on another thread to fill the
        // field. what 0 waits for the version, 1 for the grade and 2 for the speed.
        for (int attempt = 0; attempt < 80; attempt++) {
            if (what == 0 && matchVersion > 0) {
                return true;
            }
            if (what == 1 && opponentGrade > 0) {
                return true;
            }
            if (what == 2 && opponentSpeed >= 0.0F) {
                return true;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(25L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    boolean drawStatusPanel(Canvas canvas) {
        fillPaint.setARGB(255, 0, 0, 0);
        canvas.drawRoundRect(statusPanel, 8.0F, 8.0F, fillPaint);
        return true;
    }

    /**
     * Draws rows fromRow to toRow inclusive; empty cells draw nothing.
     */
    boolean drawBoard(Canvas canvas, byte fromRow, byte toRow, int side) {
        byte color = 0;
        for (int row = fromRow; row < toRow + 1; row++) {
            for (int column = 0; column < 10; column++) {
                switch (side) {
                    case 0:
                        color = playerBoard[column][row];
                        break;
                    case 1:
                        color = opponentBoard[column][row];
                        break;
                    default:
                        break;
                }
                drawBlock(canvas, (short) column, (short) row, (short) color, side, true);
            }
        }
        return true;
    }

    boolean drawLevelInfo(Canvas canvas, int side) {
        // The panel is the gap between the boards. Outside mode 0 it is split into halves, one per
        // side.
        float panelWidth = rightBoardX - (boardX + gridUnit * 10);
        float panelLeft = boardX + gridUnit * 10;
        float halfOffset;
        if (gameMode == 0) {
            halfOffset = 0.0F;
        } else {
            panelWidth /= 2.0F;
            halfOffset = panelWidth;
        }
        textPaint.setTextSize(gridUnit * 2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.MONOSPACE);
        switch (side) {
            case 0: {
                canvas.drawBitmap(levelLabelSlot.bitmap, levelLabelSlot.position.xCoord, levelLabelSlot.position.yCoord, null);
                // With playerSide 0 the player's numbers are centered in the left half. For a
                // 185-pixel half starting at 455, text 30 pixels wide starts at 455 + 77.5.
                float levelWidth = textPaint.measureText("" + (int) level);
                float levelX = playerSide == 0 ? (panelWidth - levelWidth) / 2.0F + panelLeft : (panelWidth - levelWidth) / 2.0F + (panelLeft + halfOffset);
                // The baseline sits two cells below the label image.
                canvas.drawText("" + (int) level, levelX, levelLabelSlot.position.yCoord + levelLabelSlot.size.yCoord + gridUnit * 2, textPaint);
                canvas.drawBitmap(linesLabelSlot.bitmap, linesLabelSlot.position.xCoord, linesLabelSlot.position.yCoord, null);
                float linesWidth = textPaint.measureText("" + (int) lines);
                float linesX = (playerSide != 0 ? panelLeft + halfOffset : panelLeft) + (panelWidth - linesWidth) / 2.0F;
                canvas.drawText("" + lines, linesX, linesLabelSlot.position.yCoord + linesLabelSlot.size.yCoord + gridUnit * 2, textPaint);
                break;
            }
            case 1: {
                // The opponent's numbers use the other half; the label images are drawn only once,
                // for side 0.
                float levelWidth = textPaint.measureText("" + (int) opponentLevel);
                float levelX = playerSide == 0 ? panelLeft + halfOffset + (panelWidth - levelWidth) / 2.0F : panelLeft + (panelWidth - levelWidth) / 2.0F;
                canvas.drawText("" + (int) opponentLevel, levelX, levelLabelSlot.position.yCoord + levelLabelSlot.size.yCoord + gridUnit * 2, textPaint);
                float linesWidth = textPaint.measureText("" + (int) opponentLines);
                float linesX = (playerSide == 0 ? panelLeft + halfOffset : panelLeft) + (panelWidth - linesWidth) / 2.0F;
                canvas.drawText("" + opponentLines, linesX, linesLabelSlot.position.yCoord + linesLabelSlot.size.yCoord + gridUnit * 2, textPaint);
                break;
            }
            default:
                break;
        }
        return true;
    }

    boolean drawPiece(Canvas canvas, Piece piece, int side) {
        // prepareInit sets the type to -1, so nothing is drawn before the first spawn.
        if (piece.type == -1) {
            return false;
        }
        // The same value setCell stores, so a locked piece keeps its color.
        short color = (byte) (piece.type + 1);
        short x = piece.point.xCoord;
        short y = piece.point.yCoord;
        // These offsets mirror visitPiece's; a change to a shape must be made in both places.
        switch (piece.type) {
            case 0:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, (short) (x + 1), y, color, side, true);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, x, (short) (y - 2), color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 2), (short) (y - 1), color, side, true);
                        return true;
                    default:
                        return true;
                }
            case 1:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, true);
                        return true;
                    default:
                        return true;
                }
            case 2:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 2), (short) (y - 1), color, side, true);
                        return true;
                    case 2:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, x, (short) (y - 2), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, true);
                        return true;
                    case 3:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, true);
                        return true;
                    default:
                        return true;
                }
            case 3:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, x, (short) (y - 2), color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), (short) (y - 1), color, side, true);
                        return true;
                    case 2:
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, x, (short) (y - 2), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, true);
                        return true;
                    case 3:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 2), (short) (y - 1), color, side, true);
                        return true;
                    default:
                        return true;
                }
            case 4:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 2), (short) (y - 1), color, side, true);
                        return true;
                    case 2:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, x, (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, x, (short) (y - 2), color, side, true);
                        return true;
                    case 3:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, true);
                        return true;
                    default:
                        return true;
                }
            case 5:
                if (piece.rotation != 0) {
                    return true;
                }
                drawBlock(canvas, x, y, color, side, false);
                drawBlock(canvas, (short) (x + 1), y, color, side, false);
                drawBlock(canvas, x, (short) (y - 1), color, side, false);
                drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, true);
                return true;
            case 6:
                switch (piece.rotation) {
                    case 0:
                        drawBlock(canvas, x, y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 2), y, color, side, false);
                        drawBlock(canvas, (short) (x + 3), y, color, side, true);
                        return true;
                    case 1:
                        drawBlock(canvas, (short) (x + 1), y, color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 1), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 2), color, side, false);
                        drawBlock(canvas, (short) (x + 1), (short) (y - 3), color, side, true);
                        return true;
                    default:
                        return true;
                }
            default:
                return true;
        }
    }

    // direction 1 moves down (dropMode 0 drops to the bottom, 1 moves one row), 2 left, 3 right
    synchronized boolean movePiece(Piece piece, int side, int direction, byte dropMode) {
        // Works on a copy, so the real piece moves only when the new position fits.
        Piece probe = new Piece();
        boolean moved = false;
        probe.point.xCoord = piece.point.xCoord;
        probe.point.yCoord = piece.point.yCoord;
        probe.rotation = piece.rotation;
        probe.type = piece.type;
        switch (direction) {
            case 1:
                switch (dropMode) {
                    case 0: {
                        // Drop mode 0 moves straight to the landing row and returns true, so
                        // handleCommand locks the piece right away.
                        byte row = (byte) findDropRow((byte) piece.type, (byte) piece.rotation, (byte) piece.point.xCoord, (byte) piece.point.yCoord, 0, side);
                        piece.point.yCoord = (short) row;
                        return true;
                    }
                    case 1:
                        probe.point.yCoord--;
                        // false means the piece rests on something, and callers then lock it.
                        if (visitPiece(probe, side, 2) == 0) {
                            piece.point.yCoord--;
                            return true;
                        }
                        return moved;
                    default:
                        return moved;
                }
            case 2:
                probe.point.xCoord--;
                if (visitPiece(probe, side, 2) == 0) {
                    piece.point.xCoord--;
                    break;
                }
                return moved;
            case 3:
                probe.point.xCoord++;
                if (visitPiece(probe, side, 2) == 0) {
                    piece.point.xCoord++;
                    break;
                }
                return moved;
            default:
                return moved;
        }
        return true;
    }

    public boolean onReceive(byte[] data) {
        // Any packet resets the silence timer checked in update.
        lastFrameRecv = frameCount;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Layouts match sendPacket's, with byte 0 holding the type.
        byte type = buffer.get();
        short code = 100;
        switch (type) {
            case 0:
            case 1:
                // Opponent piece type, rotation, x and y as four shorts.
                opponentPiece.type = buffer.getShort();
                opponentPiece.rotation = buffer.getShort();
                opponentPiece.point.xCoord = buffer.getShort();
                opponentPiece.point.yCoord = buffer.getShort();
                break;
            case 2: {
                byte garbageRows = buffer.get();
                // Counts outside 0 to 20 are ignored; the rows go onto the player's own board
                // (side 0).
                if (garbageRows < 0 || garbageRows > 20) {
                    return true;
                }
                // Locked so the board does not change during a synchronized draw or lock.
                synchronized (this) {
                    receiveGarbage(garbageRows, 0);
                }
                return true;
            }
            case 3:
                synchronized (this) {
                    for (int column = 0; column < 10; column++) {
                        // Board bytes 1 to 200, column by column.
                        System.arraycopy(buffer.array(), column * 20 + 1, opponentBoard[column], 0, 20);
                    }
                }
                return true;
            case 4:
                // The hundreds byte and then the remainder: 12 and 34 give 1234.
                opponentLines = (short) (buffer.get() * 100 + buffer.get());
                return true;
            case 5: {
                byte receivedLevel = buffer.get();
                // Levels outside 0 to MAX_LEVEL are ignored, which keeps the indexes into
                // blockQuotas and dropIntervals in range.
                if (receivedLevel >= 0 && receivedLevel <= MAX_LEVEL) {
                    opponentLevel = receivedLevel;
                }
                return true;
            }
            case 6:
                // The peer has lost. Peers at version 2420 or above add an end code, and 101 is
                // turned into 104, so state 6 returns -5 rather than -1.
                if (matchVersion >= 2420) {
                    code = buffer.getShort();
                    if (code == 101) {
                        code = 104;
                    }
                }
                isWinner = true;
                setState(5, code);
                return true;
            case 7:
                // This side takes its own level from the peer only when it is not isOnline.
                if (!isOnline) {
                    byte receivedLevel = buffer.get();
                    if (receivedLevel >= 0 && receivedLevel <= MAX_LEVEL) {
                        level = receivedLevel;
                    }
                    return true;
                }
                break;
            case 8:
                try {
                    opponentWins = buffer.getInt();
                    opponentLosses = buffer.getInt();
                    int length = buffer.getInt();
                    // The name length must fit in the bytes that remain; otherwise the name stays
                    // unset.
                    if (length < 0 || length > buffer.remaining()) {
                        return true;
                    }
                    byte[] name = new byte[length];
                    buffer.get(name, 0, length);
                    opponentNickname = new String(name, "UTF-8");
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            case 9:
                matchVersion = buffer.getInt();
                return true;
            case 10:
                opponentGrade = buffer.getInt();
                return true;
            case 11:
                // The speed float comes first in a type-11 packet; the value after it is not read.
                opponentSpeed = buffer.getFloat();
                return true;
            case 12:
                // Shown on the opponent's screen side: the right when playerSide is 0, the left
                // when it is 1.
                showBubble(buffer.getInt(), playerSide != 0);
                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Stores type + 1 so that 0 stays empty. Indexes are not range-checked, so callers test the
     * cells with action 2 first.
     */
    synchronized byte setCell(short x, short y, short type, int side, boolean last) {
        switch (side) {
            case 0:
                playerBoard[x][y] = (byte) (type + 1);
                break;
            case 1:
                opponentBoard[x][y] = (byte) (type + 1);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Needs the context set in prepareInit; returns 0 if the package is not found.
     */
    int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // Scores a landing position for the AI by contacts, cleared rows, gaps and height
    synchronized short evaluatePosition(Piece piece, int side) {
        // Each nudge is undone right after. Walls and floor count as contacts because checkCell
        // reports them as blocked.
        piece.point.yCoord--;
        // Blocked cells one row lower are weighted 4, and the neighbours to the left and right are
        // weighted 3 each.
        short supported = (short) ((short) visitPiece(piece, side, 2) * 4);
        piece.point.yCoord++;
        piece.point.xCoord--;
        short leftContact = (short) (supported + (short) visitPiece(piece, side, 2) * 3);
        piece.point.xCoord++;
        piece.point.xCoord++;
        short rightContact = (short) (leftContact + (short) visitPiece(piece, side, 2) * 3);
        piece.point.xCoord--;
        // Writes the trial piece into the board. The clearCell pass at the end empties these cells
        // whatever they held, so the position must be free.
        visitPiece(piece, side, 3);
        int row = (byte) (piece.point.yCoord - 4 + 1);
        if (row < 0) {
            row = 0;
        }
        byte end = (byte) (piece.point.yCoord + 1);
        int cleared = 0;
        for (; row < end; row++) {
            // Counts rows in the span that hasBlockInRow reports as full or empty, without
            // clearing anything.
            if (!hasBlockInRow((byte) row, false, side) && row <= piece.point.yCoord) {
                cleared++;
            }
        }
        short clearedRows = (short) cleared;
        // Cleared rows add 2c³ (2 rows add 16, 4 rows add 128), and each empty cell up to three
        // below the piece costs 4.
        short total = (short) ((short) (rightContact + clearedRows * 2 * clearedRows * clearedRows) - (short) visitPiece(piece, side, 5) * 4);
        // Anchors above row 15 lose twice their row, for example 36 at row 18.
        short result = piece.point.yCoord > 15 ? (short) (total - piece.point.yCoord * 2) : total;
        visitPiece(piece, side, 4);
        return result;
    }

    public void prepareResource(Context context) {
        Log.v(logTag, "prepareResource()");
        GameResource.musicEnabled = GamePlay.preferences.getBoolean("music", true);
        GameResource.soundEnabled = GamePlay.preferences.getBoolean("sound", true);
        GameResource.backgroundEnabled = GamePlay.preferences.getBoolean("backgroundimage", true);
        // Picks a random background; an empty id list makes nextInt throw.
        int index = new Random().nextInt(GameResource.backgroundIds.size());
        try {
            backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), GameResource.backgroundIds.get(index).intValue());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, metrics.widthPixels, metrics.heightPixels, true);
        } catch (OutOfMemoryError e) {
            backgroundBitmap = null;
            Log.e(logTag, e.getLocalizedMessage());
        }
    }

    void drawBackground(Canvas canvas) {
        if (GameResource.backgroundEnabled && backgroundBitmap != null) {
            canvas.drawBitmap(backgroundBitmap, 0.0F, 0.0F, null);
            return;
        }
        fillPaint.setARGB(255, 0, 0, 0);
        canvas.drawRect(0.0F, 0.0F, canvas.getWidth(), canvas.getHeight(), fillPaint);
    }

    boolean receiveGarbage(byte count, int side) {
        boolean overflow = addGarbageRows(count, side) == 20;
        // Sends the new board and piece so the peer's copy stays in step.
        send((byte) 3, (short) 0);
        send((byte) 1, (short) 0);
        // Overflow ends the match, and when side 1 is the one that overflowed, this side wins.
        if (overflow) {
            send((byte) 6, (short) 0);
            if (side == 1) {
                isWinner = true;
            } else {
                isWinner = false;
            }
            setState(5, 100);
        }
        return true;
    }

    boolean send(byte type, short value) {
        // Each packet is handed to a new AsyncTask, so the caller never waits on the network;
        // returns true in every case.
        new SendTask().execute(new Integer[]{Integer.valueOf(type), Integer.valueOf(value)});
        return true;
    }

    /**
     * Synchronized with draw and the other board writers, so a frame never shows a half-locked
     * board.
     */
    synchronized boolean lockPiece(int side) {
        Piece piece = null;
        Piece next;
        switch (side) {
            case 0:
                piece = playerPiece;
                next = playerNextPiece;
                break;
            case 1:
                piece = opponentPiece;
                next = opponentNextPiece;
                break;
            default:
                next = null;
                break;
        }
        // Writes the piece into the board, then clears rows and sends the resulting board.
        visitPiece(piece, side, 3);
        byte cleared = collapseRows(piece, side);
        send((byte) 3, (short) 0);
        if (cleared > 0) {
            switch (side) {
                case 0:
                    // One cleared row plays sound 1, and more rows play sound 2.
                    if (cleared < 2) {
                        GameResource.playSound(1, 0);
                    } else {
                        GameResource.playSound(2, 0);
                    }
                    if (lines < 9999) {
                        lines += (short) cleared;
                        // Each row adds 20 / dropIntervals[level] (integer division), and two or
                        // more rows also add level × rows / 2. At level 9 (interval 2), three rows
                        // give 30 + 13 = 43.
                        score = score + 20 / dropIntervals[level] * cleared + (cleared >= 2 ? level * cleared / 2 : 0);
                        if (lines > 9999) {
                            lines = 9999;
                        }
                        send((byte) 4, lines);
                    }
                    break;
                case 1:
                    if (opponentLines < 9999) {
                        opponentLines += (short) cleared;
                        opponentScore = opponentScore + 20 / dropIntervals[opponentLevel] * cleared + (cleared >= 2 ? opponentLevel * cleared / 2 : 0);
                        if (opponentLines > 9999) {
                            opponentLines = 9999;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Two or more rows push the same number of garbage rows onto the other board. In mode 1
        // they go straight onto the planner's board, which then replans; in modes 2 and 3 they go
        // out as a type-2 packet.
        if (cleared >= 2) {
            switch (side) {
                case 0: {
                    if (gameMode == 1) {
                        if (addGarbageRows(cleared, 1) == 20) {
                            isWinner = true;
                            setState(5, 100);
                        }
                        opponentTarget.type = opponentPiece.type;
                        planMove(opponentTarget, 1);
                        break;
                    }
                    if (gameMode != 2 && gameMode != 3) {
                        break;
                    }
                    leftAnim.start();
                    send((byte) 2, (short) cleared);
                    break;
                }
                case 1:
                    // In mode 1, the planner's clears push rows onto the player's board.
                    if (addGarbageRows(cleared, 0) == 20) {
                        send((byte) 6, (short) 0);
                        isWinner = false;
                        setState(5, 100);
                    }
                    break;
                default:
                    break;
            }
        }
        switch (side) {
            case 0:
                // The player always draws a new next piece; side 1 draws one only in mode 1.
                spawnPiece(piece, next, true);
                send((byte) 1, (short) 0);
                break;
            case 1:
                if (gameMode == 1) {
                    spawnPiece(piece, next, true);
                    break;
                }
                spawnPiece(piece, next, false);
                break;
            default:
                break;
        }
        // The player's level rises once its spawn count reaches the quota (60 at level 0), and the
        // opponent's level when its count equals the quota. Neither goes past MAX_LEVEL.
        if (piecesAtLevel >= blockQuotas[level] && side == 0) {
            if (level < MAX_LEVEL) {
                piecesAtLevel = 0;
                level++;
                GameResource.playSound(4, 0);
                send((byte) 5, (short) level);
            }
        } else if (opponentPiecesAtLevel == blockQuotas[opponentLevel] && side == 1 && opponentLevel < MAX_LEVEL) {
            opponentPiecesAtLevel = 0;
            opponentLevel++;
        }
        // A new piece that already overlaps means the board is full to the top, so the match ends;
        // if side 1 is the one that filled up, this side wins.
        if (visitPiece(piece, side, 2) > 0) {
            send((byte) 6, (short) 0);
            if (side == 1) {
                isWinner = true;
            } else {
                isWinner = false;
            }
            setState(5, 100);
        }
        return true;
    }

    // command 0 left, 1 right, 2 rotate, 3 drop, 4 toggle drop mode, 5 level down, 6 level up
    boolean handleCommand(int command, int side) {
        // The probe starts as a copy of the side's piece and is used only for rotation.
        Piece probe = new Piece();
        switch (side) {
            case 0:
                probe.point.xCoord = playerPiece.point.xCoord;
                probe.point.yCoord = playerPiece.point.yCoord;
                probe.rotation = playerPiece.rotation;
                probe.type = playerPiece.type;
                break;
            case 1:
                probe.point.xCoord = opponentPiece.point.xCoord;
                probe.point.yCoord = opponentPiece.point.yCoord;
                probe.rotation = opponentPiece.rotation;
                probe.type = opponentPiece.type;
                break;
            default:
                break;
        }
        boolean moved = false;
        switch (command) {
            case 0: {
                Piece target;
                switch (side) {
                    case 0:
                        target = playerPiece;
                        break;
                    case 1:
                        target = opponentPiece;
                        break;
                    default:
                        return false;
                }
                // Left and right moves return false whether or not the piece moved.
                movePiece(target, side, 2, (byte) 1);
                break;
            }
            case 1: {
                Piece target;
                switch (side) {
                    case 0:
                        target = playerPiece;
                        break;
                    case 1:
                        target = opponentPiece;
                        break;
                    default:
                        return false;
                }
                movePiece(target, side, 3, (byte) 1);
                return false;
            }
            case 2: {
                // Wraps by the type's rotation count: the square stays at 0, and four-state pieces
                // cycle from 0 to 3.
                probe.rotation = (short) ((probe.rotation + 1) % rotationCounts[probe.type]);
                // Try the rotated piece in place, then one and two columns left, then one right
                boolean blocked;
                // Kick order: in place, one column left, two columns left, then one column right
                // of the start (−2 + 3).
                if (visitPiece(probe, side, 2) > 0) {
                    probe.point.xCoord--;
                    if (visitPiece(probe, side, 2) > 0) {
                        probe.point.xCoord--;
                        if (visitPiece(probe, side, 2) > 0) {
                            probe.point.xCoord = (short) (probe.point.xCoord + 1 + 1 + 1);
                            blocked = visitPiece(probe, side, 2) > 0;
                        } else {
                            blocked = false;
                        }
                    } else {
                        blocked = false;
                    }
                } else {
                    blocked = false;
                }
                if (!blocked) {
                    Piece target;
                    int nextRotation;
                    byte rotations;
                    switch (side) {
                        case 0:
                            GameResource.playSound(5, 0);
                            // Keeps the probe's column and applies the new rotation to the real
                            // piece.
                            playerPiece.point.xCoord = probe.point.xCoord;
                            target = playerPiece;
                            nextRotation = playerPiece.rotation + 1;
                            rotations = rotationCounts[playerPiece.type];
                            break;
                        case 1:
                            opponentPiece.point.xCoord = probe.point.xCoord;
                            target = opponentPiece;
                            nextRotation = opponentPiece.rotation + 1;
                            rotations = rotationCounts[opponentPiece.type];
                            break;
                        default:
                            return false;
                    }
                    target.rotation = (short) (nextRotation % rotations);
                    return false;
                }
                break;
            }
            case 3:
                switch (side) {
                    case 0: {
                        boolean dropped = movePiece(playerPiece, side, 1, dropMode);
                        // Locks the piece when it could not move or after a hard drop; returns
                        // whether it moved.
                        if (!dropped || dropMode == 0) {
                            lockPiece(side);
                            if (autoPlay) {
                                playerTarget.type = playerPiece.type;
                                planMove(playerTarget, 0);
                            }
                        }
                        return dropped;
                    }
                    case 1: {
                        moved = movePiece(opponentPiece, side, 1, dropMode);
                        // Side 1 follows the same rule, then replans in mode 1.
                        if (moved && dropMode != 0) {
                            return moved;
                        }
                        lockPiece(side);
                        if (gameMode == 1) {
                            opponentTarget.type = opponentPiece.type;
                            planMove(opponentTarget, 1);
                            return moved;
                        }
                        return moved;
                    }
                    default:
                        return false;
                }
            case 4:
                if (dropMode == 0) {
                    dropMode = 1;
                    return false;
                }
                dropMode = 0;
                return false;
            case 5:
                // Changes the player's level whatever side is passed; this command lowers it only
                // when it is above 1.
                if (level > 1) {
                    piecesAtLevel = 0;
                    level--;
                    send((byte) 5, (short) level);
                    return false;
                }
                break;
            case 6:
                if (level < MAX_LEVEL) {
                    piecesAtLevel = 0;
                    level++;
                    send((byte) 5, (short) level);
                    return false;
                }
                break;
            default:
                return false;
        }
        return moved;
    }

    boolean drawBoardFrame(Canvas canvas, int side) {
        fillPaint.setARGB(255, 0, 0, 0);
        // For the first 100 frames the player's frame blinks, dimming to alpha 100 for 10 frames
        // out of every 20.
        if (side == 0 && frameCount < 100) {
            strokePaint.setColor(-6912);
            strokePaint.setAlpha(frameCount % 20 >= 10 ? 100 : 255);
        } else if (side == 0) {
            strokePaint.setColor(-6912);
        } else {
            strokePaint.setColor(-6270419);
        }
        // Sides are swapped after the color is chosen, so the color follows the player while the
        // position follows playerSide.
        if (playerSide == 1) {
            if (side == 0) {
                side = 1;
            } else {
                side = 0;
            }
        }
        float[] gridLines;
        int length;
        switch (side) {
            case 0:
                // Draws a wide frame stroke, a black inner fill, then thin grid lines on top.
                strokePaint.setStrokeWidth(20.0F);
                canvas.drawRoundRect(leftBoardFrame, 8.0F, 8.0F, strokePaint);
                canvas.drawRoundRect(leftBoardInner, 8.0F, 8.0F, fillPaint);
                strokePaint.setStrokeWidth(2.0F);
                strokePaint.setColor(-12697792);
                gridLines = leftGridLines;
                length = leftGridLines.length;
                break;
            case 1:
                strokePaint.setStrokeWidth(20.0F);
                canvas.drawRoundRect(rightBoardFrame, 8.0F, 8.0F, strokePaint);
                canvas.drawRoundRect(rightBoardInner, 8.0F, 8.0F, fillPaint);
                strokePaint.setStrokeWidth(2.0F);
                strokePaint.setColor(-12697792);
                gridLines = rightGridLines;
                length = rightGridLines.length;
                break;
            default:
                return true;
        }
        canvas.drawLines(gridLines, 0, length, strokePaint);
        return true;
    }

    public boolean drawNextPiece(Canvas canvas, Piece piece, int side) {
        // Only the player's next piece is shown; its bitmap is chosen by type and drawn in the
        // slot that setImgObjects placed.
        if (side == 0) {
            switch (piece.type) {
                case 0:
                    nextPieceSlot.bitmap = GameResource.nextIzBitmap;
                    break;
                case 1:
                    nextPieceSlot.bitmap = GameResource.nextTBitmap;
                    break;
                case 2:
                    nextPieceSlot.bitmap = GameResource.nextLBitmap;
                    break;
                case 3:
                    nextPieceSlot.bitmap = GameResource.nextIlBitmap;
                    break;
                case 4:
                    nextPieceSlot.bitmap = GameResource.nextIBitmap;
                    break;
                case 5:
                    nextPieceSlot.bitmap = GameResource.nextOBitmap;
                    break;
                case 6:
                    nextPieceSlot.bitmap = GameResource.nextZBitmap;
                    break;
                default:
                    break;
            }
            canvas.drawBitmap(nextPieceSlot.bitmap, nextPieceSlot.position.xCoord, nextPieceSlot.position.yCoord, null);
        }
        return true;
    }

    /**
     * Empties a cell; evaluatePosition uses it to take a trial piece back off the board.
     */
    synchronized byte clearCell(short x, short y, short type, int side, boolean last) {
        switch (side) {
            case 0:
                playerBoard[x][y] = 0;
                break;
            case 1:
                opponentBoard[x][y] = 0;
                break;
            default:
                break;
        }
        return 0;
    }

    void exchangePlayerInfo() {
        // The isOnline side sends its info first and repeats it every 250 ms until the name
        // arrives, up to 30 tries, then sends its version.
        if (isOnline) {
            send((byte) 8, (short) 0);
            for (int attempt = 0; attempt < 30; attempt++) {
                if (opponentNickname != null) {
                    send((byte) 9, (short) 0);
                    if (gameMode == 3) {
                        // In mode 3, one player's room wins are the other's room losses, so each
                        // count is raised to the larger of the two.
                        if (opponentLosses > wins) {
                            wins = opponentLosses;
                        }
                        if (opponentWins > losses) {
                            losses = opponentWins;
                        }
                    }
                    return;
                }
                try {
                    TimeUnit.MILLISECONDS.sleep(250L);
                    send((byte) 8, (short) 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // The other side waits for the name, then answers with its own info and version.
        for (int attempt = 0; attempt < 30; attempt++) {
            if (opponentNickname != null) {
                if (gameMode == 3) {
                    if (opponentLosses > wins) {
                        wins = opponentLosses;
                    }
                    if (opponentWins > losses) {
                        losses = opponentWins;
                    }
                }
                send((byte) 8, (short) 0);
                send((byte) 9, (short) 0);
                return;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(250L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void prepareInit(Context context) {
        Log.d(logTag, "GameEngine:: prepareInit()");
        // Needs computeLayout to have run, since the slots and panels use its static rectangles.
        this.context = context;
        setImgObjects();
        initPanel();
        initEffects();
        setState(0, 100);
        // -1 tells drawPiece there is no piece yet.
        playerPiece.type = -1;
        opponentPiece.type = -1;
        Log.d(logTag, "GameEngine:: End of PrepareInit()");
    }

    public synchronized void draw(Canvas canvas) {
        drawBackground(canvas);
        // Only states 4 to 6 draw the game; every other state shows just the background.
        switch (gameState) {
            case 4:
            case 5:
            case 6: {
                drawBoardFrame(canvas, 0);
                drawBoardFrame(canvas, 1);
                        drawStatusPanel(canvas);
                        if (scoreLabel != null) {
                    scoreLabel.setText("" + score);
                    scoreLabel.draw(canvas);
                }
                // Stat boxes are drawn only in the networked modes.
                if (gameMode == 2 || gameMode == 3) {
                    if (leftNameLabel != null) {
                        leftNameLabel.setText("" + (playerSide == 0 ? nickname : opponentNickname));
                        leftNameLabel.draw(canvas);
                    }
                    if (leftWinTitle != null) {
                        leftWinTitle.draw(canvas);
                    }
                    if (leftWinCount != null) {
                        leftWinCount.setText("" + (playerSide == 0 ? wins : opponentWins));
                        leftWinCount.draw(canvas);
                    }
                    if (leftLoseTitle != null) {
                        leftLoseTitle.draw(canvas);
                    }
                    if (leftLoseCount != null) {
                        leftLoseCount.setText("" + (playerSide == 0 ? losses : opponentLosses));
                        leftLoseCount.draw(canvas);
                    }
                    if (leftGradeTitle != null) {
                        leftGradeTitle.draw(canvas);
                    }
                    if (leftGradeValue != null) {
                        leftGradeValue.setText("" + (playerSide == 0 ? grade : opponentGrade));
                        leftGradeValue.draw(canvas);
                    }
                    if (leftRateTitle != null) {
                        leftRateTitle.draw(canvas);
                    }
                    if (leftRateValue != null) {
                        leftRateValue.setText(winRateText);
                        leftRateValue.draw(canvas);
                    }
                    if (leftSpeedTitle != null) {
                        leftSpeedTitle.draw(canvas);
                    }
                    if (leftSpeedValue != null) {
                        leftSpeedValue.setText(speedText);
                        leftSpeedValue.draw(canvas);
                    }
                    if (bubbleNumLabel != null) {
                        bubbleNumLabel.setText("" + bubbleNum);
                        bubbleNumLabel.draw(canvas);
                    }
                    if (rightNameLabel != null) {
                        rightNameLabel.setText("" + (playerSide == 0 ? opponentNickname : nickname));
                        rightNameLabel.draw(canvas);
                    }
                    if (rightWinTitle != null) {
                        rightWinTitle.draw(canvas);
                    }
                    if (rightWinCount != null) {
                        rightWinCount.setText("" + (playerSide == 0 ? opponentWins : wins));
                        rightWinCount.draw(canvas);
                    }
                    if (rightLoseTitle != null) {
                        rightLoseTitle.draw(canvas);
                    }
                    if (rightLoseCount != null) {
                        rightLoseCount.setText("" + (playerSide == 0 ? opponentLosses : losses));
                        rightLoseCount.draw(canvas);
                    }
                    if (rightGradeTitle != null) {
                        rightGradeTitle.draw(canvas);
                    }
                    if (rightGradeValue != null) {
                        rightGradeValue.setText("" + (playerSide == 0 ? opponentGrade : grade));
                        rightGradeValue.draw(canvas);
                    }
                    if (rightRateTitle != null) {
                        rightRateTitle.draw(canvas);
                    }
                    if (rightRateValue != null) {
                        rightRateValue.setText(opponentWinRateText);
                        rightRateValue.draw(canvas);
                    }
                    if (rightSpeedTitle != null) {
                        rightSpeedTitle.draw(canvas);
                    }
                    if (rightSpeedValue != null) {
                        rightSpeedValue.setText(opponentSpeedText);
                        rightSpeedValue.draw(canvas);
                    }
                }
                        drawLevelInfo(canvas, 0);
                if (gameMode != 0) {
                    drawLevelInfo(canvas, 1);
                }
                        // Both boards are drawn in every mode; in mode 0 displayScreen filled the
                        // second board with random cells.
                        drawBoard(canvas, (byte) 0, (byte) 19, 0);
                drawBoard(canvas, (byte) 0, (byte) 19, 1);
                        drawPiece(canvas, playerPiece, 0);
                drawNextPiece(canvas, playerNextPiece, 0);
                if (gameMode != 0) {
                    drawPiece(canvas, opponentPiece, 1);
                }
                        // Animations and bubbles are drawn last so they paint over the boards.
                        if (leftAnim != null) {
                    leftAnim.draw(canvas);
                }
                if (rightAnim != null) {
                    rightAnim.draw(canvas);
                }
                if (leftEffects != null) {
                    for (int index = 0; index < leftEffects.size(); index++) {
                        leftEffects.elementAt(index).draw(canvas);
                    }
                }
                if (rightEffects != null) {
                    for (int index = 0; index < rightEffects.size(); index++) {
                        rightEffects.elementAt(index).draw(canvas);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    // Picks the best scoring landing spot for the AI and stores it in the piece
    synchronized boolean planMove(Piece piece, int side) {
        Piece trial = new Piece();
        trial.type = piece.type;
        // piece.type must be 0 to 6 to index rotationCounts.
        byte rotations = rotationCounts[piece.type];
        short best = -10000;
        for (int rotation = 0; rotation < rotations; rotation++) {
            // Column −1 is tried because some shapes leave their anchor column empty.
            for (byte column = -1; column < 9; column++) {
                byte type = (byte) piece.type;
                short previous = best;
                // Starts the search at row 10 (findDropRow mode 1), raising the piece if it
                // overlaps there and lowering it otherwise; -1 means it cannot fit.
                byte row = (byte) findDropRow(type, (byte) rotation, column, (byte) 0, 1, side);
                if (row != -1) {
                    trial.point.xCoord = (short) column;
                    trial.point.yCoord = (short) row;
                    trial.rotation = (short) rotation;
                    best = evaluatePosition(trial, side);
                    // A higher score always replaces the current choice, and an equal score
                    // replaces it on a coin flip.
                    if (best >= previous && (best > previous || random.nextInt(100) % 2 == 0)) {
                        piece.point.xCoord = trial.point.xCoord;
                        piece.point.yCoord = trial.point.yCoord;
                        piece.rotation = trial.rotation;
                        continue;
                    }
                }
                // Worse or impossible spots leave the best score unchanged.
                best = previous;
            }
        }
        // False when no rotation and column fitted.
        return best > -10000;
    }

    /**
     * Counts empty cells among the three directly below (x, y), stopping at the floor; at row 1
     * only row 0 is checked.
     */
    byte countEmptyBelow(short x, short y, short type, int side, boolean last) {
        int empty;
        switch (side) {
            case 0:
                empty = 0;
                for (int i = 0; i < 3; i++) {
                    byte row = (byte) (y - i - 1);
                    if (row < 0) {
                        return (byte) empty;
                    }
                    if (playerBoard[x][row] == 0) {
                        empty++;
                    }
                }
                break;
            case 1:
                empty = 0;
                for (int i = 0; i < 3; i++) {
                    byte row = (byte) (y - i - 1);
                    if (row < 0) {
                        return (byte) empty;
                    }
                    if (opponentBoard[x][row] == 0) {
                        empty++;
                    }
                }
                break;
            default:
                return 0;
        }
        return (byte) empty;
    }

    void displayScreen() {
        Log.v(logTag, "GameEngine:: displayScreen()");
        // Mode 0 has no opponent, so the second board is filled with random blocks.
        if (gameMode == 0) {
            for (int row = 0; row < 20; row++) {
                for (int column = 0; column < 10; column++) {
                    setCell((short) column, (short) row, (short) random.nextInt(7), 1, false);
                }
            }
        }
    }

    boolean checkBreakRecord() {
        // The defaults 10 and 5 apply when no record is stored.
        long bestScore = GamePlay.preferences.getLong("bestscore", 10L);
        int bestLines = GamePlay.preferences.getInt("bestlines", 5);
        SharedPreferences.Editor editor = GamePlay.preferences.edit();
        if (score > bestScore) {
            editor.putLong("bestscore", score);
        }
        if (lines > bestLines) {
            editor.putInt("bestlines", lines);
        }
        switch (gameMode) {
            case 1: {
                String key = "";
                if (isWinner) {
                    // Mode-1 results are counted per opponent pace: intervals 1, 3, 5, 7 and 9
                    // each map to their own win and loss counters.
                    switch (opponentSyncInterval) {
                        case 1:
                            key = "vs5w";
                            break;
                        case 3:
                            key = "vs4w";
                            break;
                        case 5:
                            key = "vs3w";
                            break;
                        case 7:
                            key = "vs2w";
                            break;
                        case 9:
                            key = "vs1w";
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (opponentSyncInterval) {
                        case 1:
                            key = "vs5l";
                            break;
                        case 3:
                            key = "vs4l";
                            break;
                        case 5:
                            key = "vs3l";
                            break;
                        case 7:
                            key = "vs2l";
                            break;
                        case 9:
                            key = "vs1l";
                            break;
                        default:
                            break;
                    }
                }
                editor.putInt(key, GamePlay.preferences.getInt(key, 0) + 1);
                break;
            }
            case 2:
            case 3: {
                // The stored experience from before this match, or the formula when none is
                // stored.
                long exp = expGain(wins, losses, doubleScore, false);
                // Score 500 with bonus 35 gives 535 × 0.272 = 145; a win in mode 2 adds 30, making
                // 175.
                long gained = (long) ((score + recordBonus(isWinner, grade, opponentGrade)) * 0.272F);
                if (gained < 0L) {
                    gained = 0L;
                }
                if (isWinner) {
                    // Win or lose, score and bonus are added. A loss can lower the total through
                    // the penalty, but not below 0.
                    doubleScore = doubleScore + score + recordBonus(isWinner, grade, opponentGrade);
                    if (gameMode == 2) {
                        editor.putInt("doublew", wins + 1);
                        gained += 30L;
                    } else if (privateRoomId > 1000 && matchVersion >= 2270) {
                        editor.putInt("private_win_" + privateRoomId, wins + 1);
                    }
                } else {
                    doubleScore = doubleScore + score + recordBonus(isWinner, grade, opponentGrade);
                    if (doubleScore < 0L) {
                        doubleScore = 0L;
                    }
                    if (gameMode == 2) {
                        editor.putInt("doublel", losses + 1);
                    } else if (privateRoomId > 1000 && matchVersion >= 2270) {
                        editor.putInt("private_lose_" + privateRoomId, losses + 1);
                    }
                }
                Log.d(logTag, "GameEngine:: checkBreakRecord write score into pref:" + doubleScore);
                editor.putLong("doublescore", doubleScore);
                editor.putLong("doubleexp", exp + gained);
                long totalLines = GamePlay.preferences.getLong("doubleline", 0L);
                long totalTime = GamePlay.preferences.getLong("doubletime", 0L);
                long newLines = totalLines + lines;
                // Adds the whole seconds played; linesPerMinute divides these stored totals.
                long newTime = totalTime + (System.currentTimeMillis() - startTime) / 1000L;
                editor.putLong("doubleline", newLines);
                editor.putLong("doubletime", newTime);
                break;
            }
            default:
                break;
        }
        editor.commit();
        // Returns false whatever was recorded.
        return false;
    }

    /**
     * 300 lines over 1800 s give 10.0; with no stored time the result is 0.
     */
    float linesPerMinute() {
        long totalLines = GamePlay.preferences.getLong("doubleline", 0L);
        long totalTime = GamePlay.preferences.getLong("doubletime", 0L);
        if (totalTime > 0L) {
            return totalLines * 60.0F / totalTime;
        }
        return 0.0F;
    }

    boolean setImgObjects() {
        Log.v(logTag, "setImgObjects()");
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        // The panel between the boards, inset half a cell on each side.
        float panelWidth = rightBoardX - (boardX + gridUnit * 10) - gridUnit;
        float panelLeft = boardX + gridUnit * 10 + gridUnit * 0.5F;
        nextLabelSlot.bitmap = GameResource.nextBitmap;
        nextLabelSlot.position.xCoord = (short) (int) panelLeft;
        nextLabelSlot.position.yCoord = (short) (boardBottom - gridUnit * 20);
        nextLabelSlot.size.xCoord = (short) (int) panelWidth;
        // The height keeps the image's aspect ratio at panel width: a 200 × 50 image scaled to
        // width 343 becomes 85 high.
        nextLabelSlot.size.yCoord = (short) (nextLabelSlot.bitmap.getHeight() * nextLabelSlot.size.xCoord / nextLabelSlot.bitmap.getWidth());
        nextLabelSlot.bitmap = Bitmap.createScaledBitmap(nextLabelSlot.bitmap, nextLabelSlot.size.xCoord, nextLabelSlot.size.yCoord, true);
        nextPieceSlot.size.xCoord = (short) (gridUnit * 5);
        nextPieceSlot.size.yCoord = (short) (gridUnit * 5);
        // A 5 × 5-cell next-piece slot, centered in the panel at the top of the board.
        nextPieceSlot.position.xCoord = (short) (int) ((panelWidth - nextPieceSlot.size.xCoord) / 2.0F + panelLeft);
        nextPieceSlot.position.yCoord = (short) (boardBottom - gridUnit * 20);
        levelLabelSlot.bitmap = GameResource.levelBitmap;
        // The level and lines labels are half the panel wide, a quarter of the way in, and 5 and 9
        // cells below the top.
        levelLabelSlot.position.xCoord = (short) (int) (panelLeft + panelWidth / 4.0F);
        short labelX = levelLabelSlot.position.xCoord;
        levelLabelSlot.position.yCoord = (short) (nextLabelSlot.position.yCoord + gridUnit * 5);
        levelLabelSlot.size.xCoord = (short) (int) (panelWidth / 2.0F);
        short labelWidth = levelLabelSlot.size.xCoord;
        levelLabelSlot.size.yCoord = (short) (levelLabelSlot.bitmap.getHeight() * levelLabelSlot.size.xCoord / levelLabelSlot.bitmap.getWidth());
        levelLabelSlot.bitmap = Bitmap.createScaledBitmap(levelLabelSlot.bitmap, levelLabelSlot.size.xCoord, levelLabelSlot.size.yCoord, true);
        linesLabelSlot.bitmap = GameResource.linesBitmap;
        linesLabelSlot.position.xCoord = labelX;
        linesLabelSlot.position.yCoord = (short) (nextLabelSlot.position.yCoord + gridUnit * 9);
        linesLabelSlot.size.xCoord = labelWidth;
        linesLabelSlot.size.yCoord = (short) (linesLabelSlot.bitmap.getHeight() * linesLabelSlot.size.xCoord / linesLabelSlot.bitmap.getWidth());
        linesLabelSlot.bitmap = Bitmap.createScaledBitmap(linesLabelSlot.bitmap, linesLabelSlot.size.xCoord, linesLabelSlot.size.yCoord, true);
        return true;
    }

    void initPanel() {
        Log.v(logTag, "initPanel()");
        int scoreX;
        if (playerSide == 0) {
            scoreX = boardX;
        } else {
            scoreX = rightBoardX;
        }
        // Score box above the player's board, from 23 to 20.5 cells above its bottom.
        scoreLabel = new FittedTextBox(new RectF(scoreX, boardBottom - gridUnit * 23.0F, scoreX + gridUnit * 10, boardBottom - gridUnit * 20.5F), "0", gridUnit * 2, Color.BLACK, Color.WHITE, true);
        // Left boxes show the player when playerSide is 0 and the opponent otherwise; draw
        // refreshes their texts every frame.
        leftNameLabel = new FittedTextBox(leftInfoPanel, playerSide == 0 ? nickname : opponentNickname, gridUnit, Color.BLACK, Color.WHITE, false);
        // Titles come from string resources, so context must be set first.
        leftWinTitle = new FittedTextBox(leftWinBox, context.getString(R.string.STR_WIN), gridUnit * 1.3F, -5636096, Color.WHITE, false);
        leftWinCount = new FittedTextBox(leftWinValueBox, "" + (playerSide == 0 ? wins : opponentWins), gridUnit * 1.3F, -5636096, Color.WHITE, false);
        leftLoseTitle = new FittedTextBox(leftLoseBox, context.getString(R.string.STR_LOST), gridUnit * 1.3F, -16733696, Color.WHITE, false);
        leftLoseCount = new FittedTextBox(leftLoseValueBox, "" + (playerSide == 0 ? losses : opponentLosses), gridUnit * 1.3F, -16733696, Color.WHITE, false);
        leftGradeTitle = new FittedTextBox(leftGradeBox, context.getString(R.string.STR_GRADE), gridUnit * 1.3F, -13266786, Color.WHITE, false);
        leftGradeValue = new FittedTextBox(leftGradeValueBox, "" + (playerSide == 0 ? grade : opponentGrade), gridUnit * 1.3F, -13266786, Color.WHITE, false);
        leftRateTitle = new FittedTextBox(leftRateBox, context.getString(R.string.STR_WINRATE), gridUnit * 1.3F, -1065200, Color.WHITE, false);
        leftRateValue = new FittedTextBox(leftRateValueBox, "" + (playerSide == 0 ? winRate : opponentWinRate), gridUnit * 1.3F, -1065200, Color.WHITE, false);
        leftSpeedTitle = new FittedTextBox(leftSpeedBox, context.getString(R.string.STR_SPEED), gridUnit * 1.3F, -1084407, Color.WHITE, false);
        leftSpeedValue = new FittedTextBox(leftSpeedValueBox, "" + (playerSide == 0 ? speed : opponentSpeed), gridUnit * 1.3F, -1084407, Color.WHITE, false);
        bubbleNumLabel = new FittedTextBox(bubbleNumBox, "" + bubbleNum, 1.5F * gridUnit, -284625, Color.YELLOW, true);
        rightNameLabel = new FittedTextBox(rightInfoPanel, playerSide == 0 ? opponentNickname : nickname, gridUnit, Color.BLACK, Color.WHITE, false);
        rightWinTitle = new FittedTextBox(rightWinBox, context.getString(R.string.STR_WIN), gridUnit * 1.3F, -5636096, Color.WHITE, false);
        rightWinCount = new FittedTextBox(rightWinValueBox, "" + (playerSide == 0 ? opponentWins : wins), gridUnit * 1.3F, -5636096, Color.WHITE, false);
        rightLoseTitle = new FittedTextBox(rightLoseBox, context.getString(R.string.STR_LOST), gridUnit * 1.3F, -16733696, Color.WHITE, false);
        rightLoseCount = new FittedTextBox(rightLoseValueBox, "" + (playerSide == 0 ? opponentLosses : losses), gridUnit * 1.3F, -16733696, Color.WHITE, false);
        rightGradeTitle = new FittedTextBox(rightGradeBox, context.getString(R.string.STR_GRADE), gridUnit * 1.3F, -13266786, Color.WHITE, false);
        rightGradeValue = new FittedTextBox(rightGradeValueBox, "" + (playerSide == 0 ? opponentGrade : grade), gridUnit * 1.3F, -13266786, Color.WHITE, false);
        rightRateTitle = new FittedTextBox(rightRateBox, context.getString(R.string.STR_WINRATE), gridUnit * 1.3F, -1065200, Color.WHITE, false);
        rightRateValue = new FittedTextBox(rightRateValueBox, "" + (playerSide == 0 ? opponentWinRate : winRate), gridUnit * 1.3F, -1065200, Color.WHITE, false);
        rightSpeedTitle = new FittedTextBox(rightSpeedBox, context.getString(R.string.STR_SPEED), gridUnit * 1.3F, -1084407, Color.WHITE, false);
        rightSpeedValue = new FittedTextBox(rightSpeedValueBox, "" + (playerSide == 0 ? opponentSpeed : speed), gridUnit * 1.3F, -1084407, Color.WHITE, false);
    }

    /**
     * One bubble list per screen side, filled by showBubble.
     */
    void initEffects() {
        leftEffects = new Vector<>();
        rightEffects = new Vector<>();
    }

    /**
     * Called once per frame. Returns -11 during setup, 0 while playing or ending, and a negative
     * end code in state 6.
     */
    public int update() {
        // Each setup state from 0 to 3 advances one state per call.
        switch (gameState) {
            case 0:
                setState(1, 100);
                return -11;
            case 1: {
                Log.i(logTag, "GameEngine:: mCurState = GAME_STATE_INIT");
                // A failed init disconnects the session and ends with code 102.
                if (init()) {
                    setState(2, 100);
                    return -11;
                }
                try {
                    MyApplication.session.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setState(6, 102);
                return -11;
            }
            case 2: {
                Log.i(logTag, "GameEngine:: mCurState = GAME_STATE_TITLE");
                setState(3, 100);
                return -11;
            }
            case 3: {
                Log.i(logTag, "GameEngine:: mCurState = GAME_STATE_STAGE_START");
                displayScreen();
                GameResource.playMusic(8, true);
                // Sends the line count and the first piece so the peer can show them.
                send((byte) 4, lines);
                spawnPiece(playerPiece, playerNextPiece, true);
                if (autoPlay) {
                    playerTarget.type = playerPiece.type;
                    planMove(playerTarget, 0);
                }
                send((byte) 1, (short) 0);
                if (gameMode == 1) {
                    spawnPiece(opponentPiece, opponentNextPiece, true);
                    opponentTarget.type = opponentPiece.type;
                    planMove(opponentTarget, 1);
                }
                setState(4, 100);
                return -11;
            }
            case 4: {
                if (frameCount % 1000 == 0) {
                    Log.i(logTag, "GameEngine:: mCurState = GAME_STATE_PLAY");
                }
                // Gravity moves the piece one row every dropIntervals[level] frames, for example
                // every 20 frames at level 0; a piece that cannot fall is locked.
                if (frameCount % dropIntervals[level] == 0) {
                    if (!movePiece(playerPiece, 0, 1, (byte) 1)) {
                        lockPiece(0);
                        if (autoPlay) {
                            playerTarget.type = playerPiece.type;
                            planMove(playerTarget, 0);
                        }
                    } else {
                        // Each gravity step sends the new piece position.
                        send((byte) 0, (short) 0);
                    }
                }
                // Autoplay takes one step every other frame: rotate first, then move sideways,
                // then drop.
                if (autoPlay && frameCount % 2 == 0) {
                    if (playerPiece.rotation != playerTarget.rotation) {
                        handleCommand(2, 0);
                    } else if (playerPiece.point.xCoord > playerTarget.point.xCoord) {
                        handleCommand(0, 0);
                    } else if (playerPiece.point.xCoord < playerTarget.point.xCoord) {
                        handleCommand(1, 0);
                    } else if (playerPiece.point.yCoord != playerTarget.point.yCoord) {
                        handleCommand(3, 0);
                    }
                    send((byte) 0, (short) 0);
                }
                if (gameMode == 1) {
                    if (frameCount % dropIntervals[opponentLevel] == 0 && !movePiece(opponentPiece, 1, 1, (byte) 1)) {
                        lockPiece(1);
                        opponentTarget.type = opponentPiece.type;
                        planMove(opponentTarget, 1);
                    }
                    // The mode-1 opponent takes one step every opponentSyncInterval frames, in the
                    // same order.
                    if (frameCount % opponentSyncInterval == 0) {
                        if (opponentPiece.rotation != opponentTarget.rotation) {
                            handleCommand(2, 1);
                        } else if (opponentPiece.point.xCoord > opponentTarget.point.xCoord) {
                            handleCommand(0, 1);
                        } else if (opponentPiece.point.xCoord < opponentTarget.point.xCoord) {
                            handleCommand(1, 1);
                        } else if (opponentPiece.point.yCoord != opponentTarget.point.yCoord) {
                            handleCommand(3, 1);
                        }
                    }
                }
                frameCount++;
                // 200 frames of 50 ms are 10 s.
                if (gameMode != 2 && gameMode != 3 || frameCount - lastFrameRecv <= 200) {
                    return 0;
                }
                Log.d(logTag, "GameEngine:: Not received any data for 10 seconds in double game. Prepare to end the game...");
                try {
                    // A disconnect result of -1 counts as a loss, and any other result as a win.
                    if (MyApplication.session.disconnect() == -1) {
                        isWinner = false;
                    } else {
                        isWinner = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isWinner = false;
                } finally {
                    setState(5, 103);
                }
                return 0;
            }
            case 5: {
                Log.i(logTag, "GameEngine:: mCurState = GAME_STATE_OVER");
                // The loser tells the peer, along with the end code.
                if (!isWinner) {
                    send((byte) 6, endCode);
                }
                GameResource.pauseMusic(8);
                // The end music is skipped for code 101.
                if (endCode != 101) {
                    GameResource.playMusic(7, false);
                }
                SharedPreferences.Editor editor = GamePlay.preferences.edit();
                if (gameMode == 2) {
                    editor.putInt("unfinishdoublegame", 0);
                    editor.commit();
                }
                checkBreakRecord();
                if (gameMode == 2 || gameMode == 3) {
                    try {
                        MyApplication.session.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // State 6 keeps endCode, which the next call turns into the return value.
                setState(6, endCode);
                return 0;
            }
            case 6:
                // 101 gives -1, 102 gives -3, 103 gives -4, 104 gives -5, and anything else, 100
                // included, gives -2.
                if (endCode == 101) {
                    return -1;
                }
                if (endCode == 102) {
                    return -3;
                }
                if (endCode == 103) {
                    return -4;
                }
                if (endCode == 104) {
                    return -5;
                }
                return -2;
            default:
                return 0;
        }
    }

    /**
     * Runs sendPacket off the calling thread; params are {type, value} as Integers, narrowed to a
     * byte and a short.
     */
    private class SendTask extends AsyncTask {
        protected Boolean doSend(Integer... values) {
            return sendPacket(values[0].byteValue(), values[1].shortValue());
        }

        protected void onSent(Boolean result) {}

        protected void onProgress(Integer... values) {}

        @Override
        protected Object doInBackground(Object[] params) {
            return doSend((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Forwards to a hook that does nothing.
            onSent((Boolean) result);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onProgress((Integer[]) values);
        }
    }

    /**
     * header holds the type byte, which is copied into body[0]; body is the 256-byte buffer every
     * outgoing packet is built in.
     */
    class Packet {
        byte[] header = new byte[1];
        byte[] body = new byte[256];
    }
}

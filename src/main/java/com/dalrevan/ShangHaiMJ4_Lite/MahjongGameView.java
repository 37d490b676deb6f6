/*
 * Builds the game's drawing surface and brings the shared engine up before any frame runs. The
 * constructor sets every per-game field, creates a Handler that turns numbered messages into
 * dialogs and ad calls, runs initResources, registers for surface callbacks and creates the loop
 * thread without starting it. initResources wires one shared set of static engine objects into the
 * static fields of BitmapBank, DialogueLine and Animator, restores the sound and volume
 * settings from the "cfg" record, and allocates sprite slots. drawFigure renders one ScriptState
 * through those shared objects, and saveSettings writes the two settings back.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import app.engine.Bitmap2;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;
import app.engine.SoundPlayer;
import app.text.DrawPositions;
import app.text.IndexMath;
import settings.GameSettings;
import java.util.Random;

// Main game surface: shared state, startup routine and sprite drawing helper.
public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Assigned in the constructor before initResources runs; initResources, the exit dialog and
	 * infoView all read it, so it must be set first.
	 */
	public static Context appContext;
	// 遊戲主線程2
	public static Thread loopThread;
	static int loopState;
	/**
	 * When true, updateGame() returns right after the phase handling, so the state machine below does
	 * not advance.
	 */
	// 遊戲運行狀態
	public static boolean gameHeld;
	public static boolean exitRequested;
	public static boolean loopStopRequested;
	static GameSettings regionConfig = new GameSettings(1);
	/**
	 * These helpers are static, so every instance of the view shares the same sound, button,
	 * renderer, image and animation state.
	 */
	static SoundPlayer soundPlayer = new SoundPlayer();
	static ByteReader buttonLayer = new ByteReader();
	// 圖形渲染器
	static CanvasRenderer graphics = new CanvasRenderer();
	static Clock frameClock = new Clock();
	static BitmapBank imageBank = new BitmapBank();
	static ScriptDecoder scriptDecoder = new ScriptDecoder();
	static DialogueLine dialogueBox = new DialogueLine();
	static MiscTables configLoader = new MiscTables();
	static Animator animator = new Animator();
	/**
	 * Top-level state chosen by the main switch in updateGame(); it starts at 0, which loads labels
	 * and stage config on the first frame.
	 */
	static int nextState = 0;
	static int[] stateStack = new int[10];
	/**
	 * When currentStage equals level, several screens skip their opening steps by starting at step
	 * 80 instead of 0. With the defaults of 1 and 8 these differ, so the full sequences run.
	 */
	public static int currentStage = 1;
	/**
	 * Each stage hook compares its stage with this value and, on a match, only sets its field to
	 * 80 and returns.
	 * Both enterState and enterStageMap treat this value as the stop case: enterState clears
	 * gameHeld and returns, and enterStageMap goes to stage 80.
	 */
	public static int level = 8;
	/**
	 * graphics.argbColor is called during class initialization, and static fields initialize in
	 * textual order, so graphics must stay declared above these three constants or the call would
	 * meet a null reference.
	 * The three CURSOR_ colours are the choices passed as the last argument of strokeRect when the
	 * cursor frame is drawn.
	 */
	public static final int CURSOR_BLOCKED_COLOR = graphics.argbColor(250, 0, 0);
	public static final int CURSOR_EMPTY_COLOR = graphics.argbColor(0, 199, 47);
	public static final int CURSOR_FREE_COLOR = graphics.argbColor(0, 0, 255);
	/**
	 * Save slots: indexes 0 to 7 receive stage, score, record, playerStats continuesLeft and totalSeconds, clear count,
	 * unlocked count and map position. The whole length is written to the save buffer.
	 * At map step 26 entry 0 minus one goes to drawCountBox, entry 3 is drawn as a number
	 * and entry 4 as hh:mm:ss.
	 */
	static int savedValues[] = new int[8];
	/**
	 * drawScreen's save-info screen reads entries 0, 3 and 4 and shows entry 0 less one.
	 */
	static int loadedValues[] = new int[8];
	/**
	 * Same length, 11, as the instance array stageCleared.
	 * Copy of stageCleared taken at save time; the save loop writes every entry.
	 */
	static int savedHistory[] = new int[11];
	/**
	 * labels, chartScores and labelY are parallel: entry k of each belongs to the same label, five in
	 * all.
	 * Filled with five entries from MiscTables in state 0, together with chartScores and labelY.
	 */
	static final String[] labels = new String[5];
	static int[] chartScores = new int[5];
	static int[] labelY = new int[5];
	static byte[] chartBlockA = new byte[]
			{ 0, 0, 0, 0, 0 };

	/**
	 * Read five times by drawChart, one string per table row, so it needs at least five entries.
	 */
	public static final String[] digitLabels = new String[]
			{ "1", "2", "3", "4", "5" };
	/**
	 * Each chart glyph array is a separate object with the same starting contents, so changing an
	 * element in one leaves the others as they were.
	 */
	static byte chartGlyphCols0[] = { 10, 0, 6 };
	static byte chartGlyphCols1[] = { 10, 0, 6 };
	static byte chartGlyphCols2[] = { 10, 0, 6 };
	static byte chartGlyphCols3[] = { 10, 0, 6 };
	static byte chartGlyphCols4[] = { 10, 0, 6 };

	static byte chartGlyphRows0[] = { 1, 0, 0 };
	static byte chartGlyphRows1[] = { 1, 0, 0 };
	static byte chartGlyphRows2[] = { 1, 0, 0 };
	static byte chartGlyphRows3[] = { 1, 0, 0 };
	static byte chartGlyphRows4[] = { 1, 0, 0 };

	static int blinkIndex = 0;

	/**
	 * drawFigure reads row index-1 of this table when index is 1, 2 or 3; index 0 reads no row, and
	 * any index above 3 would run past the three rows and throw.
	 */
	static final int offsetTable[][] =
			{ { 0, 0, 0 }, { -80, -80, -80 },
					{ 200, -100, -100 } };

	/**
	 * Stamped in checkNetwork only when a connection is found.
	 */
	public static long lastFrameMillis = 0L;

	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	int panelScroll;
	int panelState;
	String message;
	String titleText;
	String actLabel;
	String assetName;
	private TextView infoView;
	private AdManager adController;
	private Paint paint;
	public ProgressDialog loadingDialog;
	int touchX;
	int touchY;
	int touchState;
	public int runMode;
	public Handler messageHandler;
	int tick;
	byte volumeSetting;
	byte[] onlineState;
	byte buffer[];
	boolean paused;
	int optionsStep;
	int frameIndex;
	int cloudTimer;
	int displayModeOnOpen;
	/**
	 * Index 0 grows in case 90 and index 1 in case 95, each by 0.2 per frame; from 1 they pass 1.5
	 * on the third step (1.2, 1.4, 1.6).
	 */
	float scales[];
	int volumeOnOpen;
	int volumeStep;
	int choiceDelay;
	int selectedIndex;
	/**
	 * Chooses which cells on the layer above must be empty before a tile counts as free: 0 checks
	 * none, 1 checks the right neighbour, 2 the cell below, and 3 all three.
	 * Kept between frames, so when no shift pattern matches the previous frame's value is reused.
	 */
	int cursorShiftMode;
	int scanShiftMode;
	int stageTimeLimit;
	int dice;
	int lastDir;
	/**
	 * Remaining time in seconds shown as mm:ss; it drops by one every 16 frames while nextState is
	 * 20.
	 */
	int timeLeft;
	boolean finished;
	boolean confirmed;
	int stageSeconds;
	/**
	 * Same seven values that open the code list most layouts pass to buttonLayer.setCodes.
	 * The first four entries serve as button ids for the four map menu items, matched by index in
	 * the step-20 input loop.
	 */
	final int[] menuSlotCodes;
	int recordIconCount;
	int lastShownNode;
	int[] historyValues;
	boolean needsLayout;
	boolean needsRedraw;
	Random random;
	byte cfgRecord[];
	boolean resourcesReady;
	boolean soundEnabled;
	boolean gameOver;
	/**
	 * boardTiles, removalMarks and tileDropOffsets share one 7 by 10 by 12 shape, matching the 7 entries
	 * of layerShiftX, the 10 of rowBaseY and the 12 of colBaseX.
	 * Indexed [layer 1..5][row 1..8][column 1..10]; 0 means empty, otherwise the tens digit
	 * selects a tile sheet and the units digit a frame in it.
	 * Indexed [layer][row][col], where 0 marks an empty cell. findAvailableTiles reads col-1,
	 * col+1 and row+1 and the layer above, so each layer needs a border of one cell around rows
	 * 1..8 and cols 1..10.
	 */
	int[][][] boardTiles;
	/**
	 * Indexed [layer][row][col] like boardTiles; state 3 marks the picked cells here with -1 for a
	 * moment before it zeroes them.
	 */
	int[][][] removalMarks;
	/**
	 * Per-tile drop-in offset; negative values rise by 25 per frame during board step 20 until
	 * they snap to 0.
	 * Same shape as boardTiles; loadStage fills it with negative start offsets.
	 * Per-cell vertical pixel offset, same indexing as boardTiles, added to a tile's drawn y.
	 */
	int[][][] tileDropOffsets;
	/**
	 * Indexed [row][col]: the highest layer holding a tile in that cell.
	 * Stack height per [row][col]; pair removal lowers it but clamps it at a minimum of 1.
	 * [row][column] to layer number for the cursor; a 0 here is treated as layer 1 when deciding
	 * where the frame goes.
	 * Indexed [row][col]; each value is the layer of boardTiles that findAvailableTiles checks at
	 * that cell.
	 */
	int[][] topLayer;
	int layoutIndex;
	int boardIndex;
	int boardVariant;
	/**
	 * selectedRow, selectedCol, selectedLayer and selectedKind have two entries each, one per picked tile,
	 * read at the same index.
	 * The two pick slots, index 0 and 1, are cleared whenever a board is set up.
	 * Layer of each pick: slot 0 for the first tile, slot 1 for the second.
	 * Column of each pick; selectedRow holds the matching row.
	 * Kind code of each pick: -3 means the tile is blocked, 0 means no tile, and anything else is
	 * the matching key.
	 */
	int[] selectedRow;
	int[] selectedCol;
	int[] selectedLayer;
	int[] selectedKind;
	/**
	 * Entries 1 to 5, one per layer, are read from the stage's config row during board setup.
	 * Per-layer shift, scaled by 2 in x (layerShiftY by 3 in y); index m+1 is read for layer 5, so
	 * entries up to 6 are needed.
	 * Base offsets for each layer; findAvailableTiles compares a layer's entry with the next
	 * layer's entry to choose which cells above to test.
	 */
	int[] layerShiftX;
	int[] layerShiftY;
	int tileCount;
	int pairCount;
	/**
	 * Pixel origin of each column (colBaseX) and row (rowBaseY) for the cursor frame and the markers.
	 */
	int[] colBaseX;
	int[] rowBaseY;
	/**
	 * cellX is indexed [layer][col] and cellY [layer][row]; filled by initTileTables.
	 * cellX is indexed [layer 1..5][column 1..10] and cellY [layer 1..5][row 1..8]; resetBoard
	 * leaves layers 0 and 6 untouched.
	 */
	int[][] cellX;
	int[][] cellY;
	int recordMessageId;
	int playerScore;
	int hintsLeft;
	int shiftX;
	int hintBonus;
	int tallyTotal;
	int slideMode;
	int actorIndex;
	/**
	 * Number of command-17 steps left; each step adds 30 to slideDistance, the slide distance in
	 * pixels.
	 */
	int slideStepsLeft;
	int slideDistance;
	int freePairCount;
	/**
	 * Indexes into mapNodeX and mapNodeY: the node being left, the destination node, and the node
	 * the marker currently occupies.
	 */
	int mapFromNode;
	boolean boardCleared;
	ScriptState[] actorSprites;
	ScriptState[] actorSecondSprites;
	int mapToNode;
	int mapPosition;
	int freeTileCount;
	int boardOffsetX;
	int[] stageCleared;
	boolean historyDirty;
	int boardOffsetY;
	/**
	 * freeTileRow, freeTileCol, freeTileLayer and freeTileKind are parallel 80-entry arrays indexed together.
	 * These four parallel arrays describe free tiles and are read from index 1 through
	 * freeTileCount, as filled by findAvailableTiles.
	 */
	int[] freeTileRow;
	int[] freeTileCol;
	int[] freeTileLayer;
	int[] freeTileKind;
	int popupSize;
	int hoverMenu;
	int stageNumber;
	/**
	 * A count of free tiles per kind, with 43 slots for kinds 0..42.
	 */
	int[] freeKindCounts;
	int cellCount;
	int unlockedCount;
	int timerX;
	int timerY;
	int timerValue;
	int lastTileKind;
	int timeBonus;
	GameLogic logic;
	ScriptState[] handSlotsA;
	ScriptState[] discardPile;
	ScriptState[] bullets;
	ScriptState mapMarker;
	ScriptState[] leftMelds;
	ScriptState[] discards;
	ScriptState[] topMelds;
	ScriptState[] bottomMelds;
	ScriptState hintMarker;
	ScriptState[] enemies;
	ScriptState[] buttons;
	ScriptState[] dropSprites;
	ScriptState selectSprite;
	ScriptState clockSprite;
	int stageLevel;
	int stageLimit;
	int stageStep;
	final int[] directionMasks;
	final int[] transformFlags;
	final int[] arrowFrames;
	final int[] dirX;
	final int[] dirY;
	int introStep2;
	Dealer dealer;
	byte[] scriptData;
	int introStep;
	int bgY;
	int introIndex;
	int bgX;
	/**
	 * Selects what drawMapScreen adds over the board: 22, 24 and 26 are dialogs, 30 and above the list,
	 * and up to 20 or exactly 28 the four-button menu.
	 */
	int mapStep;
	/**
	 * At stage 40, 0 makes the left choice blink and any other value the right one.
	 */
	int goBackChoice;
	int[] waveRowY;
	int[] menuItemY;
	int[] subMenuItemY;
	int pickedSlot;
	int targetStage;
	/**
	 * Offset of the first visible list row, so visible row j shows label stageListTop + j.
	 */
	int stageListTop;
	int menuPage;
	/**
	 * Index 0 of these arrays describes the map marker's move, with positions in 8.8 fixed point
	 * (pixels shifted left by 8).
	 */
	int[] moveStartX;
	int[] moveStartY;
	int[] moveEndX;
	int[] moveEndY;
	/**
	 * Fixed-point map marker position (movePosX, movePosY) with 8 fractional bits, advanced by twice moveStepX/moveStepY each frame at
	 * stage 50.
	 */
	int[] movePosX;
	int[] movePosY;
	int[] moveStepX;
	int[] moveStepY;
	/**
	 * Holds the signed per-frame step for x at index 0 and y at index 1, in 1/256 units before
	 * scaling by moveSpeed.
	 */
	int[] moveDir;
	int[] moveSpeed;
	int[] pathPoints;
	int[] pathCount;
	int[] mapNodeX;
	int[] mapNodeY;
	byte[] starOrder;
	int menuOffset;
	int bannerIndex;
	int starFrame;
	byte[] replayData;
	int replayIndex;
	int letterboxY;
	int curtainMode;
	int curtainOpenAmount;
	int effectCursor;
	int clearedPairs;
	final int stageTickOffsets[];
	int levelCount;
	int clearStep;
	int tallyStep;
	int blinkState;
	int blinkCount;
	int dropTarget;
	int bonusCounter;
	int endingTextDone;
	int continueStep;
	int continueEntryFrames;
	int continueChoice;
	int[] optionX;
	int[] optionY;
	int[] bounceFrames;
	int loadStep;
	int loadChoice;
	int fontStyle;
	int saveChoice;
	int chartStep;
	int drawState;
	int shakeX;
	int shakeY;
	int chartEditRow;
	int[] dropBounceY;
	int screen;
	int itemCount;
	int idleFrames;
	int[] boardImageIds;
	/**
	 * The entry at stageNumber - 1 gives the top y for the preview touch test, so stageNumber must
	 * be at least 1.
	 */
	final int[] stageBoardTop;
	int bitmapIndex;
	/**
	 * Frame countdown shared by states 4, 5 and 6.
	 */
	int pickCountdown;
	int timeBarTicks;
	/**
	 * Counts frames after a button press so the action fires after a short blink. A press sets the
	 * hover or confirm flag and the same frame raises this to 1, so the action runs on the fourth
	 * frame, when the count passes 3. It is shared by every screen, so each screen
	 * resets it to 0 before using it.
	 * Lowered by one on every match and reset to 0 once it reaches 0 or timeLeft goes past
	 * stageTimeLimit.
	 */
	int blinkCounter;
	int buttonHover;
	int pickHighlightMode;
	int buttonCount;
	int buttonIndex;
	int buttonState;
	int connectedFlag;
	int buttonHeight;
	int blinkTimer;
	ShangHaiMJ4 activity;
	private SurfaceHolder surfaceHolder;

	public MahjongGameView(ShangHaiMJ4 activity) {
		super(activity);

		this.runMode = 1;
		// Created with no Looper argument, so the Handler binds to the Looper of the thread
		// running this constructor; that thread must have one, and the dialog and ad calls below
		// run on it.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Message 1 asks for exit confirmation; the positive, negative and cancel
					// actions go to ExitClickListener, ButtonClickListener and CancelListener,
					// each given this view.
					new AlertDialog.Builder(MahjongGameView.appContext)
							// 設定對話框標題
							.setTitle("\u96e2\u958b\u904a\u6232")
							// 設定顯示的文字
							.setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
							// 設定結束對話框的按鈕
							.setPositiveButton("\u662f",
									new ExitClickListener(MahjongGameView.this))
							// 設定取消對話框的按鈕
							.setNegativeButton("\u5426",
									new ButtonClickListener(MahjongGameView.this))
							// 設定取消鍵，按下會觸發CancelListener()函式的動作
							.setOnCancelListener(
									new CancelListener(MahjongGameView.this))
							.show(); // 顯示出這個對話框

					msg.what = 10;

					break;
				case 6:
					// adController is assigned in initResources from ShangHaiMJ4.instance.adManager,
					// so messages 6, 7 and 99 rely on that manager having been non-null when the
					// constructor ran.
					adController.showBanner();
					break;
				case 7:
					adController.hideBanner();
					break;
				case 8:
					showLoadingDialog();
					break;
				case 99:
					adController.loadInterstitial();
					break;
				case 11:
					// dismiss is called directly on loadingDialog, so message 11 is only valid
					// once loadingDialog holds a dialog; with null it throws.
					loadingDialog.dismiss();
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
		this.tick = 0;
		this.volumeSetting = 3;
		this.onlineState = new byte[1];
		this.buffer = new byte[1];
		touchFlags = 0;
		this.paused = false;
		this.optionsStep = 0;
		this.frameIndex = 0;
		this.cloudTimer = 0;
		this.displayModeOnOpen = 0;
		this.scales = new float[] { 1.0f, 1.0f };
		this.volumeOnOpen = 0;
		this.volumeStep = 0;
		this.choiceDelay = 0;
		this.selectedIndex = 0;
		this.cursorShiftMode = 0;
		this.scanShiftMode = 0;
		this.stageTimeLimit = 0;
		this.dice = 0;
		this.lastDir = 0;
		this.timeLeft = 0;
		this.finished = false;
		this.confirmed = false;
		this.stageSeconds = 0;
		this.menuSlotCodes = new int[] { 12, 10, 7, 17, 14, 8, 16 };
		this.recordIconCount = 0;
		this.lastShownNode = 0;
		this.historyValues = new int[10];
		this.needsLayout = true;
		this.needsRedraw = true;
		this.random = new Random();
		this.cfgRecord = new byte[] { 1, 0, 3 };
		this.resourcesReady = false;
		this.soundEnabled = true;
		this.gameOver = false;

		this.boardTiles = new int[7][10][12];
		this.removalMarks = new int[7][10][12];
		this.tileDropOffsets = new int[7][10][12];
		this.topLayer = new int[10][12];
		this.layoutIndex = 1;
		this.boardIndex = 1;
		this.boardVariant = 0;
		this.selectedRow = new int[2];
		this.selectedCol = new int[2];
		this.selectedLayer = new int[2];
		this.selectedKind = new int[2];
		this.layerShiftX = new int[7];
		this.layerShiftY = new int[7];
		this.tileCount = 0;
		this.pairCount = 0;
		this.colBaseX = new int[12];
		this.rowBaseY = new int[10];
		this.cellX = new int[7][12];
		this.cellY = new int[7][10];
		this.recordMessageId = 0;
		this.playerScore = 0;
		this.hintsLeft = 3;
		this.shiftX = 0;
		this.hintBonus = 0;
		this.tallyTotal = 0;
		this.slideMode = 0;
		this.actorIndex = 0;
		this.slideStepsLeft = 0;
		this.slideDistance = 0;
		this.freePairCount = 0;
		this.mapFromNode = 0;
		this.boardCleared = false;
		this.actorSprites = new ScriptState[8];
		this.actorSecondSprites = new ScriptState[8];
		this.mapToNode = 0;
		this.mapPosition = 0;
		this.freeTileCount = 0;
		this.boardOffsetX = 0;
		this.stageCleared = new int[11];
		this.historyDirty = false;
		this.boardOffsetY = 0;
		this.freeTileRow = new int[80];
		this.freeTileCol = new int[80];
		this.freeTileLayer = new int[80];
		this.freeTileKind = new int[80];
		this.popupSize = 0;
		this.hoverMenu = 0;
		this.stageNumber = 0;
		this.freeKindCounts = new int[43];
		this.cellCount = 0;
		this.unlockedCount = 0;
		this.timerX = 33;
		this.timerY = 118;
		this.timerValue = 0;
		this.lastTileKind = -1;
		this.timeBonus = 0;
		this.logic = new GameLogic();
		this.handSlotsA = new ScriptState[10];
		this.discardPile = new ScriptState[10];
		this.bullets = new ScriptState[10];
		this.mapMarker = new ScriptState();
		this.leftMelds = new ScriptState[10];
		this.discards = new ScriptState[10];
		this.topMelds = new ScriptState[10];
		this.bottomMelds = new ScriptState[10];
		this.hintMarker = new ScriptState();
		this.enemies = new ScriptState[10];
		this.buttons = new ScriptState[10];
		this.dropSprites = new ScriptState[10];
		this.selectSprite = new ScriptState();
		this.clockSprite = new ScriptState();
		this.stageLevel = 1;
		this.stageLimit = 10;
		this.stageStep = 1;
		// Each directionMasks entry ORs bits from the matching dirX and dirY entries: 1 for dy -1,
		// 2 for dy +1, 4 for dx -1, 8 for dx +1. Index 0 has dx -1, dy -1 and mask 1|4 = 5; index
		// 7 has dx +1, dy 0 and mask 8. The first four entries are diagonals and use arrow frame
		// 53, the last four are straight and use 52.
		this.directionMasks = new int[] { 5, 9, 10, 6, 1, 2, 4, 8 };
		// Entries are 0 or a single bit: 131072 is 1<<17, 262144 is 1<<18, 524288 is 1<<19.
		this.transformFlags = new int[] { 0, 131072, 262144, 524288, 0, 262144, 524288, 131072 };
		this.arrowFrames = new int[] { 53, 53, 53, 53, 52, 52, 52, 52 };
		this.dirX = new int[] { -1, 1, 1, -1, 0, 0, -1, 1 };
		this.dirY = new int[] { -1, -1, 1, 1, -1, 1, 0, 0 };
		this.introStep2 = 0;
		this.dealer = null;
		this.scriptData = null;
		this.introStep = 0;
		this.bgY = 0;
		this.introIndex = 0;
		this.bgX = 0;
		this.mapStep = 0;
		this.goBackChoice = 0;
		// waveRowY[k] equals k*64 for k from 0 to 15, so entry 3 is 192.
		this.waveRowY = new int[] { 0, 64, 128, 192, 256, 320, 384, 448, 512, 576, 640, 704, 768, 832, 896, 960 };
		this.menuItemY = new int[5];
		this.subMenuItemY = new int[5];
		this.pickedSlot = 0;
		this.targetStage = 0;
		this.stageListTop = 0;
		this.menuPage = 0;
		this.moveStartX = new int[2];
		this.moveStartY = new int[2];
		this.moveEndX = new int[2];
		this.moveEndY = new int[2];
		this.movePosX = new int[2];
		this.movePosY = new int[2];
		this.moveStepX = new int[2];
		this.moveStepY = new int[2];
		this.moveDir = new int[2];
		this.moveSpeed = new int[2];
		this.pathPoints = new int[12];
		this.pathCount = new int[2];
		// mapNodeX and mapNodeY give six points; starOrder starts as the identity order 0 to 5.
		this.mapNodeX = new int[] { 145, 232, 40, 130, 110, 30 };
		this.mapNodeY = new int[] { 140, 110, 190, 230, 310, 260 };
		this.starOrder = new byte[] { 0, 1, 2, 3, 4, 5 };
		this.menuOffset = 0;
		this.bannerIndex = 0;
		this.starFrame = 0;
		this.replayData = null;
		this.replayIndex = 0;
		this.letterboxY = 240;
		this.curtainMode = 0;
		this.curtainOpenAmount = 0;
		this.effectCursor = 0;
		this.clearedPairs = 0;
		this.stageTickOffsets = new int[] { 4, 0, 8, 4, 10, 7, 12, 12, 16, 15 };
		this.levelCount = 0;
		this.clearStep = 0;
		this.tallyStep = 0;
		this.blinkState = 0;
		this.blinkCount = 0;
		this.dropTarget = 0;
		this.bonusCounter = 0;
		this.endingTextDone = 0;
		this.continueStep = 0;
		this.continueEntryFrames = 0;
		this.continueChoice = 0;
		this.optionX = new int[] { 60, 140, 210 };
		this.optionY = new int[] { -10, -30, 10 };
		// Rises from 0 to 4 and falls back over nine steps, so a pass through it ends on the frame
		// it began with.
		this.bounceFrames = new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
		this.loadStep = 0;
		this.loadChoice = 0;
		this.fontStyle = 0;
		this.saveChoice = 0;
		this.chartStep = 0;
		this.drawState = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.chartEditRow = -1;
		this.dropBounceY = new int[] { -35, -25, 5, 15, 5, 10, 15 };
		this.screen = 0;
		this.itemCount = 4;
		this.idleFrames = 0;
		// boardImageIds holds the ten images drawBoard loads; stageBoardTop, per stage, the top of the board's touch band.
		this.boardImageIds = new int[] { 175, 21, 22, 23, 24, 25, 26, 27, 182, 181 };
		this.stageBoardTop = new int[] { 110, 110, 125, 90, 90, 95, 110, 115, 105, 115 };
		this.bitmapIndex = 0;
		this.pickCountdown = 0;
		this.timeBarTicks = 0;
		this.blinkCounter = 0;
		this.buttonHover = 0;
		this.pickHighlightMode = 0;
		this.buttonCount = 0;
		this.buttonIndex = 0;
		this.buttonState = 0;
		this.connectedFlag = 0;
		this.buttonHeight = 48;
		this.blinkTimer = 0;
		this.activity = activity;
		// Set before initResources because that method passes appContext to the store, the sound
		// player, the system service lookup and the TextView.
		appContext = activity;
		initResources();
		// loopThread receives this view only after all fields and resources are ready; it is
		// created here but not started.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		loopThread = new GameLoopThread(this);
	}

	/**
	 * Runs from the constructor. Exceptions from the store, key table and sound setup block are
	 * printed and startup continues, so a failure there does not stop settings, images, sprites or
	 * labels from being prepared.
	 */
	private void initResources() {
		int i;

		loopStopRequested = false;
		exitRequested = false;
		buttonLayer.clear();
		if (!resourcesReady) {
			resourcesReady = true;
		}

		// Replaces the constructor's activity with ShangHaiMJ4.instance, which must be non-null
		// here because adManager is later read from it.
		activity = ShangHaiMJ4.instance;
		try {
			this.introStep2 = 0;
			gameHeld = false;
			this.setMode(1);
			this.setupMixedLayout(new int[10], new int[10], new int[10], new int[10]);
			buttonLayer.setContext(appContext);
			// 設定螢幕邊界
			buttonLayer.setBounds(0,
					CanvasRenderer.logicalWidth,
					CanvasRenderer.logicalHeight,
					CanvasRenderer.viewWidth,
					CanvasRenderer.viewHeight);
			// 設定按鍵對應表
			buttonLayer.setCodes(new int[] { 12, 14, 7, 17, 10, 8, 16, 10 });
			int soundIds[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
					23, 24, 25, 26, 27, 28, 29 };
			soundPlayer.init(appContext, soundIds);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// The existence check is taken before reading so the defaults below apply only when no
		// "cfg" record was found; byte 0 holds the sound flag, byte 2 the volume, and byte 1
		// stays as read.
		boolean needsInitialization = !ByteReader.openRecord("cfg");
		ByteReader.readRecord(cfgRecord, cfgRecord.length);
		// 預設儲存
		if (needsInitialization) {
			this.cfgRecord[0] = 1;
			this.cfgRecord[2] = 3;
		}
		// Any stored value other than 1 in byte 0 turns sound off.
		if (this.cfgRecord[0] == 1) {
			soundEnabled = true;
		} else {
			soundEnabled = false;
		}
		// On first run this is the default 3.
		this.volumeSetting = this.cfgRecord[2];
		soundPlayer.reset();

		// The player is reset before the restored flag is applied, so its enabled state follows
		// soundEnabled.
		soundPlayer.setEnabled(soundEnabled);

		// Determine the region from the SIM country.
		if (GameSettings.region < 0) {
			// The country code is read only from a ready SIM; any code other than "tw", or no
			// ready SIM, leaves region unchanged.
			TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String simCountryIso = telephony.getSimCountryIso();
				System.out.println("Locale code:" + simCountryIso);
				if (simCountryIso.equals("tw")) {
					GameSettings.region = 1;
				}
			}
		}

		// Set up the sprite library.
		BitmapBank.store = buttonLayer;
		BitmapBank.renderer = graphics;
		BitmapBank.settings = regionConfig;

		// Every cached bitmap and its frame data is dropped before loadAll runs with the store,
		// renderer and settings just assigned.
		for (i = 0; i < BitmapBank.bitmaps.length; i++) {
			BitmapBank.bitmaps[i] = null;
			BitmapBank.frameData[i] = null;
		}

		imageBank.loadAll();

		// After loading, only the first six tileCache entries are cleared, along with all of
		// tileFrameData.
		for (i = 0; i < 6; i++) {
			BitmapBank.tileCache[i] = null;
		}
		for (i = 0; i < BitmapBank.tileFrameData.length; i++) {
			BitmapBank.tileFrameData[i] = null;
		}
		BitmapBank.paletteTable = null;
		// Each palette row scales a 0 to 255 value by 11%, 59% and 30% with integer division; for
		// 200 the rows give 22, 118 and 60, which add back to 200, while 10 gives 1, 5 and 3 and
		// loses one to rounding.
		BitmapBank.paletteTable = new int[3][256];
		for (i = 0; i < 256; i++) {
			BitmapBank.paletteTable[0][i] = i * 11 / 100;
			BitmapBank.paletteTable[1][i] = i * 59 / 100;
			BitmapBank.paletteTable[2][i] = i * 30 / 100;
		}
		try {
			// Requests a collection after the cache references were dropped and pauses 50 ms; an
			// interrupted sleep is ignored.
			System.gc();
			Thread.sleep(50l);
		} catch (Exception e) {

		}

		// Started with a 30 ms interval and then handed to DialogueLine as its timer.
		frameClock.start();
		frameClock.setInterval(30L);

		// DialogueLine reads its collaborators from static fields shared by every instance; they
		// are set here before dialogueBox.loadMessage is called below.
		DialogueLine.canvas = graphics;
		DialogueLine.bitmaps = imageBank;
		DialogueLine.clock = frameClock;
		DialogueLine.keys = buttonLayer;
		dialogueBox.clear();

		ScriptDecoder.actionData = null;
		// actionData is static, so every ScriptDecoder shares the contents loaded from "/act.bin"
		// through the store.
		ScriptDecoder.actionData = buttonLayer.loadResource("/act.bin");

		// Load miscellaneous configuration.
		configLoader.loadMiscData(buttonLayer);

		// Initialize the animation effect system.
		Animator.display = graphics;
		Animator.effects = imageBank;
		animator.type = 11;

		animator.type = 10;

		// Allocate sprite slots.
		for (i = 0; i < 8; i++) {
			// drawFigure returns on a null state, so a slot left unallocated would simply not be
			// drawn; actorSprites and actorSecondSprites have 8 slots, the other arrays 10.
			this.actorSprites[i] = new ScriptState();
			this.actorSecondSprites[i] = new ScriptState();
		}

		for (i = 0; i < 10; i++) {
			this.leftMelds[i] = new ScriptState();
			this.discards[i] = new ScriptState();

			this.handSlotsA[i] = new ScriptState();
			this.discardPile[i] = new ScriptState();

			this.bottomMelds[i] = new ScriptState();
			this.buttons[i] = new ScriptState();

			this.bullets[i] = new ScriptState();
			this.dropSprites[i] = new ScriptState();

			this.topMelds[i] = new ScriptState();
			this.enemies[i] = new ScriptState();

		}
		// Load label strings.
		actLabel = dialogueBox.loadMessage(4);
		assetName = dialogueBox.loadMessage(23);

		needsInitialization = !ByteReader.openRecord("SMJ4_Online_State");
		ByteReader.readRecord(buffer, buffer.length);
		// 預設儲存
		if (needsInitialization) {
			this.onlineState[0] = 0;
		}

		// onlineState[0] ends up holding the first byte read for the "SMJ4_Online_State" record.
		this.onlineState[0] = buffer[0];

		nextState = 0;

		// The Handler's banner and interstitial messages go through this ad manager.
		adController = ShangHaiMJ4.instance.adManager;
		infoView = new TextView(MahjongGameView.appContext);
		// infoView is created with text size 24 and stays invisible until something shows it.
		infoView.setTextColor(-7829249);
		infoView.setTextSize(24.0f);

		infoView.setVisibility(View.INVISIBLE);

		paint = new Paint();
		paint.setTextSize(14.0f);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/**
	 * Mirrors the load in initResources: the sound flag goes to byte 0 as 1 or 0, volumeSetting to
	 * byte 2, byte 1 is written back as read, and the whole array is written in one call.
	 */
	private void saveSettings() {
		ByteReader.openRecord("cfg");
		if (soundEnabled) {
			this.cfgRecord[0] = 1;
		} else {
			this.cfgRecord[0] = 0;
		}
		this.cfgRecord[2] = this.volumeSetting;

		ByteReader.writeBytes(this.cfgRecord, this.cfgRecord.length);
	}

	/**
	 * Draws one ScriptState at x, y shifted by its drawOffsetX and drawOffsetY; a null state draws
	 * nothing. A bitmapId above 1000 marks an effect whose id is bitmapId-1000, so 1005 draws
	 * effect 5: index 0 uses drawTileEffect and a positive index uses drawTintedEffect. Smaller
	 * ids draw as bitmaps chosen by the flag bits.
	 */
	static void drawFigure(ScriptState state, int x, int y, int index) {
		if (state == null)
			return;

		int offsetX = 0;
		int offsetY = 0;
		int offsetZ = 0;

		if (index > 0) {
			offsetX = offsetTable[index - 1][0];
			offsetY = offsetTable[index - 1][1];
			offsetZ = offsetTable[index - 1][2];
		}

		if (state.bitmapId > 1000) {
			if (index > 0) {
				// The effect globals are zeroed just before the tinted draw so values left by an
				// earlier call are not used.
				BitmapBank.effectMode = 0;
				BitmapBank.effectStep = 0;
				BitmapBank.effectPhase = 0;
				imageBank.drawTintedEffect(state.bitmapId - 1000, state.frameNumber,
						x + state.drawOffsetX, y + state.drawOffsetY,
						state.channel, 1, 0);
			} else {
				imageBank.drawTileEffect(
						state.bitmapId - 1000,
						state.frameNumber,
						x + state.drawOffsetX, y + state.drawOffsetY,
						state.channel);
			}

		} else {
			// Bit 8 is tested before bit 2, so a state with both set takes the layered draw with
			// sourceX and sourceY and returns.
			if ((state.flags & 8) != 0) {

				imageBank.drawLayeredBitmap(
						state.bitmapId,
						state.sourceX,
						state.sourceY,
						state.frameWidth,
						state.frameHeight,
						x + state.drawOffsetX, y + state.drawOffsetY, 0,
						state.channel);
				return;
			}
			// With bit 2 clear a plain bitmap is drawn at frameNumber, frameWidth and frameHeight; with it
			// set the layered draw gets 0 and frameNumber*frameHeight instead, so frameNumber 3 and
			// frameHeight 2 pass 6.
			if ((2 & state.flags) == 0) {
				Bitmap2 bitmap = imageBank.getBitmap(state.bitmapId, state.channel);
				BitmapBank.renderer.drawAt(
						bitmap,
						state.frameNumber,
						state.frameWidth,
						state.frameHeight,
						x + state.drawOffsetX,
						y + state.drawOffsetY);
			} else {
				imageBank.drawLayeredBitmap(
						state.bitmapId,
						0,
						state.frameNumber *
						state.frameHeight,
						state.frameWidth,
						state.frameHeight,
						x + state.drawOffsetX, y + state.drawOffsetY, 0,
						state.channel);
			}
		}
	}

	/**
	 * True on the frame button 12 is tapped: the answer comes from hasKeyState(12, 2), not from any
	 * record or field of this class.
	 */
	static boolean isButton12Pressed() {
		return buttonLayer.hasKeyState(12, 2);
	}


	/*
	 * Holds the state of the game screen and draws it each frame using shared static helpers: an image
	 * bank, a canvas renderer, a sound player and a button layer. drawMapScreen chooses what to show from
	 * mapStep. It always draws the cell board, shows the counters through stage 76, then adds one
	 * dialog, a four-row list or the four-button menu, and at stage 50 moves a tile toward its target
	 * in fixed-point steps. Each setup*Layout method resets the button layer's codes and gives it new
	 * touch rectangles through graphics.setTouchRects, so one must run whenever the on-screen buttons
	 * change. setMode switches the run mode, starting or stopping sound.
	 */


	/**
	 * scratch buffer for the digits of a number, lowest digit first
	 */
	static int[] digitBuf = new int[10];

	boolean ready = false;
	

	int[][][] discardTiles;





	


	
	


	
	ScriptState[] channels;

	
	
	int stageListRow;

	int[] mapMarkerX = new int[1];

	int[] mapMarkerY = new int[1];
	
	void drawMapScreen() {
		// Background goes first so every later image is drawn over it.
		Bitmap2 picture = imageBank.getImage(132);

		graphics.drawFull(picture, 0, 0);
		picture = imageBank.getImage(189);

		// Inclusive bound, so mapNodeX, mapNodeY and starOrder need at least lastShownNode + 1 entries.
		for (int k = 0; k <= lastShownNode; ++k) {

			graphics.drawFull(picture, mapNodeX[k], mapNodeY[k]);
			imageBank.draw(22, starOrder[k], mapNodeX[k] - 15, mapNodeY[k] - 40, 0);
		}

		// Marks the current cell only between stages 20 and 42, 10 pixels above it.
		if (mapStep >= 20 && mapStep <= 42) {
			picture = imageBank.getImage(19);
			graphics.drawRaw(picture, 0, 0, 24, 24, mapNodeX[mapFromNode], mapNodeY[mapFromNode] - 10);
		}

		if (mapStep <= 76) {
			imageBank.draw(23, 6, 20, 480, 0);
			imageBank.draw(23, 7, 180, 480, 0);
			drawNumber(40, 460, playerStats.continuesLeft, 1);
			drawClock(218, 460, playerStats.totalSeconds);
		}

		final int[] menuIcons = new int[] { 6, 7, 8, 11 };
		// Stage 28, like every stage up to 20, falls through to the else branch that draws the
		// four-button menu.
		if (mapStep > 20 && mapStep != 28) {
			if (mapStep == 22) {
				drawPanel(28, 50, 10, 40, 6, 8);

				picture = imageBank.getImage(97);
				graphics.drawFull(picture, 62, 70);
				picture = imageBank.getImage(26);
				graphics.drawFull(picture, 90, 70);

				for (int i = 0; i < recordIconCount; ++i) {
					imageBank.draw(23, i, 55 + i * 70, 200, 0);
				}

				picture = imageBank.getImage(97);
				graphics.drawFull(picture, 62, 240);
				picture = imageBank.getImage(27);
				graphics.drawFull(picture, 83, 240);
				
				final String text = message;
				CanvasRenderer.outlineStyle = 6;
				CanvasRenderer.outlineColor = graphics.argbColor(0, 11, 122);
				// Centres the text on a 320-pixel width; a 200-pixel message gives (320 - 200) >>
				// 1 = 60.
				int textLeft = (320 - graphics.measureTextWidth(text)) >> 1;
				graphics.drawWrappedText(text, graphics.textHeight, 0, 160, 0, 20, 480, textLeft, 330, graphics.argbColor(255, 255, 255), 1);
				picture = imageBank.getImage(169);
				DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, picture, 94, 370);
			} else if (mapStep == 24) {
				drawPanel(28, 50, 35, 190, 5, 2);
				// Fixed message for stage 24, centred the same way as the stage 22 text.
				String text = "Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!";
				int textLeft =(320 - graphics.measureTextWidth(text)) >> 1;
				// Minus binds before the shift, so this is (480 - textHeight) / 2 + 17; a height
				// of 20 gives 247.
				graphics.drawOutlinedString(text, textLeft, (480-graphics.textHeight>>1)+17,
						graphics.argbColor(255, 255, 255),
						graphics.argbColor(0, 0, 255));
			} else if (mapStep == 26) {
				drawPanel(28, 50, 10, 40, 6, 8);

				picture = imageBank.getImage(186);
				graphics.drawFull(picture, 90, 40);
				drawCountBox(135, 110, savedValues[0] - 1);

				picture = imageBank.getImage(201);
				graphics.drawFull(picture, 62, 170);
				imageBank.draw(23, 6, 62, 200, 0);
				drawNumber(102, 182, savedValues[3], 1);

				picture = imageBank.getImage(201);
				graphics.drawFull(picture, 62, 240);
				imageBank.draw(23, 7, 62, 275, 0);
				drawClock(142, 255, savedValues[4]);

				if (saveChoice==0) {
					final Bitmap2 res = imageBank.getImage(170);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, res, 27, 330);
					picture = imageBank.getImage(171);
					graphics.drawFull(picture, 167, 330);
				} else {
					final Bitmap2 res = imageBank.getImage(170);
					graphics.drawFull(res, 27, 330);
					picture = imageBank.getImage(171);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, picture, 167, 330);
				}
			} else if (mapStep >= 30) {
				picture = imageBank.getImage(8);
				int cnt = unlockedCount;
				
				// At most four row boxes are drawn even when the list is longer.
				if (cnt > 4) {
					cnt = 4;
				}

				for (int k = cnt - 1; k >= 0; --k) {
					drawPanel(191, 14, 180, subMenuItemY[k], 10, 3);
				}

				for (int j = 0; j < 4; ++j) {
					// Labels are drawn only for rows whose y equals subMenuItemY[0] + 60 * j, so rows
					// off that spacing show a box without a label.
					if (subMenuItemY[j] == subMenuItemY[0] + j * 60) {
						int y = subMenuItemY[j] + 8;
						int k = stageListTop + j;
						Bitmap2 res;
						Bitmap2 icon;
						// stageCleared is indexed one past the label, so it needs at least stageListTop +
						// 5 entries.
						if (stageCleared[k + 1] == 1) {
							res = imageBank.getImage(163);
							icon = imageBank.getImage(164);
						} else {
							res = imageBank.getImage(143);
							icon = imageBank.getImage(144);
						}

						// Splits the label into digits, lowest first; 37 gives digitBuf {7, 3} and
						// a count of 2, and 0 still gives one digit because the loop stores before
						// testing.
						int t = k;
						int digitCount = 0;
						for (int index = 0; index < 10; ++index) {
							digitBuf[index] = t % 10;
							t /= 10;
							++digitCount;
							if (t == 0) break;
						}

						// Walks the digits in reverse so the highest is drawn first, each 26
						// pixels wide from x 235.
						for (int index = digitCount - 1, digPos = 0; index >= 0; --index, ++digPos) {
							graphics.drawAt(res, digitBuf[index], 26, 26, 225 + digPos * 26 + 10, y - 2);
						}

						// Places the two halves of the icon around the digits; two digits give
						// 277, so the left half lands at 223 and the right at 301.
						int digPos= 225 + digitCount * 26;
						graphics.drawRaw(icon, 0, 0, 26, 26, digPos - 54, y);
						graphics.drawRaw(icon, 26, 0, 26, 26, digPos + 24, y);
					}
				}
				
				picture = imageBank.getImage(136);

				// Arrows appear only when rows are hidden: only the lower one at the top
				// (stageListTop <= 0), only the upper one at the bottom (stageListTop >= unlockedCount -
				// 4), both in between.
				if (unlockedCount > 4) {
					int i = unlockedCount - 4;
					if (stageListTop <= 0) {
						// (Clock.frameCount & 3) >> 1 runs 0, 0, 1, 1, moving the image down one pixel
						// every two frames.
						graphics.drawScaledAt(picture, 0, 20, 26, 20, 235,
								430 + ((Clock.frameCount & 3) >> 1), 1.3f + animScales[9] * 0.2f, 1.3f + animScales[9] * 0.2f);
					} else if (stageListTop >= i) {
						graphics
								.drawScaledAt(picture, 0, 0, 26, 20, 235, 150 + ((Clock.frameCount & 3) >> 1), 1.3f + animScales[8]
										* 0.2f, 1.3f + animScales[8] * 0.2f);
					} else {

						graphics
								.drawScaledAt(picture, 0, 0, 26, 20, 235, 150 + ((Clock.frameCount & 3) >> 1), 1.3f + animScales[8]
										* 0.2f, 1.3f + animScales[8] * 0.2f);
						graphics.drawScaledAt(picture, 0, 20, 26, 20, 235, 430 + ((Clock.frameCount & 3) >> 1), 1.3f
								+ animScales[9] * 0.2f, 1.3f + animScales[9] * 0.2f);
					}
				}

				// Pointer sits beside the chosen row, 60 pixels per row below y 199.
				drawRowPointer(155, 199 + stageListRow * 60);
				if (mapStep == 30 || mapStep == 40) {

					picture = imageBank.getImage(194);
					// Bobbing marker above the current player's cell, shown at stages 30 and 40.
					int y = mapNodeY[mapToNode] - 15;
					graphics.drawFull(picture, mapNodeX[mapToNode] + 1, y + ((Clock.frameCount & 3) >> 1));
				}

				if (mapStep == 40) {
					drawChoice(goBackChoice);
				}

				if (mapStep == 50) {

					movePosX[0] += moveStepX[0] * 2;
					movePosY[0] += moveStepY[0] * 2;

					// Clamps each axis at its target so the double step cannot overshoot; an axis
					// with zero step is not clamped.
					if (moveStepX[0] > 0) {
						if (movePosX[0] >= moveEndX[0]) {
							movePosX[0] = moveEndX[0];
						}
					} else if (moveStepX[0] < 0) {
						if (movePosX[0] <= moveEndX[0]) {
							movePosX[0] = moveEndX[0];
						}
					}

					// 如果方向為dw
					if (moveStepY[0] > 0) {
						if (movePosY[0] >= moveEndY[0]) {
							movePosY[0] = moveEndY[0];
						}
					} else if (moveStepY[0] < 0) {
						if (movePosY[0] <= moveEndY[0]) {
							movePosY[0] = moveEndY[0];
						}
					}

					// Shifting out the 8 fractional bits gives pixels; 6656 becomes 26.
					mapMarkerX[0] = movePosX[0] >> 8;
					mapMarkerY[0] = movePosY[0] >> 8;

					mapMarker.pos = 1;

					// The bank follows only the horizontal direction from start to end, 15
					// rightward and 14 leftward; if start and end share an x or a y, no test
					// matches and the bank stays as it was.
					if (moveStartX[0] < moveEndX[0] && moveStartY[0] > moveEndY[0]) {
						mapMarker.bank = 15;
					}
					if (moveStartX[0] > moveEndX[0] && moveStartY[0] < moveEndY[0]) {
						mapMarker.bank = 14;
					}
					if (moveStartX[0] < moveEndX[0] && moveStartY[0] < moveEndY[0]) {
						mapMarker.bank = 15;
					}

					if (moveStartX[0] > moveEndX[0] && moveStartY[0] > moveEndY[0]) {
						mapMarker.bank = 14;
					}

					// Advances the tile's animation before drawing it, so each frame shows the
					// next step.
					scriptDecoder.step(mapMarker);
					drawFigure(mapMarker, mapMarkerX[0], mapMarkerY[0] - 5, 0);
				}

			}
		} else {
			// Drawn bottom row first, each box carrying its button icon from the buttons array.
			for (int k = 3; k >= 0; --k) {
				drawPanel(191, 14, 180, menuItemY[k], 10, 3);
				imageBank.draw(22, menuIcons[k], 196, menuItemY[k] + 8, 0);
			}
			drawRowPointer(155, 199 + pickedSlot * 60);
		}

	}
	
	/*
	 * Switches the run mode: entering mode 2 resumes input (and sound when coming from mode 0),
	 * entering mode 0 stops the sound.
	 */
	public void setMode(int mode)
	{
		int oldMode = this.runMode;

		this.runMode = mode;
		// Mode 3 only records the value and returns, leaving sound and input as they were.
		if (mode == 3)
		{
			System.out.println("stop");
			return;
		}
		// Acts only on a change into mode 2, so calling setMode(2) again does nothing.
		if (oldMode != 2 && mode == 2) {
			System.out.println("running all");
			
			// Sound resumes only when leaving mode 0, the one mode that stopped it.
			if (oldMode == 0) {
				soundPlayer.resume();
			}
			
			this.infoView.setVisibility(INVISIBLE);
			
			buttonLayer.clear();
		} else if (mode == 0) {
			soundPlayer.pauseMusic();
		}
	}
	
	void setupHelpLayout() {
		// Rectangles go in slots 1 and 2; slot 0 and the rest stay zero.
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 25;
		posY[1] = 370;
		height[1] = 70;
		width[1] = 70;

		posX[2] = 275;
		posY[2] = 370;
		height[2] = 70;
		width[2] = 70;

		// Fresh arrays each call, so the new rectangles replace every earlier one.
		graphics.setTouchRects(posX, posY, width, height, false);
		// Hands over graphics's tables only after setTouchRects has run on them.
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);

	}

	/**
	 * Clear the layout
	 */
	void clearLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Slots 0 to 4 get -1 while slots 5 to 9 stay zero.
		for (int i = 0; i < 5; ++i) {

			{
				posX[i] = -1;
				posY[i] = -1;
				width[i] = -1;
				height[i] = -1;
			}
		}

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);

	}

	void setupChoiceLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 85;
		posY[1] = 240;
		height[1] = 80;
		width[1] = 60;

		posX[2] = 216;
		posY[2] = 240;
		height[2] = 80;
		width[2] = 60;

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);

	}

	void setupListLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Four 100 by 30 rows 60 pixels apart, matching the list rows' spacing.
		posX[1] = 230;
		posY[1] = 210;
		height[1] = 30;
		width[1] = 100;

		posX[2] = 230;
		posY[2] = 270;
		height[2] = 30;
		width[2] = 100;

		posX[3] = 230;
		posY[3] = 330;
		height[3] = 30;
		width[3] = 100;

		posX[4] = 230;
		posY[4] = 390;
		height[4] = 30;
		width[4] = 100;

		// Slots 5 and 6 sit above and below the rows, near the list arrows.
		posX[5] = 245;
		posY[5] = 150;
		height[5] = 20;
		width[5] = 100;

		posX[6] = 245;
		posY[6] = 450;
		height[6] = 20;
		width[6] = 100;

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);
	}

	/**
	 * Fills only the caller's arrays and never calls setTouchRects, so the caller must pass arrays
	 * of at least seven entries and apply them itself; its code list also differs.
	 */
	void setupMixedLayout(int[] px, int[] py, int[] wd, int[] ht) {
		buttonLayer.setCodes(new int[] { 12, 14, 7, 17, 10, 8, 16, 10 });

		px[0] = 90;
		py[0] = 410;
		wd[0] = 80;
		ht[0] = 80;

		px[1] = 245;
		py[1] = 415;
		wd[1] = 50;
		ht[1] = 50;

		px[4] = 300;
		py[4] = 10;
		wd[4] = 50;
		ht[4] = 50;

		px[6] = 230;
		py[6] = 290;
		wd[6] = 100;
		ht[6] = 30;

	}

	void setupResultLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 90;
		posY[1] = 350;
		width[1] = 70;
		height[1] = 80;

		posX[2] = 235;
		posY[2] = 350;
		width[2] = 70;
		height[2] = 80;

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);

	}

	void setupRightLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Only slots 4 and 6 get rectangles.
		posX[4] = 300;
		posY[4] = 10;
		width[4] = 50;
		height[4] = 50;

		posX[6] = 260;
		posY[6] = 480;
		width[6] = 90;
		height[6] = 30;

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);

	}

	void setupSingleLayout(int x, int y, int wide, int tall) {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Only slot 1 is set, to the caller's rectangle.
		posX[1] = x;
		posY[1] = y;
		width[1] = wide;
		height[1] = tall;

		graphics.setTouchRects(posX, posY, width, height, false);
		buttonLayer.setTouchRects(graphics.xPositions, graphics.yPositions, graphics.touchWidths,
				graphics.touchHeights);
	}

	/**
	 * The two-button prompt at setupChoiceLayout's rectangles (go / back on the map, continue /
	 * give up after a failed stage): choice 0 makes the left button pulse, any other the right.
	 */
	void drawChoice(int choice) {
		Bitmap2 picture;
		drawPanel(195, 36, 16, 186, 8, 3);

		if (choice == 0) {
			picture = imageBank.getImage(169);
			DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, picture, 26, 216);
			picture = imageBank.getImage(168);
			graphics.drawFull(picture, 163, 216);
		} else {
			picture = imageBank.getImage(169);
			graphics.drawFull(picture, 26, 216);
			picture = imageBank.getImage(168);
			DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, picture, 163, 216);
		}
	}

	void drawRowPointer(int x, int y) {
		Bitmap2 icon = imageBank.getImage(135);
		// Bobs right one pixel every two frames, like the arrows.
		graphics.drawFull(icon, x + ((Clock.frameCount & 3) >> 1), y);
	}

	/**
	 * Draws a count of seconds as hh:mm:ss.
	 */
	void drawClock(int x, int y, int value) {
		// 3725 seconds splits into hour 1, minute 2 and second 5; hours wrap at 60.
		int t = value;

		int second = t % 60;
		t /= 60;
		int minute = t % 60;
		t /= 60;
		int hour = t % 60;
		drawNumber(x, y, hour, 2);
		Bitmap2 img = imageBank.getImage(199);
		// Separators sit 14 and 56 pixels right of x, with minutes at 42 and seconds at 84.
		graphics.drawFull(img, x + 2 + 12, y);
		drawNumber(x + 2 + 12 + 28, y, minute, 2);
		graphics.drawFull(img, x + 2 + 12 + 28 + 14, y);
		drawNumber(x + 2 + 12 + 28 + 14 + 28, y, second, 2);
	}


	/*
	 * Runs the game as a frame-by-frame state machine on a SurfaceView, with updateGame() advancing one
	 * step per call. Each call moves through the title screen, the stage map menu and save prompt,
	 * board setup and tile drop-in, play monitoring, automatic pair removal, time-up, stage clear,
	 * failure, continue and retry menus, and the ending. The top-level state is held in nextState.
	 * Each screen keeps its own step counter (titleStep, mapStep, saveStep, boardStep, clearStep and
	 * others), and the code that enters a screen sets that counter, often to 0 for the full sequence
	 * or 80 to jump near the end. Static helpers for sound, input, rendering and animation are shared
	 * by every instance, while board and menu data live in instance fields that persist between
	 * frames.
	 */

    int counter = 0;
    int menuConfirm = 0;
    /**
     * Indexed like boardTiles.
     */
    int[][][] tileStates;
    int matchCount;
    int comboTimer;
    int musicTrack;
    int tickDelay;
    int credits;
    int titleStep;
    int titleScrollY;
    int titleImageIndex;
    int titleNextImage;
    int mapAnimTimer;
    int pressedItem;
    int boardStep;
    int droppedTiles;
    int resultTimer;
    int timeUpStep;
    int timeUpTicks;
    int failStep;
    int failTicks;
    int saveStep;
    int restartFlag;
    int shakeTimer;
    int hintTimer;
    int effectStep;
    int autoMatchStep;
    int matchFirst;
    int matchSecond;

    /**
     * Advances the game by one frame. It first steps the ad phase, then stops if gameHeld or
     * paused, then runs the handler for nextState. Each handler changes nextState only when its
     * own step sequence reports done, so one state may take many frames.
     */
    public void updateGame() {
        switch (exitPhase) {
            // Phase sequence: show the interstitial this frame, then reset the mode and notify the
            // handler on the next frame.
            case 10: {
                adController.showInterstitial();
                exitPhase = 20;
                break;
            }
            case 20: {
                setMode(0);
                messageHandler.sendEmptyMessage(1);
                exitPhase = 0;
                break;
            }
        }
        // These checks come after the phase switch, so the ad and mode sequence finishes even
        // while the main machine is held.
        if (gameHeld) {
            return;
        }
        if (paused) {
            return;
        }
        switch (nextState) {
            case 0: {
                // Copies the first five label names and their x and y positions from MiscTables
                // into the static tables.
                for (int i = 0; i < 5; ++i) {
                    labels[i] = MiscTables.ORDINAL_NAMES[i];
                    chartScores[i] = MiscTables.defaultChartScores[i];
                    labelY[i] = MiscTables.values3[i];
                }
                loadChartData();
                nextState = 5;
                break;
            }
            case 5: {
                // Waits until resourcesReady is set, then restarts the session through enterState and
                // goes to the title setup in state 10.
                if (resourcesReady) {
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 10: {
                // Clamps a negative credit count to 0.
                if (credits <= 0) {
                    credits = 0;
                }
                recordIconCount = 0;
                lastShownNode = 0;
                recordMessageId = 0;
                // Clears all 11 stage-cleared flags; stageNumber, which is 1-based, indexes this
                // array directly.
                for (int i = 0; i < 11; ++i) {
                    stageCleared[i] = 0;
                }
                mapFromNode = 0;
                mapToNode = 1;
                mapPosition = 0;
                // When currentStage equals level, the title setup, sound and music are skipped,
                // and the title starts at step 80, which only waits for the animator to finish.
                if (currentStage == level) {
                    titleStep = 80;
                } else {
                    playEffect(1);
                    setupSingleLayout(235, 435, 80, 80);
                    soundPlayer.playMusic(0, true, false);
                    titleStep = 0;
                }
                nextState = 11;
                break;
            }
            case 11: {
                // title screen
                boolean titleDone = false;
                switch (titleStep) {
                    case 0: {
                        titleNextImage = 1;
                        buttonHover = 0;
                        blinkCounter = 0;
                        titleScrollY = 160;
                        dialogueBox.setOffset(0, 0);
                        // The text row sits two text heights below y 240.
                        int textY = CanvasRenderer.textHeight * 2 + 240;
                        dialogueBox.setup(1, 25, textY, 25, textY, 0, 240, 288, 0L, 24, 0);
                        titleStep = 20;
                        break;
                    }
                    case 20: {
                        // The title image scrolls up 30 px per frame. From 160 it reaches -80
                        // after 8 frames, and after each wrap it restarts at 400, reaching -80
                        // again after 16 frames. The index is set to -1 after reaching 6, so the
                        // next increment gives 0, while titleNextImage is computed before that
                        // wrap.
                        if ((titleScrollY -= 30) <= -80) {
                            ++titleImageIndex;
                            titleNextImage = titleImageIndex + 1;
                            if (titleImageIndex >= 6) {
                                titleImageIndex = -1;
                            }
                            titleScrollY = 400;
                        }
                        if (buttonLayer.hasKeyState(12, 2)) {
                            soundPlayer.play(22);
                            buttonHover = 1;
                        }
                        // Short-circuit evaluation means blinkCounter only counts while
                        // buttonHover is set. Once it passes 3, the title starts transition kind 6
                        // and moves to step 80 to wait for it.
                        if (buttonHover > 0 && ++blinkCounter > 3) {
                            buttonHover = 0;
                            blinkCounter = 0;
                            animator.setKind(6);
                            titleStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        // animator.update() returns true once the current transition ends; the
                        // title then sets its type to 11 and clears dialogueBox before finishing.
                        if (animator.update()) {
                            animator.type = 11;
                            dialogueBox.clear();
                            titleStep = 100;
                        }
                        break;
                    }
                    case 100: {
                        titleDone = true;
                        break;
                    }
                }
                // Ending the title starts talk 10, and state 12 waits for updateTalk() to report
                // it done.
                if (titleDone) {
                    startTalk(10);
                    nextState = 12;
                }
                break;
            }
            case 12: {
                if (updateTalk()) {
                    // Puts the map marker back at node 0, heading for node 1, before the map menu
                    // opens.
                    mapFromNode = 0;
                    mapToNode = 1;
                    mapPosition = 0;
                    enterStageMap(currentStage);
                    nextState = 14;
                }
                break;
            }
            case 14: {
                // stage map and its menu
                boolean mapDone = false;
                // Map screen step machine. It starts at 0 on entry and returns to 0 when a stage
                // has loaded (step 100) or when the player restarts (item 3).
                switch (mapStep) {
                    case 0: {
                        stageListTop = 0;
                        pickedSlot = 0;
                        pressedItem = 0;
                        targetStage = 0;
                        stageListRow = 0;
                        mapFromNode = mapPosition;
                        menuConfirm = 0;
                        blinkCounter = 0;
                        setupListLayout();
                        // All four menu items start stacked at y 190; step 20 then fans them out.
                        for (int i = 0; i < 4; ++i) {
                            menuItemY[i] = 190;
                        }
                        mapStep = 10;
                        break;
                    }
                    case 10: {
                        animator.setKind(7);
                        mapStep = 12;
                        break;
                    }
                    case 12: {
                        if (animator.update()) {
                            mapStep = 20;
                        }
                        break;
                    }
                    case 14: {
                        setupListLayout();
                        for (int i = 0; i < 4; ++i) {
                            menuItemY[i] = 190;
                        }
                        mapStep = 20;
                        break;
                    }
                    case 20: {
                        // Items 1 to 3 slide down 20 px per frame until item i sits i*60 below
                        // item 0. Item 1 reaches 250 after 3 frames, and item 3 reaches 370 after
                        // 9 frames.
                        for (int i = 1; i < 4; ++i) {
                            menuItemY[i] += 20;
                            if (menuItemY[i] >= menuItemY[0] + i * 60) {
                                menuItemY[i] = menuItemY[0] + i * 60;
                            }
                        }
                        // Input is accepted only once item 3 has fully fanned out.
                        if (menuItemY[3] == menuItemY[0] + 180) {
                            for (int i = 0; i < 4; ++i) {
                                // A press on an item that is not selected only selects it, with
                                // sound 20. A press on the selected item confirms it with sound
                                // 21. The loop continues past a press, so if several items
                                // register in one frame, the last one sets pressedItem.
                                if (!buttonLayer.hasKeyState(menuSlotCodes[i], 2)) continue;
                                pressedItem = i;
                                if (pickedSlot == i) {
                                    soundPlayer.play(21);
                                    menuConfirm = 1;
                                    clearLayout();
                                    continue;
                                }
                                soundPlayer.play(20);
                                pickedSlot = pressedItem;
                            }
                        }
                        if (menuConfirm > 0 && ++blinkCounter > 3) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            // Confirmed actions: item 0 collapses the menu and opens the stage
                            // list, item 1 shows the record message, item 2 opens the save prompt,
                            // and item 3 restarts the session at state 10.
                            switch (pressedItem) {
                                case 0: {
                                    setupListLayout();
                                    mapStep = 28;
                                    break;
                                }
                                case 1: {
                                    message = dialogueBox.loadMessage(recordMessageId);
                                    menuConfirm = 0;
                                    blinkCounter = 0;
                                    setupSingleLayout(160, 390, 100, 100);
                                    mapStep = 22;
                                    break;
                                }
                                case 2: {
                                    // When currentStage equals level, the save prompt starts at
                                    // step 80 with the current saveChoice; otherwise it lays out
                                    // the prompt and defaults the choice to saving.
                                    if (currentStage == level) {
                                        saveStep = 80;
                                    } else {
                                        setupResultLayout();
                                        saveChoice = 0;
                                        saveStep = 0;
                                    }
                                    mapStep = 26;
                                    break;
                                }
                                case 3: {
                                    restartFlag = 0;
                                    enterState(currentStage, true);
                                    mapStep = 0;
                                    nextState = 10;
                                    break;
                                }
                            }
                        }
                        // Runs every frame of step 20, so the stage list is always restacked at y
                        // 190 with its cursor at 0 when step 28 opens it.
                        for (int i = 0; i < 5; ++i) {
                            subMenuItemY[i] = 190;
                        }
                        stageListRow = 0;
                        break;
                    }
                    case 22: {
                        // The record message stays up until button 12 is pressed, then the menu is
                        // rebuilt and input returns to step 20.
                        if (buttonLayer.isPressed(12)) {
                            soundPlayer.play(22);
                            menuConfirm = 1;
                        }
                        if (menuConfirm > 0 && ++blinkCounter > 3) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            setupListLayout();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 24: {
                        // Returns to the menu while frameClock has not started.
                        if (!frameClock.isStarted()) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            setupListLayout();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 26: {
                        // save prompt
                        boolean saveDone = false;
                        // Save prompt steps: 0 resets the blink state, 20 waits for a choice, and
                        // 100 performs the choice; both paths pass through step 80.
                        switch (saveStep) {
                            case 0: {
                                menuConfirm = 0;
                                blinkCounter = 0;
                                saveStep = 20;
                                break;
                            }
                            case 20: {
                                // Button 12 chooses to save (choice 0) and button 10 chooses to
                                // skip (choice 1). Button 10 is checked second, so it wins if both
                                // register in the same frame.
                                if (buttonLayer.isPressed(12)) {
                                    soundPlayer.play(22);
                                    saveChoice = 0;
                                    menuConfirm = 1;
                                }
                                if (buttonLayer.isPressed(10)) {
                                    soundPlayer.play(22);
                                    saveChoice = 1;
                                    menuConfirm = 1;
                                }
                                if (menuConfirm > 0 && ++blinkCounter > 3) {
                                    menuConfirm = 0;
                                    blinkCounter = 0;
                                    // Saving goes through steps 30, 80 and 100; skipping jumps to
                                    // 80, then 100, where nothing is written because saveChoice is
                                    // 1.
                                    saveStep = saveChoice == 0 ? 30 : 80;
                                }
                                break;
                            }
                            case 30: {
                                saveStep = 80;
                                break;
                            }
                            case 80: {
                                saveStep = 100;
                                break;
                            }
                            case 100: {
                                // Copies the session values and the clear history into the static
                                // save tables before they are serialized.
                                if (saveChoice == 0) {
                                    savedValues[0] = stageNumber;
                                    savedValues[1] = recordIconCount;
                                    savedValues[2] = recordMessageId;
                                    savedValues[3] = playerStats.continuesLeft;
                                    savedValues[4] = playerStats.totalSeconds;
                                    savedValues[5] = lastShownNode;
                                    savedValues[6] = unlockedCount;
                                    savedValues[7] = mapPosition;
                                    for (int i = 0; i < 11; ++i) {
                                        savedHistory[i] = stageCleared[i];
                                    }
                                    // Any exception while opening or writing is caught and
                                    // ignored, and the menu still returns to step 20. hasSaveData
                                    // is set right after open returns, before any bytes are
                                    // written.
                                    try {
                                        saveBuffer = new byte[256];
                                        ByteReader.openRecord("save_52");
                                        hasSaveData = true;
                                        // Byte 0 holds a fixed marker. Each int then takes 4 bytes
                                        // from offset 1, so with 8 point entries and 11 history
                                        // entries, offset ends at 1 + 19*4 = 77.
                                        saveBuffer[0] = 95;
                                        int offset = 1;
                                        for (int i = 0; i < savedValues.length; ++i) {
                                            ByteReader.writeInt(savedValues[i], saveBuffer, offset);
                                            offset += 4;
                                        }
                                        for (int i = 0; i < savedHistory.length; ++i) {
                                            ByteReader.writeInt(savedHistory[i], saveBuffer, offset);
                                            offset += 4;
                                        }
                                        // The buffer is handed to writeBytes together with the
                                        // filled length, and only when that length is below the
                                        // 256-byte capacity.
                                        if (offset < saveBuffer.length) {
                                            ByteReader.writeBytes(saveBuffer, offset);
                                        }
                                        saveBuffer = null;
                                    } catch (Exception ignored) {}
                                }
                                saveDone = true;
                                break;
                            }
                        }
                        if (saveDone) {
                            setupListLayout();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 28: {
                        // Collapses items 1 to 3 back onto item 0 at 20 px per frame. Once item 3
                        // is back, it clears the list cursor and takes the first stage's map node
                        // from config column 11.
                        for (int i = 1; i < 4; ++i) {
                            menuItemY[i] -= 20;
                            if (menuItemY[i] <= menuItemY[0]) {
                                menuItemY[i] = menuItemY[0];
                            }
                        }
                        if (menuItemY[3] <= menuItemY[0]) {
                            stageListTop = 0;
                            targetStage = 0;
                            stageListRow = 0;
                            mapToNode = MiscTables.stageConfig[0][11];
                            mapStep = 30;
                        }
                        break;
                    }
                    case 30: {
                        // Only as many list entries as are unlocked, up to 4, are animated. With
                        // unlockedCount 2, only entry 1 slides down, to 60 px below entry 0.
                        int tweenCap = 4;
                        if (unlockedCount <= 4) {
                            tweenCap = unlockedCount;
                        }
                        for (int i = 1; i < tweenCap; ++i) {
                            subMenuItemY[i] += 20;
                            if (subMenuItemY[i] >= subMenuItemY[0] + i * 60) {
                                subMenuItemY[i] = subMenuItemY[0] + i * 60;
                            }
                        }
                        // The route is rebuilt every frame of step 30 from the current node to the
                        // node of targetStage, taken from column 11 of that stage's config row.
                        mapFromNode = mapPosition;
                        mapToNode = MiscTables.stageConfig[targetStage][11];
                        int srcCellX = mapNodeX[mapPosition];
                        int srcCellY = mapNodeY[mapPosition];
                        int dstCellX = mapNodeX[mapToNode];
                        int dstCellY = mapNodeY[mapToNode];
                        moveSpeed[0] = 3;
                        // Node coordinates are shifted into 8.8 fixed point. moveStepX and moveStepY
                        // briefly hold the end point, which is read into the to-coordinates below
                        // and then overwritten with real velocities.
                        movePosX[0] = moveStartX[0] = srcCellX << 8;
                        movePosY[0] = moveStartY[0] = srcCellY << 8;
                        moveStepX[0] = moveEndX[0] = dstCellX << 8;
                        moveStepY[0] = moveEndY[0] = dstCellY << 8;
                        int fromX = movePosX[0];
                        int fromY = movePosY[0];
                        int toX = moveStepX[0];
                        int toY = moveStepY[0];
                        int dx = Math.abs(toX - fromX);
                        int dy = Math.abs(toY - fromY);
                        // per-axis step in 1/256 units; the longer axis moves at full speed
                        int stepX = 256;
                        int stepY;
                        // Straight cases: with dx 0, y moves at 256 and x at 0. With dy 0, x moves
                        // at 256 and y at 0. When both are 0, the result is also x 256 and y 0.
                        if (dx == 0) {
                            stepY = 256;
                        } else {
                            stepY = 0;
                        }
                        int straightStepX;
                        if (dy == 0) {
                            stepY = 0;
                            straightStepX = 256;
                        } else {
                            straightStepX = 0;
                        }
                        // Diagonal case: the longer axis gets 256 and the shorter gets its ratio
                        // in 1/256 units. For dx 100 px and dy 50 px, stepY = (12800 << 8) / 25600
                        // = 128. For dx 50 px and dy 200 px, stepY first comes out at 1024, so it
                        // becomes stepX = 64 and stepY = 256. Equal distances keep both at 256.
                        if (dx > 0 && dy > 0) {
                            if (dx > dy) {
                                int ratio = (dx << 8) / dy;
                                if (ratio > 256) {
                                    stepY = (dy << 8) / dx;
                                } else {
                                    stepX = ratio;
                                    stepY = 256;
                                }
                            } else {
                                stepY = (dy << 8) / dx;
                                if (stepY > 256) {
                                    stepX = (dx << 8) / dy;
                                    stepY = 256;
                                }
                            }
                        } else {
                            stepX = straightStepX;
                        }
                        // The sign of each step points from the start node toward the destination.
                        moveDir[0] = toX < fromX ? -stepX : stepX;
                        moveDir[1] = toY < fromY ? -stepY : stepY;
                        // Magnitudes are multiplied by moveSpeed 3, so the faster axis moves
                        // 768/256 = 3 px per frame. The sign is then taken again from start versus
                        // end.
                        this.moveStepX[0] = Math.abs(moveDir[0]) * moveSpeed[0];
                        this.moveStepY[0] = Math.abs(moveDir[1]) * moveSpeed[0];
                        if (moveStartX[0] > moveEndX[0]) {
                            this.moveStepX[0] = -this.moveStepX[0];
                        }
                        if (moveStartY[0] > moveEndY[0]) {
                            this.moveStepY[0] = -this.moveStepY[0];
                        }
                        break;
                    }
                    // Collapses the visible list entries back onto entry 0, then returns to the
                    // menu once the last animated entry has arrived.
                    case 42: {
                        int tweenCap = 4;
                        if (unlockedCount < 4) {
                            tweenCap = unlockedCount;
                        }
                        for (int i = 1; i < tweenCap; ++i) {
                            subMenuItemY[i] -= 20;
                            if (subMenuItemY[i] <= subMenuItemY[0]) {
                                subMenuItemY[i] = subMenuItemY[0];
                            }
                        }
                        mapAnimTimer = 0;
                        if (subMenuItemY[tweenCap - 1] == subMenuItemY[0]) {
                            mapStep = 20;
                        }
                        break;
                    }
                    case 50: {
                        // mapPosition takes the destination right away. Arrival compares only the
                        // whole-pixel parts (>> 8), so a leftover fraction does not delay the
                        // switch to step 70.
                        mapPosition = mapToNode;
                        if (movePosX[0] >> 8 == moveEndX[0] >> 8 && movePosY[0] >> 8 == moveEndY[0] >> 8) {
                            mapStep = 70;
                        }
                        break;
                    }
                    case 70: {
                        // Before the stage opens, an interstitial is requested and transition kind
                        // 8 starts.
                        adController.showInterstitial();
                        animator.setKind(8);
                        mapStep = 76;
                        break;
                    }
                    case 76: {
                        if (animator.update()) {
                            animator.type = 11;
                            // stageNumber is 1-based, one more than the list index targetStage,
                            // and the stage loads once the transition finishes.
                            loadStage(stageNumber = targetStage + 1);
                            mapStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        mapStep = 100;
                        break;
                    }
                    case 100: {
                        mapStep = 0;
                        mapDone = true;
                        break;
                    }
                }
                if (mapDone) {
                    // A stage not yet cleared first plays its intro talk (stageNumber + 10) in
                    // state 16. A cleared stage goes straight to board setup in state 18. In both
                    // cases, when currentStage equals level, the board starts at step 80, which
                    // skips setup and drop-in.
                    if (stageCleared[stageNumber] == 0) {
                        startTalk(stageNumber + 10);
                        nextState = 16;
                    } else {
                        if (currentStage == level) {
                            boardStep = 80;
                        } else {
                            boardStep = 0;
                        }
                        nextState = 18;
                    }
                }
                break;
            }
            case 16: {
                if (updateTalk()) {
                    if (currentStage == level) {
                        boardStep = 80;
                    } else {
                        boardStep = 0;
                    }
                    nextState = 18;
                }
                break;
            }
            case 18: {
                // board setup and tile drop-in
                boolean boardReady = false;
                switch (boardStep) {
                    case 0: {
                        // A larger offset for the stage gives a shorter tick delay.
                        tickDelay = 33 - stageTickOffsets[stageNumber - 1];
                        resetBoard();
                        int stageRow = stageNumber - 1;
                        cursorCol = 1;
                        cursorRow = 1;
                        pickState = 0;
                        for (int i = 0; i < 2; ++i) {
                            selectedLayer[i] = 0;
                            selectedRow[i] = 0;
                            selectedCol[i] = 0;
                            selectedKind[i] = 0;
                        }
                        stageTimeLimit = MiscTables.stageConfig[stageRow][0];
                        confirmPending = 0;
                        shakeTimer = 0;
                        hintTimer = 0;
                        hintsLeft = 3;
                        timeLeft = stageTimeLimit;
                        stageSeconds = 0;
                        matchCount = 0;
                        comboTimer = 0;
                        // Layer i reads config columns 2i-1 and 2i, so layer 1 uses columns 1 and
                        // 2 and layer 5 uses columns 9 and 10; column 0 holds the stage time.
                        for (int i = 1; i < 6; ++i) {
                            layerShiftX[i] = MiscTables.stageConfig[stageRow][i * 2 - 1];
                            layerShiftY[i] = MiscTables.stageConfig[stageRow][i * 2];
                        }
                        loadStage(stageNumber);
                        boardX = 0;
                        boardStep = 5;
                        break;
                    }
                    case 5: {
                        animator.setKind(7);
                        boardStep = 10;
                        break;
                    }
                    case 10: {
                        if (animator.update()) {
                            droppedTiles = 0;
                            boardStep = 20;
                        }
                        break;
                    }
                    case 20: {
                        // Each frame, negative offsets rise by 25. A tile is snapped to 0 and
                        // counted on the frame its offset passes 0 or lands on -25. For example,
                        // -100 becomes -75, then -50, then -25, and is snapped and counted on that
                        // third frame; -110 overshoots to 15 on its fifth frame and is snapped
                        // there. Once at 0, a tile is not counted again.
                        for (int layer = 1; layer < 6; ++layer) {
                            for (int row = 8; row >= 1; --row) {
                                for (int col = 1; col < 11; ++col) {
                                    if (boardTiles[layer][row][col] <= 0) continue;
                                    if (tileDropOffsets[layer][row][col] < 0) {
                                        tileDropOffsets[layer][row][col] += 25;
                                    }
                                    if (tileDropOffsets[layer][row][col] > 0 || tileDropOffsets[layer][row][col] + 25 == 0) {
                                        tileDropOffsets[layer][row][col] = 0;
                                        ++droppedTiles;
                                    }
                                }
                            }
                        }
                        // Drop-in ends once the count of snapped tiles reaches tileCount.
                        if (droppedTiles >= tileCount) {
                            boardStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        boardStep = 100;
                        break;
                    }
                    case 100: {
                        boardStep = 0;
                        boardReady = true;
                        break;
                    }
                }
                if (boardReady) {
                    finished = false;
                    // Selects play music as track 15 plus nextRandom(3), then resets the round
                    // counters and cursor before play starts in state 20.
                    musicTrack = nextRandom(3) + 15;
                    blinkCounter = 0;
                    buttonHover = 0;
                    touchUpX = 0;
                    touchMoveX = 0;
                    dragAnchorX = 0;
                    cursorRow = 1;
                    cursorCol = 1;
                    initTileTables();
                    setupRightLayout();
                    nextState = 20;
                }
                break;
            }
            case 20: {
                // playMusic is called every frame of play.
                soundPlayer.playMusic(musicTrack, true, false);
                // Order of checks: a timeLeft of exactly 0 goes to time-up (70); otherwise an
                // empty board goes to stage clear (100); otherwise no remaining moves goes to
                // failure (1000). If none apply, play continues.
                if (timeLeft != 0) {
                    if (tileCount <= 0) {
                        if (currentStage == level) {
                            clearStep = 80;
                        } else {
                            clearStep = 0;
                        }
                        nextState = 100;
                        break;
                    }
                    if (freePairCount <= 0) {
                        playEffect(currentStage);
                        nextState = 1000;
                    }
                    break;
                }
                if (currentStage == level) {
                    timeUpStep = 80;
                } else {
                    timeUpStep = 0;
                }
                nextState = 70;
                break;
            }
            case 50: {
                boolean effectDone = false;
                // Plays sound 24, sets selectSprite to kind 8 and state 0, then passes through steps 20
                // and 30 to step 80 on later frames before returning to play.
                switch (effectStep) {
                    case 0: {
                        soundPlayer.play(24);
                        selectSprite.pos = 8;
                        selectSprite.bank = 0;
                        effectStep = 20;
                        break;
                    }
                    case 20: {
                        effectStep = 30;
                        break;
                    }
                    case 30: {
                        effectStep = 80;
                        break;
                    }
                    case 80:
                    case 100: {
                        effectDone = true;
                        break;
                    }
                }
                if (effectDone) {
                    finished = false;
                    nextState = 20;
                }
                break;
            }
            case 60: {
                // remove a matching pair of free tiles
                boolean matchDone = false;
                // Auto-match: lists the free tiles, then chooses the pair with the lowest first
                // index and, for that tile, the lowest later index of the same kind. For kinds [5,
                // 7, 5, 7] at indexes 1 to 4, it picks 1 and 3.
                switch (autoMatchStep) {
                    case 0: {
                        soundPlayer.play(23);
                        findAvailableTiles();
                        search:
                        for (int first = 1; first < freeTileCount + 1; ++first) {
                            for (int second = first + 1; second < freeTileCount + 1; ++second) {
                                if (freeTileKind[first] == freeTileKind[second]) {
                                    matchFirst = first;
                                    matchSecond = second;
                                    break search;
                                }
                            }
                        }
                        hintMarker.pos = 8;
                        hintMarker.bank = 1;
                        autoMatchStep = 20;
                        break;
                    }
                    case 20: {
                        // Waits until bit 1 of hintMarker's flags is set before removing the pair.
                        if ((hintMarker.flags & 1) != 0) {
                            autoMatchStep = 100;
                        }
                        break;
                    }
                    case 30: {
                        autoMatchStep = 80;
                        break;
                    }
                    case 80: {
                        autoMatchStep = 100;
                        break;
                    }
                    case 100: {
                        int pickedLayer = freeTileLayer[matchFirst];
                        int matchLayer = freeTileLayer[matchSecond];
                        int pickedX = freeTileCol[matchFirst];
                        int matchX = freeTileCol[matchSecond];
                        int pickedY = freeTileRow[matchFirst];
                        int matchY = freeTileRow[matchSecond];
                        // Removes both tiles, lowers tilesLeft by 2 and lowers both stack heights,
                        // clamped at 1. The free list is then rebuilt, because removal can uncover
                        // other tiles.
                        boardTiles[pickedLayer][pickedY][pickedX] = 0;
                        boardTiles[matchLayer][matchY][matchX] = 0;
                        tileCount -= 2;
                        topLayer[pickedY][pickedX]--;
                        topLayer[matchY][matchX]--;
                        if (topLayer[pickedY][pickedX] <= 0) {
                            topLayer[pickedY][pickedX] = 1;
                        }
                        if (topLayer[matchY][matchX] <= 0) {
                            topLayer[matchY][matchX] = 1;
                        }
                        findAvailableTiles();
                        autoMatchStep = 110;
                        break;
                    }
                    case 110: {
                        autoMatchStep = 0;
                        matchDone = true;
                        break;
                    }
                }
                if (matchDone) {
                    nextState = 20;
                }
                break;
            }
            case 70: {
                // time up
                boolean timeUpDone = false;
                // Time-up runs for 15 ticks and plays sound 9 on every tick not divisible by 5,
                // which is 12 of the 15.
                switch (timeUpStep) {
                    case 0: {
                        timeUpTicks = 0;
                        timeUpStep = 20;
                        break;
                    }
                    case 20: {
                        if (++timeUpTicks % 5 != 0) {
                            soundPlayer.play(9);
                        }
                        if (timeUpTicks >= 15) {
                            timeUpStep = 100;
                        }
                        break;
                    }
                    case 100: {
                        timeUpStep = 0;
                        timeUpDone = true;
                        break;
                    }
                }
                if (timeUpDone) {
                    // A board that is already empty is treated as cleared even after time runs
                    // out; otherwise the round fails.
                    if (tileCount <= 0) {
                        if (currentStage == level) {
                            clearStep = 80;
                        } else {
                            clearStep = 0;
                        }
                        nextState = 100;
                        break;
                    }
                    playEffect(currentStage);
                    nextState = 1000;
                }
                break;
            }
            case 100: {
                // updateStageClear() returns true when its sequence ends. A first clear records
                // the flag and plays talk stageNumber + 30; a repeat clear goes straight back to
                // the map.
                if (updateStageClear()) {
                    if (stageCleared[stageNumber] == 0) {
                        stageCleared[stageNumber] = 1;
                        startTalk(stageNumber + 30);
                        nextState = 110;
                        break;
                    }
                    enterStageMap(currentStage);
                    nextState = 14;
                }
                break;
            }
            case 110: {
                if (updateTalk()) {
                    // Unlocks the next stage. stageNumber is incremented, unlockedCount follows
                    // it, and both are capped at level, so 3 becomes 4 with 4 stages
                    // unlocked.
                    unlockedCount = ++stageNumber;
                    if (stageNumber >= level) {
                        unlockedCount = level;
                    }
                    if (stageNumber >= level) {
                        stageNumber = level;
                    }
                    enterStageMap(currentStage);
                    nextState = 14;
                    // Checked after the map is re-entered: once the last stage is flagged as
                    // cleared, the ending replaces the map, resources are released and the machine
                    // moves to state 9999.
                    if (stageCleared[level] == 1) {
                        startEnding(currentStage);
                        releaseResources();
                        nextState = 9999;
                    }
                }
                break;
            }
            case 1000: {
                // round failed
                boolean failDone = false;
                // Failure sequence. Running out of time waits 15 frames in step 30. Running out of
                // moves first waits 15 idle frames in step 20, then the same 15. While neither
                // condition holds, step 10 keeps waiting.
                switch (failStep) {
                    case 0: {
                        failTicks = 0;
                        idleFrames = 0;
                        playerStats.continuesLeft--;
                        if (playerStats.continuesLeft < 0) {
                            playerStats.continuesLeft = 0;
                        }
                        failStep = 10;
                        break;
                    }
                    case 10: {
                        if (timeLeft <= 0) {
                            failStep = 30;
                        } else if (freePairCount <= 0) {
                            failStep = 20;
                        }
                        break;
                    }
                    case 20: {
                        if (++idleFrames >= 15) {
                            failStep = 30;
                        }
                        break;
                    }
                    case 30: {
                        if (++failTicks >= 15) {
                            failStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        failStep = 100;
                        break;
                    }
                    case 100: {
                        failStep = 0;
                        failDone = true;
                        break;
                    }
                }
                if (failDone) {
                    // With continues left, the continue menu opens; otherwise an interstitial is
                    // requested and the session restarts at state 10.
                    if (playerStats.continuesLeft > 0) {
                        startContinueMenu(currentStage);
                        nextState = 2000;
                        break;
                    }
                    adController.showInterstitial();
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 2000: {
                // This case leaves nextState unchanged and hands each frame to
                // updateContinueMenu().
                updateContinueMenu();
                break;
            }
            case 3000: {
                // When the retry menu reports done, the session restarts through enterState and
                // title setup.
                if (updateRetryMenu()) {
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 4000: {
                updateOptions();
                break;
            }
            case 5000: {
                updateHelp();
                break;
            }
            case 9999: {
                // The ending runs every frame from here, and this switch sets no further state.
                updateEnding();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The retry menu has no screen of its own: it reports done at once, so state 3000 goes
     * straight back to the title.
     */
    boolean updateRetryMenu() {
        return true;
    }

    /**
     * Draws the current screen into the renderer's buffer, then the animator's transition over
     * it, and shows the buffer on the surface. present runs exactly when beginDraw locked the
     * surface; several drawers also advance their screen, so they run every frame.
     */
    void drawFrame() {
        if (CanvasRenderer.bufferCanvas == null)
            return;
        boolean shown = graphics.beginDraw(getHolder()) != null;
        try {
            // A menu draws over the last frame, so the paused board shows under the popup without
            // drawBoard running its clock.
            if (menuOpen) {
                drawScreen();
            } else {
                switch (nextState) {
                    case 12: case 16: case 110:
                        drawScene();
                        break;
                    case 14:
                        drawMapScreen();
                        break;
                    case 18: case 20: case 50: case 60: case 70: case 100: case 1000: case 2000:
                        drawBoard(0, 0);
                        if (nextState == 100 && clearStep == 20)
                            drawTally();
                        if (nextState == 2000)
                            drawChoice(continueChoice);
                        break;
                    case 4000:
                        drawOptions();
                        break;
                    case 5000:
                        drawHelp(220, 345, confirmDelay);
                        break;
                    default:
                        scrollWaves();
                        dialogueBox.draw();
                        break;
                }
            }
            animator.draw();
        } finally {
            if (shown)
                graphics.present();
        }
    }

    /**
     * The options of state 4000 over the waves, at the rectangles updateOptions lays out: sound on
     * and off with the one soundEnabled holds opaque, the volume bar volumeBarLength long from the
     * slider's left end, and OK and cancel scaled by scales[0] and scales[1].
     */
    void drawOptions() {
        scrollWaves();
        graphics.setAlpha(soundEnabled ? 255 : 90);
        graphics.drawFull(imageBank.getImage(172), 65, 185);
        graphics.setAlpha(soundEnabled ? 90 : 255);
        graphics.drawFull(imageBank.getImage(173), 240, 185);
        graphics.setAlpha(255);
        graphics.fillRect(42, 280, 178, 20, graphics.argbColor(40, 40, 40));
        graphics.fillRect(42, 280, volumeBarLength, 20, graphics.argbColor(253, 250, 5));
        graphics.drawScaled(imageBank.getImage(174), 15, 350, scales[0], scales[0]);
        graphics.drawScaled(imageBank.getImage(176), 245, 350, scales[1], scales[1]);
    }

    /**
     * The first-clear tally over the board: the score, the two bonuses updateStageClear adds and their
     * sum, one line more at every second step of tallyStep.
     */
    void drawTally() {
        final String[] tallyLabels = { "SCORE", "BONUS", "HINTS", "TOTAL" };
        final int[] tallyValues = { playerScore, clearBonus, hintBonus, tallyTotal };
        drawPanel(195, 36, 16, 150, 8, 6);
        for (int i = 0; i < tallyStep / 2; i++) {
            graphics.drawOutlinedString(tallyLabels[i], 50, 175 + i * 40, graphics.argbColor(255, 255, 255), graphics.argbColor(0, 0, 255));
            drawNumber(180, 177 + i * 40, tallyValues[i], 1);
        }
    }

    /**
     * Clears the 320 by 480 area with color 0 before other drawing.
     */
    void drawBackground() {
        graphics.fillRect(0, 0, 320, 480, 0);
    }

	/*
	 * Runs one game screen on a SurfaceView: a stacked tile board, a start menu, a scripted talk scene
	 * and the per-stage transition hooks, all sharing the static sound, save, renderer and image
	 * objects declared below. updateHelp and updateTalk are frame-stepped state machines: each call
	 * advances at most one step and returns true once the sequence is done, so the caller must keep
	 * calling them every frame. drawScene paints the talk scene purely from fields that updateTalk
	 * sets, so the two must run in the same frame loop. loadStage fills the board from per-stage
	 * tables and counts tiles, and initTileTables turns layer, row and column into screen positions.
	 */

    String label;

    // Start positions of the actors sliding in during a talk
    int actor1X;
    int slideInStartX;
    int slideOutStartX;

    byte speed = 3;
    int timer = 0;
    int score = 0;
    int elapsed = 0;

    // Menu
    int helpStep = 0;
    int helpChoice = 0;
    /**
     * Frame counters: 0 means idle, and once started they count up until they pass 3.
     */
    int cancelDelay = 0;
    int confirmDelay = 0;

    int scrollY = 0;

    // Board data
    int[] tileTypes;
    int[] tileCounts;
    int[] pairCounts;
    int[] typeOrder;

    // Tile positions

    /**
     * Set by talk commands 41, 42 and 43; the first two are clamped to at most 4 and 5.
     */
    int talkBackground;
    int talkEffect;
    int talkParam;

    // Talk actors

    int[] resultValues;

    // Talk script
    int talkStep;
    /**
     * Picks which script start offset is read from the table at the head of talks.dat.
     */
    int talkIndex;
    /**
     * Byte position of the next script command; -1 means the script has ended.
     */
    int textOffset;
    byte[] textData;
    /**
     * Height of the letterbox bars, grown by 20 per frame up to 120.
     */
    int letterboxHeight;

    /**
     * Height of the black curtain covering the top and bottom; 240 on a 480-high screen covers
     * everything.
     */
    int curtainHeight;

    int waitCounter;
    int adBannerHeight;


    // ==================== UTILITY METHODS ====================

    void drawNumber(int x, int y, int number, int style) {
        // Digits are split off least significant first, so 0 still yields one digit and 305 gives
        // digitBuf = 5, 0, 3 with digitCount = 3.
        int n = number;
        int digitCount = 0;
        for (int i = 0; i < 10; i++) {
            digitBuf[digitCount] = n % 10;
            n /= 10;
            digitCount++;
            if (n == 0) break;
        }

        int xi = 0;
        Bitmap2 img;
        // Style 3 draws 20x20 glyphs left to right starting at x, most significant digit first.
        if (style == 3) {
            img = imageBank.getImage(29);
            for (int i = digitCount - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 20, 20, x + xi * 20, y);
                xi++;
            }
        } else if (style == 2) {
            img = imageBank.getImage(13);
            for (int i = 0; i <= digitCount - 1; i++) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x - i * 14, y);
                xi++;
            }
        } else if (style == 1) {
            img = imageBank.getImage(12);
            for (int i = digitCount - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x + xi * 14, y);
                xi++;
            }
        } else {
            img = imageBank.getImage(11);
            for (int i = digitCount - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x + xi * 14, y);
                xi++;
            }
        }
    }

    /**
     * Draws a number as 30x28 slices cut at digit*30 from one image, 40 px apart, then two 28x34
     * end pieces whose positions depend on the digit count.
     */
    void drawCountBox(int x, int y, int value) {
        Bitmap2 digitImage = imageBank.getImage(95);
        Bitmap2 endPieceImage = imageBank.getImage(96);

        int n = value;
        int digitCount = 0;
        for (int i = 0; i < 10; i++) {
            digitBuf[digitCount] = n % 10;
            n /= 10;
            digitCount++;
            if (n <= 0) break;
        }

        int xi = 0;
        for (int i = digitCount - 1; i >= 0; i--) {
            graphics.drawRaw(digitImage, digitBuf[i] * 30, 0, 30, 28, x + xi * 40 + 10, y - 2);
            xi++;
        }

        // For value 42, xi is 2, so the digits sit at x+10 and x+50, the left piece at x+2 and the
        // right piece at x+88.
        graphics.drawRaw(endPieceImage, 0, 0, 28, 34, x + xi * 36 - 70, y - 4);
        graphics.drawRaw(endPieceImage, 28, 0, 28, 34, x + xi * 36 + 16, y - 4);
    }

    /**
     * Each layer z is drawn 7 px up and left of the one below (3 from OFFSET plus 4), giving the
     * stacked look; columns are 27 px and rows 35 px apart.
     */
    void initTileTables() {
        final int OFFSET = 3;
        int startX = boardOffsetX + boardX;
        int startY = boardOffsetY;

        // Writes layers 0..5 and indexes up to 10 and 8, so cellX needs 6 rows of at least 11 and
        // cellY 6 rows of at least 9.
        for (int z = 0; z < 6; z++) {
            int yOff = startY - z * OFFSET;
            for (int j = 1; j < 9; j++) {
                int xOff = startX - z * OFFSET;
                for (int k = 1; k < 11; k++) {
                    // With z = 1, k = 1 and layerShiftX[1] = 0 this gives startX - 7; cellY is
                    // rewritten for every k but gets the same value each time.
                    cellX[z][k] = (xOff - z * 4) + layerShiftX[z] * 2;
                    cellY[z][j] = (yOff - z * 4) + layerShiftY[z] * 3;
                    xOff += 27;
                }
                yOff += 35;
            }
        }
    }

    // ==================== BOARD INITIALIZATION ====================

    void loadStage(int stage) {
        int k, j;
        // Reset first, so a stage of 0 or less leaves tileCount at 0 and returns without touching
        // the board.
        tileCount = 0;

        if (stage <= 0) return;

        for (k = 1; k < 6; k++) {
            for (j = 1; j < 9; j++) {
                for (int i = 1; i < 11; i++) {
                    // Stages 1..20 each copy their own table; any higher stage hits default and
                    // leaves boardTiles as they were.
                    switch (stage) {
                        case 1: boardTiles[k][j][i] = MiscTables.stageBoard0[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 2: boardTiles[k][j][i] = MiscTables.stageBoard1[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 3: boardTiles[k][j][i] = MiscTables.stageBoard2[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 4: boardTiles[k][j][i] = MiscTables.stageBoard3[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 5: boardTiles[k][j][i] = MiscTables.stageBoard4[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 6: boardTiles[k][j][i] = MiscTables.stageBoard5[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 7: boardTiles[k][j][i] = MiscTables.stageBoard6[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 8: boardTiles[k][j][i] = MiscTables.stageBoard7[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 9: boardTiles[k][j][i] = MiscTables.stageBoard8[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 10: boardTiles[k][j][i] = MiscTables.stageBoard9[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 11: boardTiles[k][j][i] = MiscTables.stageBoard10[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 12: boardTiles[k][j][i] = MiscTables.stageBoard11[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 13: boardTiles[k][j][i] = MiscTables.stageBoard12[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 14: boardTiles[k][j][i] = MiscTables.stageBoard13[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 15: boardTiles[k][j][i] = MiscTables.stageBoard14[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 16: boardTiles[k][j][i] = MiscTables.stageBoard15[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 17: boardTiles[k][j][i] = MiscTables.stageBoard16[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 18: boardTiles[k][j][i] = MiscTables.stageBoard17[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 19: boardTiles[k][j][i] = MiscTables.stageBoard18[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        case 20: boardTiles[k][j][i] = MiscTables.stageBoard19[IndexMath.linearIndex(k, -1, 10, j)][i]; break;
                        default: break;
                    }
                }
            }
        }

        // Record the top layer of each occupied cell and count the tiles; empty cells keep 0
        for (j = 1; j < 9; j++) {
            for (int i = 1; i < 11; i++) {
                topLayer[j][i] = 0;
            }
        }
        for (k = 1; k < 6; k++) {
            for (j = 1; j < 9; j++) {
                for (int i = 1; i < 11; i++) {
                    if (boardTiles[k][j][i] != 0) {
                        topLayer[j][i] = k;
                        tileCount++;
                    }
                }
            }
        }

        // Initial per-tile offsets, staggered by layer, column and row
        for (k = 1; k < 6; k++) {
            for (j = 8; j >= 1; j--) {
                for (int i = 1; i < 11; i++) {
                    // For example layer 1, column 1, row 8 gives -210, while layer 5, column 10,
                    // row 1 gives -1000 - 100 - 140 = -1240.
                    tileDropOffsets[k][j][i] = -200 * k - 10 * i - (8 - j) * 20;
                }
            }
        }

        // Runs last because it works on the board and counts filled in above.
        findAvailableTiles();
    }

    // ==================== MENU ====================

    boolean updateHelp() {
        switch (helpStep) {
            // Resets the counters and choice, then waits in state 20 from the next call.
            case 0:
                cancelDelay = 0;
                confirmDelay = 0;
                helpChoice = -1;
                helpStep = 20;
                break;
            case 20:
                // On the press frame confirmDelay goes 1 then 2 below, so state 30 is reached two
                // calls later, when it passes 3.
                if (buttonLayer.isPressed(10)) {
                    helpChoice = 1;
                    confirmDelay = 1;
                    soundPlayer.play(22);
                }
                if (cancelDelay > 0) {
                    cancelDelay++;
                    if (cancelDelay > 3) helpStep = 30;
                }
                if (confirmDelay > 0) {
                    confirmDelay++;
                    if (confirmDelay > 3) helpStep = 30;
                }
                break;
            case 30:
                // A choice of 0 goes back to state 0; any other choice starts the current stage
                // and then sits in state 100.
                if (helpChoice == 0) {
                    helpStep = 0;
                } else {
                    enterState(currentStage, true);
                    nextState = 10;
                    helpStep = 100;
                }
                break;
            case 100:
                // Returns true on every call until helpStep is reset elsewhere.
                return true;
        }
        return false;
    }

    // ==================== TALK ====================

    boolean updateTalk() {
        switch (talkStep) {
            // Loads talks.dat only once, then reads the script start as a 2-byte value at
            // talkIndex*2.
            case 0: {
                animator.type = 11;
                letterboxHeight = 0;
                imageBank.clear();
                if (textData == null) {
                    textData = buttonLayer.loadResource("talks.dat");
                }
                textOffset = ByteReader.readShort(textData, talkIndex * 2);
                talkStep = 10;
                break;
            }

            case 10:
                // Six calls take the bars from 20 to 120; then the actors get their start spots
                // and script running begins.
                letterboxHeight += 20;
                if (letterboxHeight >= 120) {
                    animator.type = 10;
                    letterboxHeight = 120;
                    slideMode = 0;
                    actor1X = 80;
                    slideInStartX = 460;
                    slideOutStartX = 260;
                    talkStep = 20;
                }
                break;

            case 20: {
                // Every frame puts actor 1 and the current actor back at their slots and bank
                // before commands run.
                actorSprites[1].pos = 11;
                actorSecondSprites[1].pos = 11;
                int a = actorIndex;
                actorSprites[a].pos = a + 10;
                actorSecondSprites[a].pos = a + 10;
                actorSecondSprites[a].bank = 10;
                dialogueBox.updateFlags();

                boolean ended = true;
                if (textOffset >= 0) {
                    ended = false;
                    // Run script commands until one waits for the next frame or the script ends
                    script:
                    while (true) {
                        int opcode = ByteReader.readShort(textData, textOffset);
                        switch (opcode) {
                            case 1: {
                                byte actor = textData[textOffset + 2];
                                short line = ByteReader.readShort(textData, textOffset + 3);
                                // Actor 1 gets its text box at x 360 and other actors at x 12;
                                // actor 0 only advances the offset.
                                if (actor == 1) {
                                    int pos = actorSprites[actor].pos = actor + 10;
                                    actorSecondSprites[actor].pos = pos;
                                    actorSecondSprites[actor].bank = 10;
                                    dialogueBox.setOffset(25, 30);
                                    dialogueBox.setup(line, 0, 360, 0, 360, 0, 312, 105, 0L, 24, actor);
                                } else if (actor > 1) {
                                    int pos = actorSprites[actor].pos = actor + 10;
                                    actorSecondSprites[actor].pos = pos;
                                    actorSecondSprites[actor].bank = 10;
                                    dialogueBox.setOffset(25, 30);
                                    dialogueBox.setup(line, 0, 12, 0, 12, 0, 312, 105, 0L, 24, actor);
                                }
                                textOffset += 5;
                                break script;
                            }
                            case 2:
                                // Waits on this command, frame after frame, until the line has
                                // finished playing.
                                if (dialogueBox.isFinished()) {
                                    dialogueBox.clear();
                                    textOffset += 2;
                                }
                                break script;
                            case 3: {
                                dialogueBox.setOffset(0, 0);
                                // Adding 256 before the mask reads the byte as unsigned, 0..255,
                                // instead of as a negative Java byte.
                                int line = textData[textOffset + 2] + 256 & 0xff;
                                dialogueBox.setup(line, 30, 190, 30, 190, 0, 240, 240, 0L, 24, 0);
                                textOffset += 3;
                                continue;
                            }
                            case 21:
                                soundPlayer.stopMusic();
                                soundPlayer.playMusic(textData[textOffset + 2], true, false);
                                textOffset += 4;
                                break script;
                            // End marker: with textOffset at -1 later frames skip the loop and
                            // move to the closing fade.
                            case 32767:
                                textOffset = -1;
                                ended = true;
                                break script;
                            case 31:
                                stageNumber = textData[textOffset + 2] + 256 & 0xff;
                                textOffset += 3;
                                continue;
                            case 32:
                                // Starts the ending and sets nextState to 9999 without
                                // ending the frame.
                                startEnding(currentStage);
                                nextState = 9999;
                                textOffset += 2;
                                continue;
                            case 12:
                                setCurtainOpen(true);
                                textOffset += 2;
                                break script;
                            case 13:
                                setCurtainOpen(false);
                                textOffset += 2;
                                break script;
                            case 14: {
                                int actor = textData[textOffset + 2] + 256 & 0xff;
                                int bank = textData[textOffset + 3] + 256 & 0xff;
                                if (actor == 1) {
                                    actorSprites[actor].bank = bank;
                                } else if (actor > 1) {
                                    actorSprites[actor].bank = bank;
                                }
                                textOffset += 4;
                                break script;
                            }
                            case 15: {
                                // Starts a slide of the chosen actor; slideStepsLeft sets how many
                                // command-17 frames follow.
                                slideMode = 1;
                                actorIndex = textData[textOffset + 2] + 256 & 0xff;
                                slideDistance = 0;
                                byte skipped = textData[textOffset + 3];
                                slideStepsLeft = textData[textOffset + 4] + 256 & 0xff;
                                textOffset += 5;
                                continue;
                            }
                            case 16: {
                                slideMode = 2;
                                actorIndex = textData[textOffset + 2] + 256 & 0xff;
                                slideDistance = 0;
                                byte skipped = textData[textOffset + 3];
                                slideStepsLeft = textData[textOffset + 4] + 256 & 0xff;
                                textOffset += 5;
                                continue;
                            }
                            case 17:
                                // Repeats each frame until slideStepsLeft runs out, so a delta of 3
                                // moves the actor 90 px over three frames.
                                slideDistance += 30;
                                if (--slideStepsLeft <= 0) {
                                    textOffset += 2;
                                }
                                break script;
                            case 41:
                                talkBackground = textData[textOffset + 2] + 256 & 0xff;
                                if (talkBackground > 4) {
                                    talkBackground = 4;
                                }
                                textOffset += 3;
                                continue;
                            case 42:
                                talkEffect = textData[textOffset + 2] + 256 & 0xff;
                                if (talkEffect > 5) {
                                    talkEffect = 5;
                                }
                                textOffset += 3;
                                continue;
                            case 43:
                                talkParam = ByteReader.readShort(textData, textOffset + 2);
                                textOffset += 4;
                                continue;
                            // An unknown opcode skips just its 2 bytes and ends the frame.
                            default:
                                textOffset += 2;
                                break script;
                        }
                    }
                }
                if (ended) {
                    talkStep = 60;
                }
                break;
            }

            // Starts the closing animation, and state 70 waits for it to finish before the scene
            // returns true.
            case 60:
                animator.setKind(8);
                talkStep = 70;
                break;

            case 70:
                if (animator.update()) {
                    animator.type = 11;
                    talkStep = 100;
                }
                break;

            case 80:
            // Resets the step and curtain phase so the next talk starts from state 0.
            case 100:
                talkStep = 0;
                curtainOpenAmount = 0;
                return true;
        }
        return false;
    }

    // ==================== RENDERING ====================

    void drawScene() {
        int actorSlot, x;

        for (actorSlot = 0; actorSlot < 8; actorSlot++) {
            // Advances all 8 slots of both actor arrays before anything is drawn.
            scriptDecoder.step(actorSprites[actorSlot]);
            scriptDecoder.step(actorSecondSprites[actorSlot]);
        }

        scrollWaves();

        // Letterbox bars letterboxHeight pixels high at the top and bottom of a 320x480 area.
        graphics.fillCornerRect(0, 0, 320, letterboxHeight, 0);
        graphics.fillCornerRect(0, 480 - letterboxHeight, 320, 480, 0);

        if (slideMode == 1) {
            // Slides left from slideInStartX; with 460 and slideDistance 90 the actor is at 370, and it
            // stops at 260 once slideDistance reaches 200.
            x = slideInStartX - slideDistance;
            if (x <= 260) x = 260;
            drawFigure(actorSprites[actorIndex], x, 360, 0);
            // Actor 7's second part is drawn 30 px further left than the others.
            if (actorIndex == 7) {
                drawFigure(actorSecondSprites[actorIndex], x - 30, 336, 0);
            } else {
                drawFigure(actorSecondSprites[actorIndex], x, 336, 0);
            }
        }

        if (slideMode == 2) {
            // Sliding out has no stop, so the actor keeps moving right as slideDistance grows.
            x = slideOutStartX + slideDistance;
            drawFigure(actorSprites[actorIndex], x, 360, 0);
            drawFigure(actorSecondSprites[actorIndex], x, 336, 0);
        }

        drawFigure(actorSprites[1], actor1X, 360, 0);
        drawFigure(actorSecondSprites[1], actor1X - 72, 336, 0);

        // 0 keeps the screen fully covered; 10 opens the curtain by 20 px per frame down to 120;
        // other values keep the last height.
        switch (curtainMode) {
            case 0:
                curtainHeight = 240;
                break;
            case 10:
                curtainHeight = 240;
                curtainOpenAmount += 20;
                if (curtainOpenAmount >= 120) {
                    curtainOpenAmount = 120;
                }
                curtainHeight = 240 - curtainOpenAmount;
                break;
        }

        graphics.fillCornerRect(0, 0, 320, curtainHeight, 0);
        graphics.fillCornerRect(0, 480 - curtainHeight, 320, 480, 0);

        // The text layer is drawn only once the script has started running.
        if (talkStep >= 20) {
            dialogueBox.draw();
        }
    }

    // ==================== GAME ACTIVITY ====================

    void showLoadingDialog() {
        loadingDialog = new ProgressDialog(activity);
        // Shows an indeterminate dialog with an empty title over the activity.
        loadingDialog = ProgressDialog.show(activity, "", "Loading...", true);
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    /**
     * A non-zero argument checks the connection; if the active network is connected and available,
     * the renderer is shifted down by the banner height and the banner shown.
     */
    void checkNetwork(int bannerWanted) {
        AdManager ads = adController;
        adBannerHeight = ads.bannerHeight;
        if (bannerWanted != 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ads.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {
                connectedFlag = 1;
                lastFrameMillis = System.currentTimeMillis();
                graphics.setTopOffset(adBannerHeight);
                adController.showBanner();
                return;
            }
        }
        // Reached with no network, a null network info or an argument of 0: no offset and no
        // banner.
        graphics.setTopOffset(0);
        adController.hideBanner();
        connectedFlag = 0;
    }

    void startContinueMenu(int stage) {
        // The last stage only marks continueStep and skips the layout reset.
        if (stage == level) {
            continueStep = 80;
            return;
        }
        // The message is sent only while interstitialEnabled is true.
        if (interstitialEnabled) {
            messageHandler.sendEmptyMessage(99);
        }

        setupChoiceLayout();
        continueChoice = 0;
        continueStep = 0;
    }

    void startEnding(int stage) {
        if (stage == level) {
            endingStep = 80;
            return;
        }
        // Sets up the layout, starts music 3 and clears popupSize and endingStep.
        setupSingleLayout(0xa0, 0xf0, 0xa0, 0xf0);
        soundPlayer.playMusic(3, true, false);
        popupSize = 0;
        endingStep = 0;
    }

    void playEffect(int stage) {
        if (stage == level) {
            dropTarget = 80;
            return;
        }
        // Plays sound 7 unless this is the last stage.
        soundPlayer.play(7);
        dropTarget = 0;
    }

    void startLoadPrompt(int stage) {
        if (stage == level) {
            loadStep = 80;
            return;
        }
        // Builds the result layout and checks the network again so the banner matches the current
        // connection.
        setupResultLayout();
        checkNetwork(1);
        loadChoice = 0;
        loadStep = 0;
    }

	/*
	 * A SurfaceView that runs the menu, options, save-info and chart screens as per-frame
	 * state machines, sharing static sound, button, renderer, image-bank and animation helpers across
	 * all methods. updateOptions moves optionsStep from button setup (0) to input handling (10), then
	 * through the closing steps (80/90/95) to starting a game (99) and finished (100). drawScreen
	 * paints whichever screen is current, using blinkTick, animScales and popupSize for pulsing and
	 * growing effects. loadChartData fills the static label and chart glyph tables from a saved record.
	 * updateStageClear steps clearStep to add a score result, play effects and finally send message 99.
	 */
	String helpText;
	/**
	 * Frame counter for updateContinueMenu's confirmation flash; the menu restarts it at 0 when it
	 * enters and when it leaves the flash.
	 * Passed as the first argument to DrawPositions.drawAtPosition for every blinking image in
	 * drawMapScreen.
	 */
	static int blinkTick;
	/**
	 * Separate from nextState and checked first in updateGame(), so its sequence advances even on
	 * frames where gameHeld or paused stop the main switch: 10 shows an interstitial, 20 resets
	 * the mode and sends message 1, and it then returns to 0.
	 */
	int exitPhase = 0;
	boolean soundOnOpen = false;
	int cursorX2 = 0;
	int cursorY2 = 0;
	int dropOffset = 0;
	int dragAnchorX = 0;
	int touchMoveX = 0;
	int touchUpX = 0;
	/**
	 * Added to boardOffsetX in initTileTables, so changing it shifts the whole board sideways.
	 */
	int boardX = 0;
	boolean draggingBoard = false;
	boolean inTitleMenu = false;
	int selectedItem = 0;
	int tapPending = 0;
	int confirmPending = 0;
	/**
	 * Indexed by idleFrames in drawScreen: a value v gives alpha 255 - v*100 and scale 1 + v*0.1,
	 * so v = 1 means alpha 155 and scale 1.1.
	 * Entries 8 and 9 scale the up and down list arrows by 1.3 + 0.2 * value, so 0 draws them at
	 * 1.3 and 1 at 1.5.
	 */
	int[] animScales = new int[10];
	boolean showHints = true;
	boolean interstitialEnabled = true;
	int[] itc;
	int[] istp;
	int simc;
	int clearBonus;
	boolean hasSaveData;
	ScriptState[] tt2;
	ScriptState[] tt;
	byte[] saveBuffer;
	int[] bannerPositions;
	int clearWaitTicks;
	static int touchFlags;

	/**
	 * Reads up to 256 bytes of record "chart_52". If the record is missing, the tables are left as
	 * they are. If the first int is not positive, the first five chartScores and labelY entries take
	 * MiscTables defaults. Otherwise the ints for chartScores and labelY are read, then byte tables in
	 * the fixed order below, so that order and each array length must match how the record was
	 * written. Any exception is swallowed, which can leave tables partly filled.
	 */
	void loadChartData() {
		int readPos, i1;
		try {
			saveBuffer = new byte[256];
			if (!ByteReader.openRecord("chart_52")) {
				return;
			}
			ByteReader.readRecord(saveBuffer, saveBuffer.length);
			// Offset 0 is also where chartScores[0] is read from, so a stored chartScores[0] of zero or less
			// triggers the default path.
			if (ByteReader.readInt(saveBuffer, 0) <= 0) {
				// no saved chart yet: fall back to the default entries
				for (i1 = 0; i1 < 5; i1++) {
					chartScores[i1] = MiscTables.defaultChartScores[i1];
					labelY[i1] = MiscTables.values3[i1];
				}
				saveBuffer = null;
				return;
			}
			i1 = 0;
			readPos = 0;
			// Each int takes 4 bytes, so if chartScores and labelY held 5 entries each, labelY would
			// start at byte 20 and chartBlockA at byte 40.
			while (i1 < chartScores.length) {
				chartScores[i1] = ByteReader.readInt(saveBuffer, readPos);
				readPos += 4;
				i1++;
			}
			i1 = 0;
			while (i1 < labelY.length) {
				labelY[i1] = ByteReader.readInt(saveBuffer, readPos);
				readPos += 4;
				i1++;
			}
			i1 = 0;
			while (i1 < chartBlockA.length) {
				chartBlockA[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphCols0.length) {
				chartGlyphCols0[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphRows0.length) {
				chartGlyphRows0[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphCols1.length) {
				chartGlyphCols1[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphRows1.length) {
				chartGlyphRows1[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphCols2.length) {
				chartGlyphCols2[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphRows2.length) {
				chartGlyphRows2[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphCols3.length) {
				chartGlyphCols3[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphRows3.length) {
				chartGlyphRows3[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphCols4.length) {
				chartGlyphCols4[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			i1 = 0;
			while (i1 < chartGlyphRows4.length) {
				chartGlyphRows4[i1] = saveBuffer[readPos];
				readPos++;
				i1++;
			}
			saveBuffer = null;
		} catch (Exception e1) {
		}
	}

	/**
	 * Help (message 5) over the waves, with the back button's ellipse at x, y and its word 20
	 * right and 10 up, both scaled by 1 + pulse * 0.1.
	 */
	void drawHelp(int x, int y, int pulse) {
		scrollWaves();
		helpText = dialogueBox.loadMessage(5);
		int color = graphics.argbColor(0, 0, 255);
		CanvasRenderer.outlineStyle = 6;
		CanvasRenderer.outlineColor = color;
		graphics.drawWrappedText(helpText, CanvasRenderer.textHeight, 0, CanvasRenderer.viewWidth - 30, 0, (CanvasRenderer.viewHeight - 16) / CanvasRenderer.textHeight, CanvasRenderer.viewHeight, 23, 23, graphics.argbColor(255, 255, 255), 0);
		Bitmap2 bitmap2 = imageBank.getImage(268);
		// Both images are scaled by 1 + pulse*0.1, so pulse 2 draws them at 1.2 times size.
		graphics.drawScaled(bitmap2, x, y, 1.0f + pulse * 0.1f, 1.0f + pulse * 0.1f);
		bitmap2 = imageBank.getImage(267);
		graphics.drawScaled(bitmap2, x + 20, y - 10, 1.0f + pulse * 0.1f, 1.0f + pulse * 0.1f);
	}

	/**
	 * Checks 50, 61, 70 and 90 come before the general screen >= 20 branch, so those values never
	 * reach the menu drawing; 61 draws nothing and values below 20 draw nothing here.
	 */
	void drawScreen() {

		if (screen == 50) {
			drawHelp(200, 410, blinkTick);
		} else if (screen == 61) {
		} else if (screen == 70) {
			drawChart();
		} else if (screen == 90) {
			drawPanel(28, 50, 10, 40, 6, 8);
			Bitmap2 bitmap2 = imageBank.getImage(187);
			graphics.drawFull(bitmap2, 91, 40);
			if (!hasSaveData) {
				int i2 = MahjongGameView.graphics.measureTextWidth("\u7121\u5b58\u6a94\u8cc7\u6599");
				// Centres the text on a 320-wide screen: a width of 100 gives x = (320 - 100) >> 1
				// = 110.
				graphics.drawOutlinedString("\u7121\u5b58\u6a94\u8cc7\u6599", (320 - i2) >> 1, 220, graphics.argbColor(253, 250, 5), graphics.argbColor(253, 120, 1));
				bitmap2 = imageBank.getImage(171);
				DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 97, 330);
			} else {
				drawCountBox(135, 110, loadedValues[0] - 1);
				bitmap2 = imageBank.getImage(201);
				graphics.drawFull(bitmap2, 62, 170);
				imageBank.draw(23, 6, 62, 200, 0);
				drawNumber(102, 182, loadedValues[3], 1);
				bitmap2 = imageBank.getImage(201);
				graphics.drawFull(bitmap2, 62, 240);
				imageBank.draw(23, 7, 62, 275, 0);
				drawClock(142, 255, loadedValues[4]);
				// loadChoice picks which of the two bottom buttons pulses: 0 pulses image 167 on the
				// left, any other value pulses image 171 on the right.
				if (loadChoice == 0) {
					bitmap2 = imageBank.getImage(167);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 27, 330);
					bitmap2 = imageBank.getImage(171);
					graphics.drawFull(bitmap2, 167, 330);
				} else {
					bitmap2 = imageBank.getImage(167);
					graphics.drawFull(bitmap2, 27, 330);
					bitmap2 = imageBank.getImage(171);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 167, 330);
				}
			}
		} else if ((screen >= 20)) {
			// inTitleMenu chooses the full-screen menu; otherwise a popup box grows in the centre.
			if (inTitleMenu) {
				Bitmap2 bitmap2 = imageBank.getImage(3);
				graphics.drawFull(bitmap2, 0, 0);
				int[] itemImages = { 20, 24, 21, 22, 23 };
				int[] selectedItemImages = { 25, 29, 26, 27, 28 };
				int i1;
				// With showHints, four items are drawn 60 pixels apart from y 120; without it,
				// five items 55 pixels apart from y 80, using image 128 plus the iimenu entry.
				if (showHints) {
					for (i1 = 0; i1 < 4; i1++) {
						if (idleFrames == i1) {
							graphics.setAlpha(255 - animScales[idleFrames] * 100);
							bitmap2 = imageBank.getImage(158);
							graphics.drawScaled(bitmap2, -70, 110 + i1 * 60, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							bitmap2 = imageBank.getImage(153 + i1);
							graphics.drawScaled(bitmap2, 20, 120 + i1 * 60, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							// Alpha is restored right after the highlighted item so the items
							// drawn after it stay opaque.
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(148 + i1);
							graphics.drawFull(bitmap2, 20, 120 + i1 * 60);
						}
					}
				} else {
					for (i1 = 0; i1 < 5; i1++) {
						if (idleFrames == i1) {
							graphics.setAlpha(255 - animScales[idleFrames] * 100);
							bitmap2 = imageBank.getImage(158);
							graphics.drawScaled(bitmap2, -70, 70 + i1 * 55, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							bitmap2 = imageBank.getImage(128 + selectedItemImages[i1]);
							graphics.drawScaled(bitmap2, 20, 80 + i1 * 55, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(128 + itemImages[i1]);
							graphics.drawFull(bitmap2, 20, 80 + i1 * 55);
						}
					}
				}
				if (!showHints) {
					bitmap2 = imageBank.getImage(130);
					graphics.drawFull(bitmap2, 0, 0);
				}
			} else {
				int[] itemImages = { 13, 14, 15, 16 };
				int[] selectedItemImages = { 13, 14, 15, 16 };
				Bitmap2 bitmap2;
				int i2, i1, itemY, menuItem, itemX;
				// the popup box grows by two cells per frame up to 11
				if (popupSize + 2 >= 11) {
					popupSize = 11;
				} else if (popupSize + 2 < 11) {
					popupSize += 2;
				}
				// Centres a box of popupSize cells of 24 pixels: with viewWidth 320 and popupSize
				// 11, x = (320 - 264) >> 1 = 28.
				i2 = (CanvasRenderer.viewWidth - popupSize * 24);
				i1 = (CanvasRenderer.viewHeight - popupSize * 24);
				i2 = (i2 >> 1);
				i1 = (i1 >> 1);
				itemX = i2 + 36 + 37;
				itemY = i1 + 36 + 10;
				drawPanel(198, 24, i2, i1, popupSize, popupSize);
				if (popupSize >= 11) {
					// The item image arrays hold four entries, so itemCount must not exceed 4;
					// rows are 48 pixels apart.
					for (menuItem = 0; menuItem < itemCount; menuItem++) {
						if (idleFrames == menuItem) {
							bitmap2 = imageBank.getImage(selectedItemImages[menuItem] + 256);
							graphics.setAlpha(255 - blinkTick * 80);
							graphics.drawScaled(bitmap2, itemX, itemY - 3 + 5, 1.2f + blinkTick * 0.2f, 1.2f + blinkTick * 0.2f);
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(itemImages[menuItem] + 256);
							graphics.drawFull(bitmap2, itemX, itemY);
						}
						itemY += 48;
					}
				}
			}
		}
	}

	/**
	 * Zeroes the board arrays, fills the row and column step tables (35 and 29 apart), then works
	 * out the screen origin of each cell for layers 1 to 5.
	 */
	void resetBoard() {
		int i1, i2, cellRowNum, cellLeft, i5, boardLayer, cellColNum;
		for (i5 = 0; i5 < 7; i5++) {
			for (i1 = 0; i1 < 10; i1++) {
				for (i2 = 0; i2 < 12; i2++) {
					boardTiles[i5][i1][i2] = 0;
					removalMarks[i5][i1][i2] = 0;
					tileDropOffsets[i5][i1][i2] = 0;
				}
			}
		}
		for (i1 = 0; i1 < 10; i1++) {
			for (i2 = 0; i2 < 12; i2++) {
				topLayer[i1][i2] = 0;
			}
		}
		for (i1 = 0; i1 < rowBaseY.length; i1++) {
			rowBaseY[i1] = i1 * 35;
		}
		for (i1 = 0; i1 < colBaseX.length; i1++) {
			colBaseX[i1] = i1 * 29;
		}
		i1 = boardOffsetX + boardX;
		i5 = boardOffsetY;
		int layerShifts[] = new int[7];
		for (i2 = 0; i2 < 7; i2++) {
			layerShifts[i2] = 3 * i2;
		}
		// screen positions of each column and row, shifted up-left per layer
		for (boardLayer = 1; boardLayer < 6; boardLayer++) {
			i2 = i5 - layerShifts[boardLayer];
			for (cellRowNum = 1; cellRowNum < 9; cellRowNum++) {
				cellLeft = i1 - layerShifts[boardLayer];
				for (cellColNum = 1; cellColNum < 11; cellColNum++) {
					cellX[boardLayer][cellColNum] = cellLeft - boardLayer * 4;
					cellY[boardLayer][cellRowNum] = i2 - boardLayer * 4;
					cellLeft += 28;
				}
				i2 += 35;
			}
		}
	}

	/**
	 * Returns true only once optionsStep reaches 100; every other case advances one step per
	 * call and returns false.
	 */
	boolean updateOptions() {

		switch (optionsStep) {
		case 100:
			return true;
		case 99:
			if (inTitleMenu) {
				enterState(currentStage, true);
				nextState = 10;
			} else {
				enterState(level, false);
				setupRightLayout();
				nextState = 20;
			}
			optionsStep = 100;
			break;
		case 95:
			scales[1] = scales[1] + 0.2f;
			if (scales[1] > 1.5f) {
				optionsStep = 99;
			}
			break;
		case 90:
			scales[0] = scales[0] + 0.2f;
			if (scales[0] > 1.5f) {
				optionsStep = 99;
			}
			break;
		case 80:
			optionsStep = 95;
			// Sound on/off comes from soundOnOpen, the display mode from displayModeOnOpen, and the
			// stream volume from volumeOnOpen.
			soundEnabled = soundOnOpen;
			if (!soundEnabled) {
				soundPlayer.stopMusic();
				soundPlayer.setEnabled(false);
			} else {
				soundPlayer.setEnabled(true);
				if (inTitleMenu) {
					soundPlayer.playMusic(0, true, false);
				} else {
					soundPlayer.playMusic(1, true, false);
				}
			}
			GameSettings.displayMode = displayModeOnOpen;
			volumeSetting = (byte) volumeOnOpen;
			ShangHaiMJ4.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSetting, 0);
			break;
		case 10:
			// Buttons 11 and 12 start a short countdown: choiceDelay goes 1, then 2, 3, 4 on later
			// calls, and the choice is applied when it passes 3; buttons 9, 10 and the slider
			// still work while it counts.
			if (buttonLayer.isPressed(11)) {
				selectedIndex = 0;
				choiceDelay = 1;
			}
			if (buttonLayer.isPressed(12)) {
				selectedIndex = 1;
				choiceDelay = 1;
			}
			if (choiceDelay > 0 && ++choiceDelay > 3) {
				if (selectedIndex == 0) {
					// Button 11 saves settings and grows scale 0; button 12 goes through case 80,
					// which grows scale 1.
					saveSettings();
					optionsStep = 90;
					MahjongGameView.soundPlayer.play(22);
				} else {
					optionsStep = 80;
					MahjongGameView.soundPlayer.play(22);
				}
			} else {
				if (buttonLayer.isPressed(9) || buttonLayer.isPressed(10)) {
					if (buttonLayer.isPressed(9)) {
						soundEnabled = true;
					}
					if (buttonLayer.isPressed(10)) {
						soundEnabled = false;
					}
					if (!soundEnabled) {
						MahjongGameView.soundPlayer.stopMusic();
						MahjongGameView.soundPlayer.setEnabled(false);
					} else {
						MahjongGameView.soundPlayer.setEnabled(true);
						if(inTitleMenu)
							MahjongGameView.soundPlayer.playMusic(0, true, false);
						else
							MahjongGameView.soundPlayer.playMusic(musicTrack, true, false);
					}
				}
				if ((touchMoveX > 0)) {
					if (touchUpX == 0) {
						// volume slider: clamp the touch and map it to a stream volume
						if (buttonLayer.inRect(0, 250, 320, 330)) {
							int sliderX = ByteReader.touchX;
							if (sliderX < 42) {
								sliderX = 42;
							}
							if (sliderX > 220) {
								sliderX = 220;
							}
							sliderX -= 72;
							volumeBarLength = sliderX + 30;
							volumeSetting = (byte) ((volumeBarLength / volumeStep));
							ShangHaiMJ4.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSetting, 0);
						}
					}
				}
			}
			break;
		case 0:
			optionsStep = 10;

			buttonLayer.setCodes(new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15 });

			int[] x = new int[10];
			int[] y = new int[10];
			int[] w = new int[10];
			int[] h = new int[10];

			// Slot 0 gets zero size at a negative x, placed off the view; slots 3 to 6 are the hit
			// areas, and the remaining slots are left zero.
			x[0] = -CanvasRenderer.bufferWidth;
			y[0] = CanvasRenderer.bufferHeight;
			w[0] = 0;
			h[0] = 0;

			x[3] = CanvasRenderer.offsetX + 105;
			y[3] = CanvasRenderer.offsetY + 200;
			w[3] = 80;
			h[3] = 30;

			x[4] = x[3] + 175;
			y[4] = y[3];
			w[4] = 80;
			h[4] = 30;

			x[5] = CanvasRenderer.offsetX + 50;
			y[5] = CanvasRenderer.offsetY + 370;
			w[5] = 70;
			h[5] = 40;

			x[6] = x[4];
			y[6] = y[5];
			w[6] = 70;
			h[6] = 40;

			graphics.setTouchRects(x, y, w, h, false);
			// Called after setTouchRects and reads CanvasRenderer's position, width and height tables.
			buttonLayer.setTouchRects(CanvasRenderer.xPositions, CanvasRenderer.yPositions, CanvasRenderer.touchWidths, CanvasRenderer.touchHeights);
			break;
		}
		return false;
	}

	protected void onTouchMoved(int x, int y) {
		// The button layer is cleared and updated before the synthetic touch and updated again
		// after it; bit 2 of touchFlags is then set.
		buttonLayer.clearTouches();
		buttonLayer.update();
		buttonLayer.touch(x, y);
		buttonLayer.update();
		touchFlags |= 2;
	}

	public int nextRandom(int upperBound) {
		// Masking the sign bit makes the value non-negative, so the result lies in 0..i-1; i must
		// be positive, since 0 throws ArithmeticException.
		return (random.nextInt() & Integer.MAX_VALUE) % upperBound;
	}

	/**
	 * Moves each of ten rows of six 64-pixel tiles up 4 pixels per call; a row at -64 moves to -68
	 * and is sent back to 544 at the bottom.
	 */
	void scrollWaves() {
		Bitmap2 bitmap2 = MahjongGameView.imageBank.getImage(20);
		int i1, i2;
		for (i1 = 0; i1 < 10; i1++) {
			waveRowY[i1] = waveRowY[i1] - 4;
			if (waveRowY[i1] < -64) {
				waveRowY[i1] = 544;
			}
			for (i2 = 0; i2 < 6; i2++) {
				graphics.drawFull(bitmap2, i2 * 64, waveRowY[i1]);
			}
		}
	}


	/**
	 * Advances one step per call and returns true only on the call that resets clearStep to 0.
	 */
	boolean updateStageClear() {
		switch (clearStep) {
			case 0:
				clearWaitTicks = 0;
				tallyStep = 0;
				// A stage not yet cleared scores playerScore + simc*200 + hintsLeft*100, so simc 2, hintsLeft
				// 1 and playerScore 50 give 650; a cleared stage adds nothing and also clears
				// stageSeconds.
				if (stageCleared[stageNumber] == 0) {
					clearBonus = simc * 200;
					hintBonus = hintsLeft * 100;
					tallyTotal = playerScore + clearBonus + hintBonus;
				} else {
					clearBonus = 0;
					hintBonus = 0;
					tallyTotal = 0;
					stageSeconds = 0;
				}
				playerStats.third += tallyTotal;
				playerStats.totalSeconds += stageSeconds;
				setupSingleLayout(160, 240, 160, 240);
				MahjongGameView.soundPlayer.play(6);
				clearStep = 10;
				break;
			case 10:
				// Waits 15 frames, then a stage not yet cleared goes to state 20 and a cleared one to
				// the animation in state 60.
				if (++clearWaitTicks >= 15) {
					if (stageCleared[stageNumber] == 0) {
						clearStep = 20;
					} else {
						clearStep = 60;
					}
				}
				break;
			case 20:
				tallyStep++;
				for (int i = 1; i < 5; i++) {
					// Effect 8 plays when tallyStep reaches 2, 4, 6 and 8, and tallyStep is held at 8.
					if (tallyStep == i * 2) {
						MahjongGameView.soundPlayer.play(8);
					}
				}
				if (tallyStep >= 8) {
					tallyStep = 8;
				}
				break;
			case 60:
				animator.setKind(8);
				clearStep = 70;
				break;
			case 70:
				if (animator.update()) {
					animator.type = 11;
					clearStep = 80;
				}
				break;
			case 80:
				// Message 99 is sent only while interstitialEnabled is set; the state moves to 100 either way.
				if (interstitialEnabled) {
					messageHandler.sendEmptyMessage(99);
				}
				clearStep = 100;
				break;
			case 100:
				clearStep = 0;
				return true;
		}
		return false;
	}


	/*
	 * Runs one step of a mahjong tile-matching state machine each time updateTileMatch is called, using board
	 * arrays indexed by layer, row and column. States 0 and 1 look at the tile under the cursor and
	 * record its top layer, position and kind into slot 0 or slot 1. State 2 compares the two kinds
	 * and starts a countdown in pickCountdown. On a mismatch the game goes back to selection. On a match it
	 * passes through state 6 into state 3, which clears the pair, updates the score counters and calls
	 * findAvailableTiles. updateTileMatch itself never leaves states 0 and 1; it only refreshes the current
	 * pick.
	 */

    int frameCount = 0;

    // Game data objects
    /**
     * 0 and 1 are the two picks, 2 compares them, 3 removes the pair, 4 and 5 count down back to
     * 0, and 6 counts down into 3.
     */
    int pickState;
    boolean matched;
    int layerIndex;
    int stepCount;

    // Logic updates
    void updateTileMatch() {

        // Copies the cursor once so that every read in this step uses the same cell.
        int pickCol = cursorCol;
        int pickRow = cursorRow;
        switch (pickState) {
            // Check selectable tiles (first pick); -3 marks a blocked tile
            case 0:
                // Every occupied layer overwrites the slot, so the highest occupied layer from 1
                // to 5 wins. Checks reach layer pickLayer+1, which means layer 6 must exist.
                for(int pickLayer=1; pickLayer<6; pickLayer++) {
                    if (boardTiles[pickLayer][pickRow][pickCol] != 0) {
                        // Records the layer so that state 3 can clear the right cell.
                        selectedLayer[0] = pickLayer;
                        switch (cursorShiftMode) {
                            case 0:
                                // A tile whose left and right neighbours on the same layer are
                                // both occupied is blocked and gets -3.
                                if(boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0){
                                    selectedCol[0]=pickCol;
                                    selectedRow[0]=pickRow;
                                    selectedKind[0]=-3;
                                }else{
                                    selectedCol[0]=pickCol;
                                    selectedRow[0]=pickRow;
                                    // Kinds 41 to 44 collapse to 41 and kinds 45 to 48 collapse to
                                    // 42, so any two tiles in the same group match. For example,
                                    // 46 and 47 both become 42.
                                    if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[0]=41;
                                    else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[0]=42;
                                    else selectedKind[0]=boardTiles[pickLayer][pickRow][pickCol];
                                }
                                break;
                            case 1:
                                // Mode 1 blocks the tile when the next layer up holds something
                                // one column to the right.
                                if(boardTiles[pickLayer+1][pickRow][pickCol+1] == 0){
                                    if( boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        selectedKind[0]=-3;
                                    }else{
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[0]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[0]=pickCol;
                                    selectedRow[0]=pickRow;
                                    selectedKind[0]=-3;
                                }
                                break;
                            case 2:
                                // Mode 2 blocks the tile when the next layer up holds something
                                // one row down.
                                if(boardTiles[pickLayer+1][pickRow+1][pickCol] == 0){
                                    if( boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        selectedKind[0]=-3;
                                    }else{
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[0]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[0]=pickCol;
                                    selectedRow[0]=pickRow;
                                    selectedKind[0]=-3;
                                }
                                break;
                            case 3:
                                // Mode 3 needs the right, lower and lower-right cells of the next
                                // layer to be empty before the side check runs.
                                if(boardTiles[pickLayer+1][pickRow][pickCol+1] == 0 && boardTiles[pickLayer+1][pickRow+1][pickCol] == 0 && boardTiles[pickLayer+1][pickRow+1][pickCol+1] == 0) {
                                    if(boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        selectedKind[0]=-3;
                                    }else{
                                        selectedCol[0]=pickCol;
                                        selectedRow[0]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[0]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[0]=pickCol;
                                    selectedRow[0]=pickRow;
                                    selectedKind[0]=-3;
                                }
                                break;
                        }
                    }
                }
                // If layer 1 is empty, no layer can have been picked, so the slot is cleared to 0.
                if (boardTiles[1][pickRow][pickCol] == 0)  selectedKind[0] = 0;
                break;

            // Check the second selected tile
            case 1:
                // Same rules as the first pick, but written into slot 1.
                for(int pickLayer=1; pickLayer<6; pickLayer++) {
                    if (boardTiles[pickLayer][pickRow][pickCol] != 0) {
                        selectedLayer[1] = pickLayer;
                        switch (cursorShiftMode) {
                            case 0:
                                if(boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0){
                                    selectedCol[1]=pickCol;
                                    selectedRow[1]=pickRow;
                                    selectedKind[1]=-3;
                                }else{
                                    selectedCol[1]=pickCol;
                                    selectedRow[1]=pickRow;
                                    if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[1]=41;
                                    else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[1]=42;
                                    else selectedKind[1]=boardTiles[pickLayer][pickRow][pickCol];
                                }
                                break;
                            case 1:
                                if(boardTiles[pickLayer+1][pickRow][pickCol+1] == 0){
                                    if( boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        selectedKind[1]=-3;
                                    }else{
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[1]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[1]=pickCol;
                                    selectedRow[1]=pickRow;
                                    selectedKind[1]=-3;
                                }
                                break;
                            case 2:
                                if(boardTiles[pickLayer+1][pickRow+1][pickCol] == 0){
                                    if( boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        selectedKind[1]=-3;
                                    }else{
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[1]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[1]=pickCol;
                                    selectedRow[1]=pickRow;
                                    selectedKind[1]=-3;
                                }
                                break;
                            case 3:
                                if(boardTiles[pickLayer+1][pickRow][pickCol+1] == 0 && boardTiles[pickLayer+1][pickRow+1][pickCol] == 0 && boardTiles[pickLayer+1][pickRow+1][pickCol+1] == 0) {
                                    if(boardTiles[pickLayer][pickRow][pickCol+1] != 0 && boardTiles[pickLayer][pickRow][pickCol-1] != 0 ){
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        selectedKind[1]=-3;
                                    }else{
                                        selectedCol[1]=pickCol;
                                        selectedRow[1]=pickRow;
                                        if( boardTiles[pickLayer][pickRow][pickCol]>=41&&boardTiles[pickLayer][pickRow][pickCol]<=44 ) selectedKind[1]=41;
                                        else if( boardTiles[pickLayer][pickRow][pickCol]>=45&&boardTiles[pickLayer][pickRow][pickCol]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=boardTiles[pickLayer][pickRow][pickCol];
                                    }
                                }else{
                                    selectedCol[1]=pickCol;
                                    selectedRow[1]=pickRow;
                                    selectedKind[1]=-3;
                                }
                                break;
                        }
                    }
                }
                if (boardTiles[1][pickRow][pickCol] == 0)  selectedKind[1] = 0;
                break;

            // Compare the two selected tiles
            case 2:
                // The countdown length decides the delay. pickCountdown is lowered before the test for
                // below zero, so 8 gives nine steps in state 5 and 4 gives five steps in state 6.
                if (selectedKind[0]!=selectedKind[1]) {
                    pickCountdown = 8;
                    pickState = 5;
                }else{
                    pickCountdown = 4;
                    pickState = 6;
                }
                break;

            case 3:
                // Pulls both picks into locals because the loop below overwrites pickState and
                // matched.
                int layer1 = selectedLayer[0];
                int x1 = selectedCol[0];
                int y1 = selectedRow[0];
                int kind1 = selectedKind[0];
                int layer2 = selectedLayer[1];
                int x2 = selectedCol[1];
                int y2 = selectedRow[1];
                int kind2 = selectedKind[1];

                // Scans rows 1 to 8 and columns 1 to 10. The break only leaves the column loop, so
                // the row loop keeps running.
                for(int row=1; row<9; row++){
                    for(int col=1; col<11; col++){
                        if(kind1 == kind2){
                            removalMarks[layer1][y1][x1]=-1;
                            removalMarks[layer2][y2][x2]=-1;
                            // Removal happens on the first scanned cell of layer1 that holds -1,
                            // which at the latest is the first pick's own cell.
                            if(removalMarks[layer1][row][col] == -1){
                                boardTiles[layer1][y1][x1]= 0;
                                boardTiles[layer2][y2][x2]= 0;
                                removalMarks[layer1][y1][x1] = 0;
                                removalMarks[layer2][y2][x2] = 0;
                                pickState = 0;
                                matched = true;
                                break;
                            }
                        }else{
                            // Different kinds end the attempt at once and report no match.
                            pickState = 0;
                            matched = false;
                        }
                    }
                }

                // Successful elimination
                if(matched){
                    // A match takes 2 off tileCount and adds 5 to timeLeft and 100 to playerScore.
                    tileCount-=2;
                    timeLeft+=5;
                    // For example, with blinkCounter at 1 the decrement gives 0, so it stays at 0; with
                    // blinkCounter at 3 and timeLeft still within the limit, it becomes 2.
                    if(--blinkCounter <= 0 || timeLeft > stageTimeLimit)  blinkCounter = 0;
                    playerScore+=100;

                    // Both picked cells lose one count, clamped back to 1 so the value stays
                    // positive.
                    topLayer[y1][x1]--;
                    topLayer[y2][x2]--;
                    if(topLayer[y1][x1]<=0)topLayer[y1][x1]=1;
                    if(topLayer[y2][x2]<=0)topLayer[y2][x2]=1;
                    // Runs only after both cells are cleared, so it sees the board without the
                    // pair.
                    findAvailableTiles();
                }
                break;


            // Count down, then back to selection
            case 4:
                // pickCountdown is lowered before the test, so it must go below zero before selection
                // resumes.
                pickCountdown--;
                if(pickCountdown<0) {
                    pickState = 0;
                }
                break;


            // Mismatch: count down, then back to selection
            case 5:
                // Reached from state 2 on a mismatch, this state lasts nine steps and clears
                // nothing.
                pickCountdown--;
                if(pickCountdown<0)
                    pickState = 0;
                break;

            // Match: count down, then remove the pair
            case 6:
                // Reached from state 2 on a match; the pair is still on the board while this
                // counts down.
                pickCountdown--;
                if(pickCountdown<0){

                    // On the stage equal to level, effectStep is set to 80; on any other stage
                    // selectSprite is reset and the timer is cleared.
                    if(currentStage== level){
                        effectStep = 80;
                    }else{
                        scriptDecoder.reset(selectSprite);
                        effectStep = 0;
                    }
                    // Sets nextState before switching to state 3, so the pair is removed on the
                    // next call to updateTileMatch.
                    nextState = 50;
                    pickState = 3;
                }
                break;

            default:
                break;
        }
    }


	/*
	 * Draws one frame of a tile-stacking board game and provides two small drawing helpers and a setup
	 * routine. drawBoard paints the background, then five stacked tile layers from the
	 * three-dimensional boardTiles grid, with the cursor frame and blinking highlights drawn inside
	 * each layer's pass so higher layers cover them. After the layers come animated markers, a
	 * magnified preview while the board is pressed, the top status bar and a countdown bar with a
	 * minutes:seconds readout. All drawing goes through the shared static graphics, imageBank and
	 * scriptDecoder objects, and nextState picks which overlays appear. drawBoard indexes many array
	 * fields directly, so they must be filled before it runs.
	 */

    /**
     * Column index into the board arrays; the pick logic also reads column cursorCol-1 and cursorCol+1, so the
     * arrays need a spare column on each side.
     */
    int cursorCol;
    int cursorRow;
    int pageTotal;
    /**
     * continuesLeft and totalSeconds are saved to savedValues. continuesLeft is clamped to at least 0 when a round fails, and a
     * positive count offers the continue menu instead of a restart.
     */
    IntTriple playerStats;

    /**
     * The int parameters are not read; everything comes from fields. Draw order matters because
     * each call paints over the ones before it.
     */
    void drawBoard(int digit, int base)
    {
        int offsetX = 0;
        int offsetY = 0;
        // offsetX and offsetY are still 0 here, so boardLeft is boardX + boardOffsetX and topY is
        // boardOffsetY.
        int boardLeft = boardX + boardOffsetX + offsetX;
        int topY = boardOffsetY + offsetY;
        int shardW = 5;
        int shardH = 4;
        // After these steps offsetX is boardOffsetX - 34 and offsetY is boardOffsetY - 39; for example
        // boardOffsetX 40 gives offsetX 6.
        offsetX += boardOffsetX;
        offsetX -= 29;
        offsetX -= shardW;
        offsetY += boardOffsetY;
        offsetY -= 35;
        offsetY -= shardH;
        // Only the first ten slots are filled from boardImageIds, which therefore needs at least ten
        // entries; a tile of kind k uses slot k + 1.
        Bitmap2 sprites[] = new Bitmap2[15];

        for (int i = 0; i < 10; i++)
        {
            int spriteId = boardImageIds[i];
            sprites[i] = imageBank.getImage(spriteId);
        }

        drawBackground();

        graphics.drawFull(sprites[0], boardX - 80, 0);

        int pickLayer1 = selectedLayer[0];
        int pickLayer2 = selectedLayer[1];

        // layerShift[m] is 3 pixels per layer, so layer 5 is drawn 15 pixels up and left of where layer
        // 0 would be.
        int layerShift[] = { 0, 3, 6, 9, 12, 15, 18 };
        int width = 29;
        int height = 35;
        // Layers go from 1 upward, so a higher layer's tiles are painted over the ones beneath.
        for (int m = 1; m < 6; m++)
        {
            int y = topY - layerShift[m];
            // Rows start at 1 and columns at 1, so index 0 is never drawn and the arrays need
            // sizes of at least 9 and 11.
            for (int tileRow = 1; tileRow < 9; tileRow++)
            {
                int xx = boardLeft - layerShift[m];
                for (int tileCol = 1; tileCol < 11; tileCol++)
                {
                    if (boardTiles[m] [tileRow] [tileCol] != 0)
                    {
                        // For a value of 37 this gives kind 3 and number 7; a value of 39 is
                        // clamped to 7 just below.
                        int tileSuit = boardTiles[m] [tileRow] [tileCol] / 10;
                        int tileNumber = boardTiles[m] [tileRow] [tileCol] % 10;
                        // Kind 3 numbers above 7 and kind 4 numbers above 8 reuse the 7th or 8th
                        // frame of their sheet.
                        if (tileSuit == 3 && tileNumber > 7)
                        {
                            tileNumber = 7;
                        }
                        if (tileSuit == 4 && tileNumber > 8)
                        {
                            tileNumber = 8;
                        }

                        // Frames are 43 pixels wide, so number 1 starts at x 0 and number 5 at x
                        // 172.
                        int frameX = (tileNumber - 1) * 43;
                        // Cells step 29 by 35 while frames are 43 by 50, so neighbouring tiles
                        // overlap; each layer also moves 4 pixels up and left per level.
                        graphics.drawRaw(sprites[tileSuit + 1], frameX
                        , 0, 43, 50, xx + layerShiftX[m] * 2 - m * 4, y + layerShiftY[m] * 3 - m * 4 + tileDropOffsets[m] [tileRow] [tileCol]);
                    }
                    xx += width;
                }
                y += height;
            }

            // frame around the tile under the cursor, on its own layer
            if (m == topLayer[cursorRow] [cursorCol] || m == 1 && topLayer[cursorRow] [cursorCol] == 0)
            {
                // cursorShiftMode describes how the next layer up is shifted relative to this one: 0 same, 1
                // left, 2 up, 3 up-left; in any other case cursorShiftMode keeps its old value.
                if (layerShiftX[m] == layerShiftX[m + 1] && layerShiftY[m] == layerShiftY[m + 1])
                {
                    cursorShiftMode = 0;
                }
                else
                if (layerShiftX[m] > layerShiftX[m + 1] && layerShiftY[m] == layerShiftY[m + 1])
                {
                    cursorShiftMode = 1;
                }
                else
                if (layerShiftX[m] == layerShiftX[m + 1] && layerShiftY[m] > layerShiftY[m + 1])
                {
                    cursorShiftMode = 2;
                }
                else
                if (layerShiftX[m] > layerShiftX[m + 1] && layerShiftY[m] > layerShiftY[m + 1])
                {
                    cursorShiftMode = 3;
                }
                // Example: with offsetX 6, boardOffsetX 40, layerShiftX[m] 3 and m 2, this is boardLeft
                // - 58, then + 21 for the layer term.
                int cursorFrameX = boardLeft + offsetX - boardOffsetX + layerShiftX[m] * 2 - 30;
                cursorFrameX += Math.abs(m - 5) * 7;

                int cursorFrameY = offsetY + layerShiftY[m] * 3 - 30;
                cursorFrameY += Math.abs(m - 5) * 7;

                // An empty cursor cell on this layer keeps CURSOR_EMPTY_COLOR.
                int tiletype = CURSOR_EMPTY_COLOR;
                // cursorRow is the row index and cursorCol the column; the checks below read the
                // horizontal neighbours and the cells in the layer above.
                if (boardTiles[m] [cursorRow] [cursorCol] != 0)
                {
                    switch (cursorShiftMode)
                    {
                        case 0:
                            // With no shift, CURSOR_BLOCKED_COLOR needs both left and right neighbours
                            // occupied.
                            if (boardTiles[m] [cursorRow] [cursorCol + 1] != 0 && boardTiles[m] [cursorRow] [cursorCol - 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                            } else
                            {
                                tiletype = CURSOR_FREE_COLOR;
                            }
                            break;

                        case 1:
                            // Shifted left, a tile in the layer above at the next column makes it
                            // CURSOR_BLOCKED_COLOR before the neighbour test runs.
                            if (boardTiles[m + 1] [cursorRow] [cursorCol + 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                                break;
                            }
                            if (boardTiles[m] [cursorRow] [cursorCol + 1] != 0 && boardTiles[m] [cursorRow] [cursorCol - 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                            } else
                            {
                                tiletype = CURSOR_FREE_COLOR;
                            }
                            break;

                        case 2:
                            // Shifted up, a tile in the layer above at the next row makes it
                            // CURSOR_BLOCKED_COLOR.
                            if (boardTiles[m + 1] [cursorRow + 1] [cursorCol] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                                break;
                            }
                            if (boardTiles[m] [cursorRow] [cursorCol + 1] != 0 && boardTiles[m] [cursorRow] [cursorCol - 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                            } else
                            {
                                tiletype = CURSOR_FREE_COLOR;
                            }
                            break;

                        case 3:
                            // Shifted both ways, any of the three covering cells in the layer
                            // above counts; the neighbour test after this can only raise the
                            // result to CURSOR_BLOCKED_COLOR.
                            if (boardTiles[m + 1] [cursorRow] [cursorCol + 1] != 0 || boardTiles[m + 1] [cursorRow + 1] [cursorCol] != 0 || boardTiles[m + 1] [cursorRow + 1] [cursorCol + 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                            } else
                            {
                                tiletype = CURSOR_FREE_COLOR;
                            }
                            if (boardTiles[m] [cursorRow] [cursorCol + 1] != 0 && boardTiles[m] [cursorRow] [cursorCol - 1] != 0)
                            {
                                tiletype = CURSOR_BLOCKED_COLOR;
                            }
                            break;
                    }
                }
                // The 29 by 35 rectangle matches one cell step, placed at the cursor's column and
                // row origins.
                graphics.strokeRect(cursorFrameX + colBaseX[cursorCol], cursorFrameY + rowBaseY[cursorRow], (cursorFrameX + colBaseX[cursorCol]) + 29, (cursorFrameY + rowBaseY[cursorRow]) + 35, tiletype);
            }
            // Drawn inside the layer loop so tiles on higher layers cover the highlight.
            if (pickLayer1 == m)
            {
                int highlightX = boardLeft + offsetX - boardOffsetX + layerShiftX[m] * 2 - 9;
                highlightX += selectedCol[0] * 29;
                highlightX += Math.abs(m - 5) * 7;
                highlightX -= 20;

                int highlightY = offsetY + layerShiftY[m] * 3 - 11;
                highlightY += selectedRow[0] * 35;
                highlightY += Math.abs(m - 5) * 7;
                highlightY -= 20;

                Bitmap2 highlightImages[] = new Bitmap2[2];
                highlightImages[0] = imageBank.getImage(30);
                highlightImages[1] = imageBank.getImage(31);
                int index = 0;
                // First highlight: pickHighlightMode 1 or 6 gives image 30, 4 or 5 gives image 31,
                // anything else gives 2, which is never drawn.
                if (pickHighlightMode == 1)
                {
                    index = 0;
                } else
                {
                    index = 2;
                }
                if (pickHighlightMode == 4)
                {
                    index = 1;
                }
                if (pickHighlightMode == 5)
                {
                    index = 1;
                }
                if (pickHighlightMode == 6)
                {
                    index = 0;
                }
                // Bit 1 of Clock.frameCount makes the highlight show for two ticks and hide for two.
                if (index <= 1 && ((Clock.frameCount & 2) >> 1) != 0)
                {
                    graphics.drawRaw(highlightImages[index], 0, 0, 29, 35, highlightX, highlightY);
                }
            }

            if (pickLayer2 == m)
            {
                int highlightX = boardLeft + offsetX - boardOffsetX + layerShiftX[m] * 2 - 9;
                highlightX += selectedCol[1] * 29;
                highlightX += Math.abs(m - 5) * 7;
                highlightX -= 20;

                int highlightY = offsetY + layerShiftY[m] * 3 - 11;
                highlightY += selectedRow[1] * 35;
                highlightY += Math.abs(m - 5) * 7;
                highlightY -= 20;

                Bitmap2 highlightImages[] = new Bitmap2[2];
                highlightImages[0] = imageBank.getImage(30);
                highlightImages[1] = imageBank.getImage(31);

                int index = 0;

                // Second highlight: only pickHighlightMode 5 (image 31) or 6 (image 30) shows it, so in
                // states 1 and 4 only the first tile blinks.
                if (pickHighlightMode == 5)
                {
                    index = 1;
                } else
                {
                    index = 2;
                }
                if (pickHighlightMode == 6)
                {
                    index = 0;
                }
                if (index <= 1 && ((Clock.frameCount & 2) >> 1) != 0)
                {
                    graphics.drawRaw(highlightImages[index], 0, 0, 29, 35, highlightX, highlightY);
                }
            }

        }

        // markers over the two selected tiles
        if (nextState == 50)
        {
            int pick1Col = selectedCol[0];
            int pick1Row = selectedRow[0];
            int pick2Col = selectedCol[1];
            int pick2Row = selectedRow[1];
            int markerBaseX = boardX - 26;
            // The marker animation advances every frame, but nothing is drawn until effectStep
            // reaches 20; both markers share selectSprite and so show the same frame.
            scriptDecoder.step(selectSprite);
            if (effectStep >= 20)
            {
                // Per layer 1 to 5 the x shift goes 0, -2, -5, -8, -11 and the y offset 31, 29,
                // 26, 23, 20; layers outside 1..5 draw nothing.
                switch (selectedLayer[0])
                {
                    default:
                    break;

                    case 1:
                        drawFigure(selectSprite, layerShiftX[1] + markerBaseX + colBaseX[pick1Col], layerShiftY[1] + 31 + rowBaseY[pick1Row], 0);
                    break;

                    case 2:
                        drawFigure(selectSprite, markerBaseX - 2 + layerShiftX[2] + colBaseX[pick1Col], layerShiftY[2] + 29 + rowBaseY[pick1Row], 0);
                    break;

                    case 3:
                        drawFigure(selectSprite, markerBaseX - 5 + layerShiftX[3] + colBaseX[pick1Col], layerShiftY[3] + 26 + rowBaseY[pick1Row], 0);
                    break;

                    case 4:
                        drawFigure(selectSprite, markerBaseX - 8 + layerShiftX[4] + colBaseX[pick1Col], layerShiftY[4] + 23 + rowBaseY[pick1Row], 0);
                    break;

                    case 5:
                        drawFigure(selectSprite, markerBaseX - 11 + layerShiftX[5] + colBaseX[pick1Col], layerShiftY[5] + 20 + rowBaseY[pick1Row], 0);
                    break;
                }
                switch (selectedLayer[1])
                {
                    default:
                    break;

                    case 1:
                        drawFigure(selectSprite, markerBaseX + layerShiftX[1] + colBaseX[pick2Col], layerShiftY[1] + 31 + rowBaseY[pick2Row], 0);
                    break;

                    case 2:
                        drawFigure(selectSprite, markerBaseX - 2 + layerShiftX[2] + colBaseX[pick2Col], layerShiftY[2] + 29 + rowBaseY[pick2Row], 0);
                    break;

                    case 3:
                        drawFigure(selectSprite, markerBaseX - 5 + layerShiftX[3] + colBaseX[pick2Col], 26 + layerShiftY[3] + rowBaseY[pick2Row], 0);
                    break;

                    case 4:
                        drawFigure(selectSprite, markerBaseX - 8 + layerShiftX[4] + colBaseX[pick2Col], layerShiftY[4] + 23 + rowBaseY[pick2Row], 0);
                    break;

                    case 5:
                        drawFigure(selectSprite, markerBaseX - 11 + layerShiftX[5] + colBaseX[pick2Col], layerShiftY[5] + 20 + rowBaseY[pick2Row], 0);
                    break;
                }
            }
        }
        if (nextState == 60)
        {
            int hint1Col = freeTileCol[matchFirst];
            int hint2Col = freeTileCol[matchSecond];
            int hint1Row = freeTileRow[matchFirst];
            int hint2Row = freeTileRow[matchSecond];
            int hintMarkX = boardX - 46;
            scriptDecoder.step(hintMarker);
            if (autoMatchStep >= 20)
            {
                int hintMarkY = 27;
                // This switch has no default, so for an id outside 1..5 hintMarkX stays boardX - 46
                // and hintMarkY stays 27.
                switch (freeTileLayer[matchFirst])
                {
                    case 1:
                        hintMarkX += layerShiftX[1];
                        hintMarkY = 27 + layerShiftY[1];
                        drawFigure(hintMarker, colBaseX[hint1Col] + hintMarkX, rowBaseY[hint1Row] + hintMarkY, 0);
                    break;

                    case 2:
                        hintMarkX -= 2;
                        hintMarkX += layerShiftX[2];
                        hintMarkY = layerShiftY[2] + 25;
                        drawFigure(hintMarker, colBaseX[hint1Col] + hintMarkX, rowBaseY[hint1Row] + hintMarkY, 0);
                    break;

                    case 3:
                        hintMarkX -= 5;
                        hintMarkX += layerShiftX[3];
                        hintMarkY = layerShiftY[3] + 22;
                        drawFigure(hintMarker, colBaseX[hint1Col] + hintMarkX, rowBaseY[hint1Row] + hintMarkY, 0);
                    break;

                    case 4:
                        hintMarkX -= 8;
                        hintMarkX += layerShiftX[4];
                        hintMarkY = layerShiftY[4] + 19;
                        drawFigure(hintMarker, colBaseX[hint1Col] + hintMarkX, rowBaseY[hint1Row] + hintMarkY, 0);
                    break;

                    case 5:
                        hintMarkX -= 11;
                        hintMarkX += layerShiftX[5];
                        hintMarkY = layerShiftY[5] + 16;
                        drawFigure(hintMarker, colBaseX[hint1Col] + hintMarkX, rowBaseY[hint1Row] + hintMarkY, 0);
                    break;
                }
                // The second marker starts from the same base as the first.
                hintMarkX = boardX - 46;
                hintMarkY = 27;
                switch (freeTileLayer[matchSecond])
                {
                    default:
                    break;

                    case 1:
                        drawFigure(hintMarker, hintMarkX + layerShiftX[1] + colBaseX[hint2Col], hintMarkY + layerShiftY[1] + rowBaseY[hint2Row], 0);
                    break;

                    case 2:
                        drawFigure(hintMarker, hintMarkX - 2 + layerShiftX[2] + colBaseX[hint2Col], hintMarkY - 2 + layerShiftY[2] + rowBaseY[hint2Row], 0);
                    break;

                    case 3:
                        drawFigure(hintMarker, hintMarkX - 5 + layerShiftX[3] + colBaseX[hint2Col], hintMarkY - 5 + layerShiftY[3] + rowBaseY[hint2Row], 0);
                    break;

                    case 4:
                        drawFigure(hintMarker, hintMarkX - 8 + layerShiftX[4] + colBaseX[hint2Col], hintMarkY - 8 + layerShiftY[4] + rowBaseY[hint2Row], 0);
                    break;

                    case 5:
                        drawFigure(hintMarker, hintMarkX - 11 + layerShiftX[5] + colBaseX[hint2Col], hintMarkY - 11 + layerShiftY[5] + rowBaseY[hint2Row], 0);
                    break;
                }
            }
        }
        // enlarged preview of the tile under the cursor while the board is pressed
        if (nextState < 70 && buttonLayer.inRect(boardX + 0, stageBoardTop[stageNumber - 1], boardX + 320, 400) && touchMoveX > 0 && touchUpX == 0)
        {
            int xx;
            int yy;
            int v;
            // The preview is placed from the cursor layer's cellX and cellY entries and raised 50
            // pixels above the tile.
            xx = cellX[topLayer[cursorRow] [cursorCol]] [cursorCol];
            yy = cellY[topLayer[cursorRow] [cursorCol]] [cursorRow];
            yy -= 50;
            v = topLayer[cursorRow] [cursorCol];
            // Nothing is drawn when the cursor's cell on that layer is empty.
            if (boardTiles[v] [cursorRow] [cursorCol] > 0)
            {
                v = boardTiles[v] [cursorRow] [cursorCol];
                int type = v / 10;
                int num = v % 10;

                // The preview uses image type + 21 from imageBank, not the sprites array, and the
                // same 43 by 50 frames scaled 1.5 times to about 64 by 75.
                Bitmap2 imgtemp = imageBank.getImage(type + 21);

                if (type == 3 && num > 7)
                {
                    num = 7;
                }
                if (type == 4 && num > 8)
                {
                    num = 8;
                }
                graphics.drawScaledAt(imgtemp, (num - 1) * 43, 0, 43, 50, xx + boardX, yy, 1.5F, 1.5F);
            }
        }

        Bitmap2 lampImage = imageBank.getImage(283);

        // lampoffset is 0 or 1, so the lamp moves between y -10 and -9 every two ticks.
        int lampoffset = (Clock.frameCount & 3) >> 1;
        int lampBaseY = -10;
        int lampY = lampoffset + lampBaseY;
        graphics.drawScaled(lampImage, 270, lampY, 0.7F, 0.7F);

        graphics.drawFull(sprites[8], 0, 3);

        // Top bar: freeTileCount, pageTotal and playerScore, each followed by an icon from sheet 23.
        drawNumber(40, 7, freeTileCount, 0);
        imageBank.draw(23, 5, 120, 30, 0);
        drawNumber(160, 7, pageTotal, 0);
        imageBank.draw(23, 6, 210, 30, 0);
        drawNumber(230, 7, playerScore, 1);
        graphics.drawFull(sprites[9], 175, 455);

        int hintIcon = 0;
        // hintsLeft icons spaced 30 pixels apart starting at x 240.
        for ( ; hintIcon < hintsLeft; hintIcon++)
        {
            imageBank.draw(23, 4, hintIcon * 30 + 240, 480, 0);
        }
        Bitmap2 imgTimera = imageBank.getImage(50);
        Bitmap2 imgTimerb = imageBank.getImage(51);
        // buttonHover counts frames only in state 20; once it passes 15 (16 frames) one second is
        // taken off timeLeft and stageSeconds goes up by one.
        if (nextState == 20)
        {
            buttonHover++;
        }
        int inctime = 15;
        if (buttonHover > inctime)
        {
            timeLeft -= 1;
            stageSeconds += 1;
            buttonHover = 0;
        }
        // timeLeft stops at 0, but stageSeconds keeps rising on later steps.
        if (timeLeft <= 0)
        {
            timeLeft = 0;
        }
        // Animator 21 is chosen when 60 seconds or fewer remain, otherwise 20; update runs before
        // each draw so the frame is current.
        clockSprite.pos = 1;
        if (timeLeft <= 60)
        {
            clockSprite.bank = 21;
            scriptDecoder.step(clockSprite);
            drawFigure(clockSprite, 16, 480, 0);
        } else
        {
            clockSprite.bank = 20;
            scriptDecoder.step(clockSprite);
            drawFigure(clockSprite, 16, 480, 0);
        }
        // Bar frame: a 6-pixel left cap at x 32, six 20-pixel middle pieces from x 38 to 138, and
        // a 14-pixel right cap at x 158.
        graphics.drawRaw(imgTimera, 0, 0, 6, 18, 32, 460);
        for (int dx = 0; dx < 6; dx++)
        {
            graphics.drawRaw(imgTimera, 6, 0, 20, 18, dx * 20 + 38, 460);
        }

        graphics.drawRaw(imgTimera, 40, 0, 14, 18, 158, 460);
        // time bar and mm:ss readout
        if (stageTimeLimit > 0 && stageTimeLimit <= 600)
        {
            int timestep = 4;
            // count is stageTimeLimit / 4; for stageTimeLimit 600 it is 150, so blinkCounter goes up once
            // every 151 frames in state 20.
            int count = stageTimeLimit / timestep;
            if (nextState == 20)
            {
                timeBarTicks += 1;
            }
            if (timeBarTicks > count)
            {
                blinkCounter += 1;
                timeBarTicks = 0;
            }
            // Once it passes 120 it is held at 130, which empties the fill below.
            if (blinkCounter > 120)
            {
                blinkCounter = 130;
            }
            // The 8-pixel end piece shows only before the first step.
            if (blinkCounter == 0)
            {
                graphics.drawRaw(imgTimerb, 8, 0, 8, 8, 156, 466);
            }
            // The fill covers 119 - 2 * blinkCounter pixels; at blinkCounter 10, u runs 1 to 100,
            // covering x 37 to 136, and at 60 or more nothing is drawn.
            for (int u = 1; u < 121 - blinkCounter * 2; u++)
            {
                graphics.drawRaw(imgTimerb, 0, 0, 2, 8, u * 1 + 36, 466);
            }
            int newtimer = timeLeft;
            Bitmap2 separatorImage = imageBank.getImage(199);
            // Example: timeLeft 125 gives minutesPart 2 and secondsPart 5, shown as 02 and 05 around the separator
            // image.
            int secondsPart = newtimer % 60;
            int minutesPart = newtimer / 60;
            int shownMinutes = minutesPart % 60;
            drawNumber(74, 460, shownMinutes, 2);
            graphics.drawFull(separatorImage, 88, 460);
            drawNumber(116, 460, secondsPart, 2);
        }
        // blinkCount is not changed here; the sprite appears whenever blinkCount is not a multiple
        // of 5.
        if (nextState == 70 && blinkCount % 5 != 0)
        {
            imageBank.draw(24, 4, 56, 203, 0);
        }
    }

    // draws a framed panel from a 3x3 tile sheet and fills its inside with the panel's colour
    void drawPanel(int imageId, int tileSize, int x, int y, int cols, int rows)
    {
        // A missing image draws nothing.
        Bitmap2 frame = imageBank.getImage(imageId);
        if (frame == null)
        {
            return;
        }
        int lastCol = cols - 1;
        int lastRow = rows - 1;
        int rightX = x + lastCol * tileSize;
        int bottomY = y + lastRow * tileSize;
        // Frames 0, 2, 5 and 7 are the corners; 1 and 6 are the top and bottom edges, 3 and 4 the
        // left and right edges.
        graphics.drawSprite(frame, 0, tileSize, tileSize, x, y, 0);
        graphics.drawSprite(frame, 2, tileSize, tileSize, rightX, y, 0);
        graphics.drawSprite(frame, 5, tileSize, tileSize, x, bottomY, 0);
        graphics.drawSprite(frame, 7, tileSize, tileSize, rightX, bottomY, 0);
        int innerX = x + tileSize;
        int edgeX = innerX;
        // Edges fill only the gaps between corners; with cols 4, tileSize 16 and x 0, corners sit
        // at 0 and 48 and top edges at 16 and 32, while cols 2 draws no top edge.
        for (int c = 1; c < lastCol; c++)
        {
            graphics.drawSprite(frame, 1, tileSize, tileSize, edgeX, y, 0);
            graphics.drawSprite(frame, 6, tileSize, tileSize, edgeX, bottomY, 0);
            edgeX += tileSize;
        }
        int innerY = y + tileSize;
        int edgeY = innerY;
        for (int r = 1; r < lastRow; r++)
        {
            graphics.drawSprite(frame, 3, tileSize, tileSize, x, edgeY, 0);
            graphics.drawSprite(frame, 4, tileSize, tileSize, rightX, edgeY, 0);
            edgeY += tileSize;
        }
        // Each pass fills the same rectangle from (innerX, innerY) to (rightX, bottomY); image ids
        // not listed get no fill.
        for (int r = 1; r < lastRow; r++)
        {
            for (int c = 1; c < lastCol; c++)
            {
                switch (imageId)
                {
                    case 28:
                    case 191:
                    case 195:
                        graphics.fillRect(innerX, innerY, rightX - innerX, bottomY - innerY, graphics.argbColor(119, 0, 10));
                    break;

                    case 198:
                        graphics.fillRect(innerX, innerY, rightX - innerX, bottomY - innerY, graphics.argbColor(245, 238, 186));
                    break;

                    case 196:
                        graphics.fillRect(innerX, innerY, rightX - innerX, bottomY - innerY, graphics.argbColor(227, 0, 0));
                    break;
                }
            }
        }
    }

    /**
     * Sets up a new game; it should run before drawBoard uses the fields it prepares.
     */
    public void initGame()
    {
        // Seventeen 1 ms sleeps give a short pause; any exception from sleep is ignored.
        for (int i = 0; i < 17; i++)
        {
            imageBank.getClass();
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e)
            {
            }
        }
        resetBoard();

        playerStats = new IntTriple();

        // playerStats.third stays 3 while labels and chart data load, then returns to 0 before round
        // 1 starts.
        playerStats.third = 3;
        for (int i = 0; i < 5; i++)
        {
            // Copies the first five entries, so each MiscTables array must have at least five.
            labels[i] = MiscTables.ORDINAL_NAMES[i];
            chartScores[i] = MiscTables.defaultChartScores[i];
            labelY[i] = MiscTables.values3[i];
        }
        loadChartData();
        playerStats.third = 0;
        loadRound(1);
    }

    /**
     * Draws three cells 15 pixels apart; for kind 0 or 1, xs[i] and ys[i] pick a 10 by 10 cell,
     * for example 3 and 1 read from source (30, 10).
     */
    void drawGlyphRow(byte[] xs, byte[] ys, int rowLeftX, int rowTopY, int kind)
    {
        Bitmap2 bmp = null;
        int scale = 10;
        if (kind == 0)
        {
            bmp = imageBank.getImage(56);
        }
        else
        if (kind == 1)
        {
            bmp = imageBank.getImage(57);
        }
        else
        {
            scale = 0;
        }
        for (int i = 0; i < 3; i++)
        {
            graphics.drawRaw(bmp, xs[i] * scale, ys[i] * scale, scale, scale, i * 15 + rowLeftX, rowTopY);
        }
    }

	/*
	 * A mahjong game surface that lays out menu buttons for each screen, reads the system volume into
	 * a volume bar, scans a layered board for tiles that can be moved, and steps a small phase machine
	 * that plays an animation, loads or saves chart data, and then opens the title menu. enterState
	 * and enterStageMap both treat the static level value as the stop case. findAvailableTiles fills the
	 * parallel free-tile arrays and freeKindCounts, and leaves the pair count in freePairCount. A loop thread
	 * made in surfaceCreated drives the view, and surfaceChanged fixes the renderer to a 320x480
	 * logical screen.
	 */

    int[][][] boardLayers;

    int volumeBarLength = 0;


    boolean menuOpen = false;

    int dropStep;
    ScriptState[] discorderPile;
    int bannerPos;








    /**
     * Button rectangles go into slots 1 and up of ten-slot arrays, so slot 0 stays zero.
     */
    void enterState(int state, boolean titleMenu) {
        // When state equals level, nothing is laid out and menuOpen ends false.
        if (state == level) {
            gameHeld = false;
            menuOpen = false;
            return;
        }

        inTitleMenu = titleMenu;
        menuOpen = true;
        gameHeld = true;

        if (titleMenu) {
            buttonLayer.setCodes(new int[] {12, 10, 7, 17, 14, 8, 16, 0, 0});
            int yp[] = new int[10];
            int xp[] = new int[10];
            int w[] = new int[10];
            int h[] = new int[10];
            // With hints on there are four buttons 60 apart (y 140 to 320). With hints off there
            // are five buttons 55 apart (y 100 to 320), so the last button sits at y 320 either
            // way.
            if (showHints) {
                xp[1] = 90;
                yp[1] = 140;
                w[1] = 120;
                h[1] = 30;
                xp[2] = 90;
                yp[2] = 200;
                w[2] = 120;
                h[2] = 30;
                xp[3] = 90;
                yp[3] = 260;
                w[3] = 120;
                h[3] = 30;
                xp[4] = 90;
                yp[4] = 320;
                w[4] = 120;
                h[4] = 30;
            } else {
                xp[1] = 90;
                yp[1] = 100;
                w[1] = 120;
                h[1] = 30;
                xp[2] = 90;
                yp[2] = 155;
                w[2] = 120;
                h[2] = 30;
                xp[3] = 90;
                yp[3] = 210;
                w[3] = 120;
                h[3] = 30;
                xp[4] = 90;
                yp[4] = 265;
                w[4] = 120;
                h[4] = 30;
                xp[5] = 90;
                yp[5] = 320;
                w[5] = 120;
                h[5] = 30;
            }

            // The layout is loaded from the renderer's static touch arrays, so setTouchRects must
            // run first for buttonLayer to see these rectangles.
            graphics.setTouchRects(xp, yp, w, h, false);

            buttonLayer.setTouchRects(CanvasRenderer.xPositions, CanvasRenderer.yPositions, CanvasRenderer.touchWidths, CanvasRenderer.touchHeights);


            // Resources are released before title music 0 starts and menu screen 20 is chosen.
            releaseResources();
            soundPlayer.playMusic(0, true, false);
            screen = 20;

            buttonHeight = 20;

        } else {
            // The in-play popup uses four wider, flatter buttons (150x20) centred on x 160,
            // spaced 45 apart from y 175.
            buttonLayer.setCodes(new int[] {12, 10, 7, 17, 14, 8, 16, 0, 0});
            int yp[] = new int[10];
            int xp[] = new int[10];
            int w[] = new int[10];
            int h[] = new int[10];
            xp[1] = 160;
            yp[1] = 175;
            w[1] = 150;
            h[1] = 20;
            xp[2] = 160;
            yp[2] = 220;
            w[2] = 150;
            h[2] = 20;
            xp[3] = 160;
            yp[3] = 265;
            w[3] = 150;
            h[3] = 20;
            xp[4] = 160;
            yp[4] = 310;
            w[4] = 150;
            h[4] = 20;
            graphics.setTouchRects(xp, yp, w, h, false);

            buttonLayer.setTouchRects(CanvasRenderer.xPositions, CanvasRenderer.yPositions, CanvasRenderer.touchWidths, CanvasRenderer.touchHeights);

            // Resets popupSize and leftPage so the popup on screen 20 opens at its first page.
            buttonHeight = 20;
            popupSize = 0;
            screen = 20;
            leftPage = 0;
        }

    }

    /**
     * Opening restarts the curtain from 0 with curtainMode 10. Keeping it closed only zeroes
     * curtainMode.
     */
    void setCurtainOpen(boolean curtainOpen) {
        if (!curtainOpen) {
            curtainMode = 0;
        } else {
            curtainMode = 10;
            curtainOpenAmount = 0;
        }
    }

    /**
     * Resets the animation and scale state, then derives the volume bar from the music stream. volumeStep is
     * the pixel step per volume unit, found by integer division. For example, a max of 15 gives
     * 326/15 = 21, so a volume of 7 draws 147 pixels.
     */
    void initOptions() {
        choiceDelay = 0;
        selectedIndex = 0;
        scales[1] = 1;
        scales[0] = 1;

        optionsStep = 0;
        soundOnOpen = soundEnabled;
        displayModeOnOpen = GameSettings.displayMode;

        volumeOnOpen = ShangHaiMJ4.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVol = ShangHaiMJ4.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // maxVol must be non-zero here, since integer division by zero throws ArithmeticException.
        volumeStep = 326 / maxVol;

        // The bar is capped at 231, at the maximum as below it.
        if (volumeOnOpen >= maxVol || volumeOnOpen * volumeStep >= 231) {
            volumeBarLength = 231;
        } else {
            volumeBarLength = volumeOnOpen * volumeStep;
        }
    }

    // Collects the tiles that are free to move, sorts them by kind and counts the pairs among them.
    void findAvailableTiles() {
        int i;
        // This constant 0 is both the reset value and the "empty cell" test below.
        final int emptyCell = 0;
        freePairCount = emptyCell;
        freeTileCount = emptyCell;

        for (i = 0; i < 43; i++) {
            freeKindCounts[i] = emptyCell;
        }

        int col;
        int row;
        int cellLayer;
        // Rows 1..8 and columns 1..10 only, so the neighbour reads at row+1 and col±1 stay inside
        // the array border.
        for (row = 1; row < 9; row++) {
            for (col = 1; col < 11; col++) {
                cellLayer = topLayer[row][col];
                // Compares this layer's base with the next layer's base. Equal bases give 0,
                // greater X only gives 1, greater Y only gives 2, and both greater gives 3. If
                // none match, scanShiftMode keeps its value from the previous cell or the previous
                // call.
                if (layerShiftX[cellLayer] == layerShiftX[cellLayer + 1] && layerShiftY[cellLayer] == layerShiftY[cellLayer + 1]) {
                    scanShiftMode = emptyCell;
                } else if (layerShiftX[cellLayer] > layerShiftX[cellLayer + 1] && layerShiftY[cellLayer] == layerShiftY[cellLayer + 1]) {
                    scanShiftMode = 1;
                } else if (layerShiftX[cellLayer] == layerShiftX[cellLayer + 1] && layerShiftY[cellLayer] > layerShiftY[cellLayer + 1]) {
                    scanShiftMode = 2;
                } else if (layerShiftX[cellLayer] > layerShiftX[cellLayer + 1] && layerShiftY[cellLayer] > layerShiftY[cellLayer + 1]) {
                    scanShiftMode = 3;
                }

                // Every case needs a non-empty tile with an empty left or right neighbour in its
                // own layer. The cases differ only in which cells of the layer above must also be
                // empty.
                switch (scanShiftMode) {
                    // Case 0 does not look at the layer above at all.
                    case 0:
                        if (boardTiles[cellLayer][row][col] != 0) {
                            if (boardTiles[cellLayer][row][col + 1] == emptyCell || boardTiles[cellLayer][row][col - 1] == emptyCell) {
                                freeTileCount++;
                                freeTileLayer[freeTileCount] = cellLayer;
                                freeTileCol[freeTileCount] = col;
                                freeTileRow[freeTileCount] = row;

                                // Kinds 41..44 all become 41 and kinds 45..48 all become 42, so
                                // any two tiles from the same range count as one kind when pairs
                                // are counted.
                                if (boardTiles[cellLayer][row][col] >= 41 && boardTiles[cellLayer][row][col] <= 44) {
                                    freeTileKind[freeTileCount] = 41;

                                } else if (boardTiles[cellLayer][row][col] >= 45 && boardTiles[cellLayer][row][col] <= 48) {
                                    freeTileKind[freeTileCount] = 42;

                                } else {
                                    freeTileKind[freeTileCount] = boardTiles[cellLayer][row][col];
                                }
                            }
                        }
                        break;
                    // Case 1 also needs the cell one column to the right in the layer above to be
                    // empty.
                    case 1:
                        if (boardTiles[cellLayer][row][col] != 0) {
                            if (boardTiles[cellLayer + 1][row][col + 1] == emptyCell) {
                                if ((boardTiles[cellLayer][row][col + 1] == emptyCell || boardTiles[cellLayer][row][col - 1] == emptyCell)) {
                                    freeTileCount++;
                                    freeTileLayer[freeTileCount] = cellLayer;
                                    freeTileCol[freeTileCount] = col;
                                    freeTileRow[freeTileCount] = row;

                                    if (boardTiles[cellLayer][row][col] >= 41 && boardTiles[cellLayer][row][col] <= 44) {
                                        freeTileKind[freeTileCount] = 41;

                                    } else if (boardTiles[cellLayer][row][col] >= 45 && boardTiles[cellLayer][row][col] <= 48) {
                                        freeTileKind[freeTileCount] = 42;

                                    } else {
                                        freeTileKind[freeTileCount] = boardTiles[cellLayer][row][col];
                                    }
                                }
                            }
                        }
                        break;
                    // Case 2 also needs the cell one row down in the layer above to be empty.
                    case 2:
                        if (boardTiles[cellLayer][row][col] != 0) {
                            if (boardTiles[cellLayer + 1][row + 1][col] == emptyCell) {
                                if ((boardTiles[cellLayer][row][col + 1] == emptyCell || boardTiles[cellLayer][row][col - 1] == emptyCell)) {
                                    freeTileCount++;
                                    freeTileLayer[freeTileCount] = cellLayer;
                                    freeTileCol[freeTileCount] = col;
                                    freeTileRow[freeTileCount] = row;

                                    if (boardTiles[cellLayer][row][col] >= 41 && boardTiles[cellLayer][row][col] <= 44) {
                                        freeTileKind[freeTileCount] = 41;

                                    } else if (boardTiles[cellLayer][row][col] >= 45 && boardTiles[cellLayer][row][col] <= 48) {
                                        freeTileKind[freeTileCount] = 42;

                                    } else {
                                        freeTileKind[freeTileCount] = boardTiles[cellLayer][row][col];
                                    }
                                }
                            }
                        }
                        break;
                    // Case 3 needs the three cells at (row+1, col), (row, col+1) and (row+1,
                    // col+1) in the layer above to be empty.
                    case 3:
                        if (boardTiles[cellLayer][row][col] != 0) {
                            if (boardTiles[cellLayer + 1][row + 1][col] == emptyCell) {
                                if (boardTiles[cellLayer + 1][row][col + 1] == emptyCell && boardTiles[cellLayer + 1][row + 1][col + 1] == emptyCell) {
                                    if ((boardTiles[cellLayer][row][col + 1] == emptyCell || boardTiles[cellLayer][row][col - 1] == emptyCell)) {//發現此牌可以移動
                                        freeTileCount++;
                                        freeTileLayer[freeTileCount] = cellLayer;
                                        freeTileCol[freeTileCount] = col;
                                        freeTileRow[freeTileCount] = row;

                                        if (boardTiles[cellLayer][row][col] >= 41 && boardTiles[cellLayer][row][col] <= 44) {
                                            freeTileKind[freeTileCount] = 41;

                                        } else if (boardTiles[cellLayer][row][col] >= 45 && boardTiles[cellLayer][row][col] <= 48) {
                                            freeTileKind[freeTileCount] = 42;

                                        } else {
                                            freeTileKind[freeTileCount] = boardTiles[cellLayer][row][col];
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }//end of swicth
            }//end of for col
        }//end of for row
        // n counts slot 0 as well, because entries start at index 1. Three free tiles give
        // freeTileCount 3 and n 4.
        final int n = freeTileCount + 1;


        boolean swapped = true;

        int swapKind;
        // Sorts all four parallel arrays together by kind so they stay aligned, and stops early
        // after a pass with no swap. Slot 0 is part of the sort, which is why the counting below
        // skips it.
        for (i = 0; i <= n - 2 && swapped; i++) {//這是Bubble Sort結構    使用Bubble sort 進行排序
            swapped = false;
            for (int j = 0; j <= n - i - 2; j++) {
                if (freeTileKind[j] > freeTileKind[j + 1]) {
                    if (j < n && j >= 0 && j + 1 < n && j + 1 >= 0) {
                        swapKind = freeTileKind[j];
                        final int swapLayer = freeTileLayer[j];
                        final int swapCol = freeTileCol[j];
                        final int swapRow = freeTileRow[j];

                        freeTileKind[j] = freeTileKind[j + 1];
                        freeTileLayer[j] = freeTileLayer[j + 1];
                        freeTileCol[j] = freeTileCol[j + 1];
                        freeTileRow[j] = freeTileRow[j + 1];

                        freeTileKind[j + 1] = swapKind;
                        freeTileLayer[j + 1] = swapLayer;
                        freeTileCol[j + 1] = swapCol;
                        freeTileRow[j + 1] = swapRow;
                    }
                    swapped = true;
                }
            }
        }

        // Counting starts at 1, matching the entries written above.
        for (i = 1; i < n; i++) {
            freeKindCounts[freeTileKind[i]]++;
        }

        // Each kind adds count/2 to freePairCount, so the result is the number of pairs that can be
        // removed now. Three tiles of one kind add 1 and four add 2.
        for (i = 0; i < 43; i++) {
            freePairCount += freeKindCounts[i] >> 1;
        }
    }

    int leftPage;

    /**
     * Stage 80 is used for the stop state. Any other state plays sound 1 and restarts at stage 0
     * with goBackChoice cleared.
     */
    void enterStageMap(int stage) {
        if (stage == level) {
            mapStep = 80;
        } else {
            soundPlayer.playMusic(1, true, false);
            goBackChoice = 0;
            mapStep = 0;
        }
    }


    /**
     * Needs at least eight ScriptState entries in both actorSprites and actorSecondSprites. actorSprites
     * go to position 0 and actorSecondSprites to 10.
     */
    void startTalk(int talkNumber) {
        talkIndex = talkNumber;
        setCurtainOpen(false);
        releaseResources();
        for (int i = 0; i < 8; i++) {
            actorSprites[i].pos = 0;
            actorSecondSprites[i].pos = 10;
        }
        // 160,240 is the centre of the 320x480 logical screen set in surfaceChanged.
        setupSingleLayout(160, 240, 160, 240);
        talkStep = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Maps the real surface size onto a fixed 320x480 logical screen. The view rectangle and
        // the scales are then reset to that logical size.
        graphics.configure(width, height, 320, 480, true);
        CanvasRenderer.offsetX = 0;
        CanvasRenderer.offsetY = 0;
        CanvasRenderer.viewWidth = 320;
        CanvasRenderer.viewHeight = 480;
        CanvasRenderer.scaleX = (float) 320 / CanvasRenderer.logicalWidth;
        CanvasRenderer.scaleY = (float) 480 / CanvasRenderer.logicalHeight;

        if (GameSettings.displayMode == 0)
            graphics.setFontSize(20, true);
        else
            graphics.setFontSize(24, false);

        // The top offset is 0 unless a banner is showing with bannerState below 3. A banner at 3
        // or more is hidden. Any exception here is ignored so the surface change still completes.
        try {
            if (adController != null) {
                graphics.setTopOffset(0);
                if (adController.isBannerShown()) {
                    if (adController.bannerState >= 3) {
                        adController.hideBanner();
                        graphics.setTopOffset(0);
                    } else {
                        graphics.setTopOffset(adBannerHeight);
                    }
                } else
                    graphics.setTopOffset(0);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The loop thread is static and made only once, together with the callback registration,
        // so later surface creations reuse it.
        if (loopThread == null) {
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            loopThread = new GameLoopThread(this);
        }
        // The loop is started and mode 2 set only when runMode is 1.
        if (runMode == 1) {
            loopThread.start();
            setMode(2);
        }

    }

    /**
     * Each call runs one step and returns true only once chartStep reaches 100. The steps are 0 →
     * 12 (wait for the animator) → 10 (load when no save slot) → 20. Phase 30 saves and then moves
     * on to 80 → 100.
     */
    boolean updateChart() {
        int i;
        switch (chartStep) {
            case 0:
                dropStep = -1;
                animator.setKind(7);
                chartStep = 12;
                break;
            // Phase 20 has no case here, so calls return false until other code changes chartStep.
            case 10:
                if (chartEditRow < 0)
                    loadChartData();
                chartStep = 20;
                break;
            case 12:
                if (animator.update()) {
                    chartStep = 10;
                }
                break;

            case 30:


                // The buffer layout is chartScores and labelY as four bytes per value, then
                // chartBlockA, then glyph columns and rows paired for blocks 0 to 4. Reading must follow
                // the same order. For example, five chartScores and five labelY values take 40 bytes
                // before chartBlockA begins.
                if (chartEditRow >= 0) {
                    try {
                        // pack the chart data into one buffer and store it
                        saveBuffer = new byte[256];
                        ByteReader.openRecord("chart_52");

                        int pos = 0;
                        for (i = 0; i < chartScores.length; i++) {
                            ByteReader.writeInt(chartScores[i], saveBuffer, pos);

                            pos += 4;

                        }
                        for (i = 0; i < labelY.length; i++) {
                            ByteReader.writeInt(labelY[i], saveBuffer, pos);
                            pos += 4;

                        }
                        for (i = 0; i < chartBlockA.length; i++) {
                            saveBuffer[pos++] = chartBlockA[i];

                        }

                        for (i = 0; i < chartGlyphCols0.length; i++) {
                            saveBuffer[pos++] = chartGlyphCols0[i];

                        }
                        for (i = 0; i < chartGlyphRows0.length; i++) {
                            saveBuffer[pos++] = chartGlyphRows0[i];
                        }
                        for (i = 0; i < chartGlyphCols1.length; i++) {
                            saveBuffer[pos++] = chartGlyphCols1[i];
                        }
                        for (i = 0; i < chartGlyphRows1.length; i++) {
                            saveBuffer[pos++] = chartGlyphRows1[i];
                        }
                        for (i = 0; i < chartGlyphCols2.length; i++) {
                            saveBuffer[pos++] = chartGlyphCols2[i];
                        }
                        for (i = 0; i < chartGlyphRows2.length; i++) {
                            saveBuffer[pos++] = chartGlyphRows2[i];
                        }
                        for (i = 0; i < chartGlyphCols3.length; i++) {
                            saveBuffer[pos++] = chartGlyphCols3[i];
                        }
                        for (i = 0; i < chartGlyphRows3.length; i++) {
                            saveBuffer[pos++] = chartGlyphRows3[i];
                        }
                        for (i = 0; i < chartGlyphCols4.length; i++) {
                            saveBuffer[pos++] = chartGlyphCols4[i];
                        }
                        for (i = 0; i < chartGlyphRows4.length; i++) {
                            saveBuffer[pos++] = chartGlyphRows4[i];
                        }
                        // Data is written only if it fits under 256 bytes. Overrunning the buffer
                        // throws inside the try, the catch swallows it, and nothing is saved.
                        if (pos < saveBuffer.length) {
                            ByteReader.writeBytes(saveBuffer, pos);
                        }
                        saveBuffer = null;

                    } catch (Exception e) {
                    }
                }
                // The phase moves to 80 whether or not a slot was set or the save succeeded.
                chartStep = 80;
                break;

            case 80:

                animator.type = 10;

                leftPage = 0;
                // If currentStage equals level, enterState clears gameHeld instead of building
                // the title menu, but the phase still moves on to 100.
                enterState(currentStage, true);
                nextState = 10;
                chartStep = 100;
                break;

            // This is the end state; every later call keeps returning true until chartStep is
            // reset elsewhere.
            case 100:
                return true;
        }
        return false;
    }


	/*
	 * A surface view that runs the game's title, ending and chart screens as per-frame state
	 * machines, drawing through static helpers shared by every instance: the image bank, renderer,
	 * sound player, button layer and animator. The update methods advance an integer stage field once
	 * per call and return true only on the frame they hand off, after setting nextState and calling
	 * enterState or loadRound. drawChart reads chartStep, dropStep, chartEditRow and the static chart glyph
	 * arrays to draw the dropping figure and the five-row table. loadRound resets the round state and requests
	 * the images used in play.
	 */

    int cursorX;
    int cursorY;
    int cloudX;
    int cloudY;

    int endingStep;
    int flashColor;

/**
 * Draws nothing while chartStep is 10 or less, and only the waves at phase 12. At any other phase
 * it also advances and draws the dropping figure, and once it has landed it draws the table.
 */
void drawChart() {
        Bitmap2 bitmap = imageBank.getImage(9);
        if (chartStep <= 10) {
            return;
        } else if (chartStep == 12) {
            scrollWaves();
            return;
        } else {
            scrollWaves();
            ScriptState[] spriteSlots = dropSprites;
            spriteSlots[0].pos = 1;
            spriteSlots[0].bank = 17;
            scriptDecoder.step(spriteSlots[0]);
            // dropStep stops at 6, so dropBounceY needs at least seven entries; the tile is drawn
            // at dropBounceY[dropStep] + 5.
            dropStep = dropStep + 1;
            if (dropStep >= 6) {
                dropStep = 6;
            }
            drawFigure(spriteSlots[0], 160, dropBounceY[dropStep] - 15 + 20, 0);
            // The table appears only after the drop reaches its final step and is then redrawn on
            // every later frame.
            if (dropStep == 6) {
                int y = 95;
                int editRow = chartEditRow;
                // A negative chartEditRow skips the highlight but still draws the five table rows
                // below.
                if (editRow >= 0) {
                    if (editRow == 0) {
                        byte[] glyphCols = chartGlyphCols0;
                        // Refill rule for the selected row: a negative glyph column with a glyph row of 0 or
                        // less is set to 3 and the row to 3, so the decrement below does not run
                        // on the same frame.
                        if (glyphCols[0] < 0) {
                            byte[] glyphRows = chartGlyphRows0;
                            if (glyphRows[0] <= 0) {
                                glyphCols[0] = 3;
                                glyphRows[0] = 3;
                            }
                        }
                        // A column that is still negative here has a positive row; it becomes 11
                        // and the row drops by one, so three refills in a row cost one row
                        // each.
                        if (glyphCols[0] < 0) {
                            glyphCols[0] = 11;
                            byte[] glyphRows = chartGlyphRows0;
                            glyphRows[0] = (byte) (glyphRows[0] - 1);
                        }
                    } else if (editRow == 1) {
                        byte[] glyphCols = chartGlyphCols1;
                        if (glyphCols[0] < 0) {
                            byte[] glyphRows = chartGlyphRows1;
                            if (glyphRows[0] <= 0) {
                                glyphCols[0] = 3;
                                glyphRows[0] = 3;
                            }
                        }
                        if (glyphCols[0] < 0) {
                            glyphCols[0] = 11;
                            byte[] glyphRows = chartGlyphRows1;
                            glyphRows[0] = (byte) (glyphRows[0] - 1);
                        }
                    } else if (editRow == 2) {
                        byte[] glyphCols = chartGlyphCols2;
                        if (glyphCols[0] < 0) {
                            byte[] glyphRows = chartGlyphRows2;
                            if (glyphRows[0] <= 0) {
                                glyphCols[0] = 3;
                                glyphRows[0] = 3;
                            }
                        }
                        if (glyphCols[0] < 0) {
                            glyphCols[0] = 11;
                            byte[] glyphRows = chartGlyphRows2;
                            glyphRows[0] = (byte) (glyphRows[0] - 1);
                        }
                    } else if (editRow == 3) {
                        byte[] glyphCols = chartGlyphCols3;
                        if (glyphCols[0] < 0) {
                            byte[] glyphRows = chartGlyphRows3;
                            if (glyphRows[0] <= 0) {
                                glyphCols[0] = 3;
                                glyphRows[0] = 3;
                            }
                        }
                        if (glyphCols[0] < 0) {
                            glyphCols[0] = 11;
                            byte[] glyphRows = chartGlyphRows3;
                            glyphRows[0] = (byte) (glyphRows[0] - 1);
                        }
                    } else if (editRow == 4) {
                        byte[] glyphCols = chartGlyphCols4;
                        if (glyphCols[0] < 0) {
                            byte[] glyphRows = chartGlyphRows4;
                            if (glyphRows[0] <= 0) {
                                glyphCols[0] = 3;
                                glyphRows[0] = 3;
                            }
                        }
                        if (glyphCols[0] < 0) {
                            glyphCols[0] = 11;
                            byte[] glyphRows = chartGlyphRows4;
                            glyphRows[0] = (byte) (glyphRows[0] - 1);
                        }
                    }
                    
                    // The selected row's digits are drawn here at chartEditRow * 40 + 118, the same y
                    // as its row below, so that row is drawn twice. The two cells then mark it at
                    // +105 and +135, e.g. slot 2 gives 198, 185 and 215.
                    if (editRow != 0) {
                        if (editRow != 1) {
                            if (editRow != 2) {
                                if (editRow != 3) {
                                    if (editRow == 4) {
                                        drawGlyphRow(chartGlyphCols4, chartGlyphRows4, 92, editRow * 40 + 118, 0);
                                    }
                                } else {
                                    drawGlyphRow(chartGlyphCols3, chartGlyphRows3, 92, editRow * 40 + 118, 0);
                                }
                            } else {
                                drawGlyphRow(chartGlyphCols2, chartGlyphRows2, 92, editRow * 40 + 118, 0);
                            }
                        } else {
                            drawGlyphRow(chartGlyphCols1, chartGlyphRows1, 92, editRow * 40 + 118, 0);
                        }
                    } else {
                        drawGlyphRow(chartGlyphCols0, chartGlyphRows0, 92, editRow * 40 + 118, 0);
                    }
                    graphics.drawAt(bitmap, 0, 8, 8, 93, chartEditRow * 40 + 105);
                    graphics.drawAt(bitmap, 1, 8, 8, 93, chartEditRow * 40 + 135);
                }
                
                // Each of the five rows sits 40 pixels below the last, from 118 to 278, matching
                // rowY below because y starts at 95 and gains 23.
                drawGlyphRow(chartGlyphCols0, chartGlyphRows0, 92, 118, 0);
                drawGlyphRow(chartGlyphCols1, chartGlyphRows1, 92, 158, 0);
                drawGlyphRow(chartGlyphCols2, chartGlyphRows2, 92, 198, 0);
                drawGlyphRow(chartGlyphCols3, chartGlyphRows3, 92, 238, 0);
                drawGlyphRow(chartGlyphCols4, chartGlyphRows4, 92, 278, 0);
                int index = 0;
                while (index < 5) {
                    String label = digitLabels[index];
                    int rowY = y + 23;
                    Bitmap2 glyphs = imageBank.getImage(56);
                    int length = label.length();
                    for (int i = 0; i < length; i++) {
                        int ch = label.charAt(i);
                        short gx;
                        short gy;
                        // Map the character to its cell in the 12-column glyph sheet
                        byte code = (byte) ch;
                        
                        if (code == '+') {
                            gx = 30;
                            gy = gx;
                        } else if (code >= 'A' && code <= 'Z') {
                            // Letters fill indices 0 to 25 row by row; e.g. 'N' is index 13,
                            // giving column 1 and row 1, so the source is (10, 10).
                            code = (byte) (code - 'A');
                            gx = (short) ((code % 12) * 10);
                            int row = code / 12;
                            gy = (short) (row * 10);
                        } else if (code >= '0' && code <= ';') {
                            // Digits and the next two characters continue at index 26; e.g. '0' is
                            // index 26, which gives (20, 20), and ';' is index 37, which gives
                            // (10, 30).
                            code = (byte) (code - '0');
                            int idx = code + 26;
                            gx = (short) ((idx % 12) * 10);
                            int row = idx / 12;
                            gy = (short) (row * 10);
                        } else {
                            gx = 110;
                            gy = 30;
                        }
                        graphics.drawRaw(glyphs, gx, gy, 10, 10, i * 7 + 50, rowY);
                    }
                    // The row's chartScores value is drawn as a three-place number at x 141, one pixel
                    // below the row's text.
                    drawNumber(141, y + 24, chartScores[index], 3);
                    index++;
                    y = y + 40;
                }
            }
        }
    }

/**
 * Continue-menu state machine kept in continueStep: 0 resets and goes to 20, 20 waits for a
 * choice, 30 to 50 plays animation kind 8, then 80 and 100 pass through one frame each. Returns
 * true only at 100, after setting nextState.
 */
boolean updateContinueMenu() {
        int state = continueStep;
        if (state != 0) {
            if (state == 20) {
                // The menu counts ten entry frames in continueEntryFrames and reads input only after them.
                if (continueEntryFrames < 10)
                    continueEntryFrames++;
                if (continueEntryFrames == 10) {
                    // Button 12 chooses 0 and button 10 chooses 1; if both are pressed on the same
                    // frame the second check wins, so the choice is 1.
                    if (buttonLayer.isPressed(12)) {
                        soundPlayer.play(22);
                        continueChoice = 0;
                        confirmPending = 1;
                    }
                    if (buttonLayer.isPressed(10)) {
                        soundPlayer.play(22);
                        continueChoice = 1;
                        confirmPending = 1;
                    }
                    // After a choice the view refreshes each frame for seven frames, with
                    // blinkTick running 1 to 7, before choice 0 goes on to the animation at 30.
                    // Choice 1 skips it and goes straight to 80.
                    if (confirmPending > 0) {
                        adController.loadBanner();
                        if (++blinkTick > 6) {
                            confirmPending = 0;
                            blinkTick = 0;
                            if (continueChoice == 0) {
                                continueStep = 30;
                            } else {
                                continueStep = 80;
                            }
                        }
                    }
                }
            } else if (state == 30) {
                animator.setKind(8);
                continueStep = 50;
            } else if (state == 50) {
                if (animator.update()) {
                    continueStep = 80;
                }
            } else if (state == 80) {
                continueStep = 100;
            } else if (state == 100) {
                // Choice 0 starts the round at stageNumber and moves to state 18. Choice 1 clears
                // playerStats.continuesLeft and idleFrames and re-enters currentStage, moving to state 10.
                if (continueChoice == 0) {
                    loadRound(stageNumber);
                    nextState = 18;
                } else {
                    playerStats.continuesLeft = 0;
                    idleFrames = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                return true;
            }
        } else {
            continueEntryFrames = 0;
            confirmPending = 0;
            blinkTick = 0;
            continueStep = 20;
        }
        return false;
    }

/**
 * Sets nextState to 0 and mode 3, saves settings and silences every sound. loopStopRequested ends true and
 * the exit and gameHeld flags end false.
 */
public void stopGame() {
        nextState = 0;
        setMode(3);
        loopStopRequested = true;
        saveSettings();
        soundPlayer.stopAll();
        exitRequested = false;
        gameHeld = false;
    }

/**
 * Ending state machine kept in endingStep: 0 initialises, 20 starts animation kind 7, 30 waits for
 * it and then sets up the dialogue line, and 70 scrolls the background while the dialogue plays.
 * 90 and 100 each pass in one frame; 100 re-enters currentStage and returns true.
 */
boolean updateEnding() {
        int state = endingStep;
        if (state != 0) {
            if (state == 20) {
                animator.setKind(7);
                endingStep = 30;
            } else if (state == 30) {
                if (animator.update()) {
                    dialogueBox.setOffset(0, 0);
                    int h = CanvasRenderer.textHeight;
                    dialogueBox.setup(3, 25, h * 2 + 240, 25, h * 2 + 240, 0, 240, 336, 0L, 24, 0);
                    endingStep = 70;
                }
            } else if (state == 70) {
                dialogueBox.updateFlags();
                // Both scroll layers move 2 pixels per frame and jump from 320 to -320. Because
                // cursorY starts at -320 and cursorX at 0, the two stay 320 apart and tile a
                // 640-pixel loop.
                cursorX += 2;
                cursorY += 2;
                cloudTimer += 2;
                frameIndex++;
                if (cursorX >= 320) {
                    cursorX = -320;
                }
                if (cursorY >= 320) {
                    cursorY = -320;
                }
                // Every 75 frames (150 / 2) the offset restarts and a new random pair is drawn for
                // cloudX and cloudY.
                if (cloudTimer >= 150) {
                    cloudTimer = 0;
                    cloudX = nextRandom(3);
                    cloudY = nextRandom(3);
                }
                // frameIndex cycles 0 through 8, nine frames per loop.
                if (frameIndex > 8) {
                    frameIndex = 0;
                }
                if (dialogueBox.isFinished()) {
                    // flashColor starts at 0x01E0 and drops by 5 each frame once the dialogue has
                    // finished, and by a further 10 each frame button 12 is tapped.
                    flashColor -= 5;
                    if (bonusCounter >= 0) {
                        endingTextDone = bonusCounter + 1;
                    }
                }
                if (isButton12Pressed()) {
                    flashColor -= 10;
                    // Leaves the ending only when bonusCounter is 0 and endingTextDone has been set, which
                    // happens above once the dialogue has finished.
                    if (bonusCounter == 0 && endingTextDone != 0) {
                        endingStep = 90;
                    }
                }
            } else if (state == 90) {
                endingStep = 100;
            } else if (state == 100) {
                idleFrames = 0;
                enterState(currentStage, true);
                nextState = 10;
                return true;
            }
        } else {
            bonusCounter = 0;
            flashColor = 0x01E0;
            cursorX = 0;
            cursorY = -320;
            cloudTimer = 0;
            frameIndex = 0;
            // Both buttons start at pos 1 on banks 5 and 6, and actor 1 on pos 11, bank 0.
            for (int i = 0; i < 2; i++) {
                buttons[i].pos = 1;
            }
            buttons[0].bank = 5;
            buttons[1].bank = 6;
            actorSprites[1].pos = 11;
            actorSprites[1].bank = 0;
            popupSize = 0;
            endingTextDone = 0;
            endingStep = 20;
        }
        return false;
    }

/**
 * Releases the bank's images, empties the bank and then asks the runtime for a garbage collection;
 * a later getImage call must request images again.
 */
void releaseResources() {
        imageBank.release();
        imageBank.clear();
        System.gc();
    }

/**
 * Prepares a round: it clears the finished flag and stores round in both stageNumber
 * and unlockedCount before resetting the board.
 */
void loadRound(int round) {
        int k;
        // gameHeld is left to the menu that called this: a load restores its fields while the
        // title menu still holds the session reset of state 10.
        finished = false;
        stageNumber = round;
        unlockedCount = round;
        resetBoard();
        IntTriple state = playerStats;
        // A count of zero or less, as left by the menu's choice 1, starts again at 3 with second
        // cleared; a positive count carries over from the last round.
        if (state.continuesLeft <= 0) {
            state.totalSeconds = 0;
            state.continuesLeft = 3;
        }
        // Pre-load the images used while playing.
        for (k = 0; k < 6; k++) {
            // Only the calls matter here, since the returned bitmaps are discarded: images 31 to
            // 36, 41 to 44, 71, 72 and 50.
            imageBank.getImage(k + 31);
        }
        for (k = 0; k < 4; k++) {
            imageBank.getImage(k + 41);
        }
        for (k = 0; k < 2; k++) {
            imageBank.getImage(k + 71);
        }
        imageBank.getImage(50);
    }

    /**
     * Nothing is released when the surface goes away; releaseResources has to be called
     * separately.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

}

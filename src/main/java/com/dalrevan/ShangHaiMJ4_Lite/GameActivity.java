/*
 * Builds the game's drawing surface and brings the shared engine up before any frame runs. The
 * constructor sets every per-game field, creates a Handler that turns numbered messages into
 * dialogs and ad calls, runs initResources, registers for surface callbacks and creates the loop
 * thread without starting it. initResources wires one shared set of static engine objects into the
 * static fields of BitmapBank, DialogueLine and Animator, restores the sound and block-size
 * settings from the "cfg" record, and allocates sprite slots. drawTile renders one ScriptState
 * through those shared objects, and saveSettings writes the two settings back.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.engine.Bitmap2;
import engine.Cursor;
import engine.Renderer;
import engine.SaveStore;
import engine.SoundEffects;
import settings.GameSettings;

import java.util.Random;

// Main game surface: shared state, startup routine and sprite drawing helper.
public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Assigned in the constructor before initResources runs; initResources, the exit dialog and
	 * infoView all read it, so it must be set first.
	 */
	public static Context appContext;
	// 遊戲主線程2
	public static Thread gameThread2;
	static int loopState;
	// 遊戲運行狀態
	public static boolean gameRunning;
	public static boolean exitRequested;
	public static boolean running;
	static GameSettings regionConfig = new GameSettings(1);
	static SoundEffects soundPlayer = new SoundEffects();
	static SaveStore buttonLayer = new SaveStore();
	// 圖形渲染器
	static Renderer graphics = new Renderer();
	static Cursor cursor2 = new Cursor();
	static BitmapBank imageBank = new BitmapBank();
	static ScriptDecoder actorDrawer = new ScriptDecoder();
	static DialogueLine animPlayer = new DialogueLine();
	static ConfigLoader configLoader = new ConfigLoader();
	static Animator animator = new Animator();
	static int nextState = 0;
	static int[] stateStack = new int[10];
	public static int currentStage = 1;
	public static int stageCount = 8;
	/**
	 * graphics.argbColor is called during class initialization, and static fields initialize in
	 * textual order, so graphics must stay declared above these three constants or the call would
	 * meet a null reference.
	 */
	public static final int TILE_UPPER = graphics.argbColor(250, 0, 0);
	public static final int TILE_PLAIN = graphics.argbColor(0, 199, 47);
	public static final int TILE_LOWER = graphics.argbColor(0, 0, 255);
	static int pointTable[] = new int[8];
	static int counts[] = new int[8];
	/**
	 * Same length, 11, as the instance array scoreHistory.
	 */
	static int savedHistory[] = new int[11];
	/**
	 * labels, labelX and labelY are parallel: entry k of each belongs to the same label, five in
	 * all.
	 */
	static final String[] labels = new String[5];
	static int[] labelX = new int[5];
	static int[] labelY = new int[5];
	static byte[] chartBlockA = new byte[]
			{ 0, 0, 0, 0, 0 };

	public static final String[] digitLabels = new String[]
			{ "1", "2", "3", "4", "5" };
	/**
	 * Each blink array is a separate object with the same starting contents, so changing an
	 * element in one leaves the others as they were.
	 */
	static byte blinkFlags0[] = { 10, 0, 6 };
	static byte blinkFlags1[] = { 10, 0, 6 };
	static byte blinkFlags2[] = { 10, 0, 6 };
	static byte blinkFlags3[] = { 10, 0, 6 };
	static byte blinkFlags4[] = { 10, 0, 6 };

	static byte blinkCounts0[] = { 1, 0, 0 };
	static byte blinkCounts1[] = { 1, 0, 0 };
	static byte blinkCounts2[] = { 1, 0, 0 };
	static byte blinkCounts3[] = { 1, 0, 0 };
	static byte blinkCounts4[] = { 1, 0, 0 };

	static int blinkIndex = 0;

	/**
	 * drawTile reads row index-1 of this table when index is 1, 2 or 3; index 0 reads no row, and
	 * any index above 3 would run past the three rows and throw.
	 */
	static final int offsetTable[][] =
			{ { 0, 0, 0 }, { -80, -80, -80 },
					{ 200, -100, -100 } };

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
	private AdManager gameThread;
	private Paint paint;
	public ProgressDialog loadingDialog;
	int touchX;
	int touchY;
	int touchState;
	public int difficulty;
	public Handler messageHandler;
	int tick;
	byte blockSize;
	byte[] onlineState;
	byte buffer[];
	int dirtyFlags;
	boolean paused;
	int pendingAction;
	int frameIndex;
	int baseOffset;
	int musicVolume;
	float scales[];
	int animationTick;
	int cursor;
	int animFrame;
	int selectedIndex;
	int mode;
	int discardIndex;
	int comboLimit;
	int dice;
	int lastDir;
	int comboCount;
	boolean finished;
	boolean confirmed;
	int scrollDeltaY;
	final int[] menuKeys;
	int countdown;
	int lastIndex;
	int[] historyValues;
	boolean needsLayout;
	boolean needsRedraw;
	Random random;
	byte directions[];
	boolean dragging;
	boolean soundEnabled;
	boolean gameOver;
	/**
	 * tileBoard, tileBackup and tileShuffle share one 7 by 10 by 12 shape, matching the 7 entries
	 * of layerOffsetX, the 10 of rowHeights and the 12 of columnHeights.
	 */
	int[][][] tileBoard;
	int[][][] tileBackup;
	int[][][] tileShuffle;
	int[][] topLayer;
	int layoutIndex;
	int boardIndex;
	int boardVariant;
	/**
	 * selectRow, selectCol, selectLayer and selectTile have two entries each, one per picked tile,
	 * read at the same index.
	 */
	int[] selectRow;
	int[] selectCol;
	int[] selectLayer;
	int[] selectTile;
	int[] layerOffsetX;
	int[] layerOffsetY;
	int tileCount;
	int pairCount;
	int[] columnHeights;
	int[] rowHeights;
	int[][] layerColumns;
	int[][] layerRows;
	int menuCount;
	int baseBonus;
	int hintsLeft;
	int shiftX;
	int hoverIndex;
	int moveDelta;
	int slideMode;
	int actorIndex;
	int pointsDelta;
	int bonusPoints;
	int animSpeed;
	int curCell;
	boolean boardCleared;
	ScriptState[] playerActors;
	ScriptState[] opponentTiles;
	int currentPlayer;
	int kongDrawCount;
	int pageIndex;
	int boardOffsetX;
	int[] scoreHistory;
	boolean historyDirty;
	int baseY;
	/**
	 * moveRow, moveCol, moveLayer and moveTile are parallel 80-entry arrays indexed together.
	 */
	int[] moveRow;
	int[] moveCol;
	int[] moveLayer;
	int[] moveTile;
	int hoverTile;
	int hoverMenu;
	int cellIndex;
	int[] tileKinds;
	int cellCount;
	int activeCount;
	int timerX;
	int timerY;
	int timerValue;
	int lastTileKind;
	int timeBonus;
	GameLogic logic;
	ScriptState[] handSlotsA;
	ScriptState[] discardPile;
	ScriptState[] bullets;
	ScriptState cursorSprite;
	ScriptState[] leftMelds;
	ScriptState[] discards;
	ScriptState[] topMelds;
	ScriptState[] bottomMelds;
	ScriptState hintSprite;
	ScriptState[] enemies;
	ScriptState[] buttons;
	ScriptState[] opponentTiles2;
	ScriptState selectSprite;
	ScriptState shadowSprite;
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
	int gameStage;
	int errorCode;
	int[] rowOffsets;
	int[] rankScores;
	int[] rankTimes;
	int pickedSlot;
	int targetSlot;
	int hintCount;
	int menuPage;
	int[] startX;
	int[] startY;
	int[] endX;
	int[] endY;
	int[] pathX;
	int[] pathY;
	int[] stepX;
	int[] stepY;
	int[] lineLength;
	int[] lineFrame;
	int[] pathPoints;
	int[] pathCount;
	int[] starX;
	int[] starY;
	byte[] starOrder;
	int menuOffset;
	int bannerIndex;
	int starFrame;
	byte[] replayData;
	int replayIndex;
	int letterboxY;
	int flashTimer2;
	int flashPhase;
	int effectCursor;
	int clearedPairs;
	final int keyCodes[];
	int levelCount;
	int subState;
	int dragX;
	int blinkState;
	int blinkCount;
	int dropTarget;
	int bonusCounter;
	int hasSecond;
	int bonusMultiplier;
	int bonusTotal;
	int charCount;
	int[] optionX;
	int[] optionY;
	int[] bounceFrames;
	int charIndex;
	int fontSize;
	int fontStyle;
	int fontColor;
	int gamePhase;
	int drawState;
	int shakeX;
	int shakeY;
	int saveSlot;
	int[] handIds;
	int screen;
	int itemCount;
	int idleFrames;
	int[] messageIds;
	final int[] messageWidths;
	int bitmapIndex;
	int delayFrames;
	int iconFrame;
	int blinkCounter;
	int buttonHover;
	int bonusState;
	int buttonCount;
	int buttonIndex;
	int buttonState;
	int connectedFlag;
	int buttonHeight;
	int blinkTimer;
	ShangHaiMJ4 activity;
	private SurfaceHolder surfaceHolder;

	public GameActivity(ShangHaiMJ4 activity) {
		super((Context) activity);

		this.difficulty = 1;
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
					new AlertDialog.Builder(GameActivity.appContext)
							// 設定對話框標題
							.setTitle("\u96e2\u958b\u904a\u6232")
							// 設定顯示的文字
							.setMessage("\u662f\u5426\u78ba\u5b9a\u96e2\u958b\u904a\u6232 ?")
							// 設定結束對話框的按鈕
							.setPositiveButton("\u662f",
									new ExitClickListener(GameActivity.this))
							// 設定取消對話框的按鈕
							.setNegativeButton("\u5426",
									new ButtonClickListener(GameActivity.this))
							// 設定取消鍵，按下會觸發CancelListener()函式的動作
							.setOnCancelListener(
									new CancelListener(GameActivity.this))
							.show(); // 顯示出這個對話框

					msg.what = 10;

					break;
				case 6:
					// gameThread is assigned in initResources from ShangHaiMJ4.instance.adManager,
					// so messages 6, 7 and 99 rely on that manager having been non-null when the
					// constructor ran.
					gameThread.showBanner();
					break;
				case 7:
					gameThread.hideBanner();
					break;
				case 8:
					showLoadingDialog();
					break;
				case 99:
					gameThread.loadInterstitial();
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
		this.blockSize = 3;
		this.onlineState = new byte[1];
		this.buffer = new byte[1];
		this.dirtyFlags = 0;
		this.paused = false;
		this.pendingAction = 0;
		this.frameIndex = 0;
		this.baseOffset = 0;
		this.musicVolume = 0;
		this.scales = new float[] { 1.0f, 1.0f };
		this.animationTick = 0;
		this.cursor = 0;
		this.animFrame = 0;
		this.selectedIndex = 0;
		this.mode = 0;
		this.discardIndex = 0;
		this.comboLimit = 0;
		this.dice = 0;
		this.lastDir = 0;
		this.comboCount = 0;
		this.finished = false;
		this.confirmed = false;
		this.scrollDeltaY = 0;
		this.menuKeys = new int[] { 12, 10, 7, 17, 14, 8, 16 };
		this.countdown = 0;
		this.lastIndex = 0;
		this.historyValues = new int[10];
		this.needsLayout = true;
		this.needsRedraw = true;
		this.random = new Random();
		this.directions = new byte[] { 1, 0, 3 };
		this.dragging = false;
		this.soundEnabled = true;
		this.gameOver = false;

		this.tileBoard = new int[7][10][12];
		this.tileBackup = new int[7][10][12];
		this.tileShuffle = new int[7][10][12];
		this.topLayer = new int[10][12];
		this.layoutIndex = 1;
		this.boardIndex = 1;
		this.boardVariant = 0;
		this.selectRow = new int[2];
		this.selectCol = new int[2];
		this.selectLayer = new int[2];
		this.selectTile = new int[2];
		this.layerOffsetX = new int[7];
		this.layerOffsetY = new int[7];
		this.tileCount = 0;
		this.pairCount = 0;
		this.columnHeights = new int[12];
		this.rowHeights = new int[10];
		this.layerColumns = new int[7][12];
		this.layerRows = new int[7][10];
		this.menuCount = 0;
		this.baseBonus = 0;
		this.hintsLeft = 3;
		this.shiftX = 0;
		this.hoverIndex = 0;
		this.moveDelta = 0;
		this.slideMode = 0;
		this.actorIndex = 0;
		this.pointsDelta = 0;
		this.bonusPoints = 0;
		this.animSpeed = 0;
		this.curCell = 0;
		this.boardCleared = false;
		this.playerActors = new ScriptState[8];
		this.opponentTiles = new ScriptState[8];
		this.currentPlayer = 0;
		this.kongDrawCount = 0;
		this.pageIndex = 0;
		this.boardOffsetX = 0;
		this.scoreHistory = new int[11];
		this.historyDirty = false;
		this.baseY = 0;
		this.moveRow = new int[80];
		this.moveCol = new int[80];
		this.moveLayer = new int[80];
		this.moveTile = new int[80];
		this.hoverTile = 0;
		this.hoverMenu = 0;
		this.cellIndex = 0;
		this.tileKinds = new int[43];
		this.cellCount = 0;
		this.activeCount = 0;
		this.timerX = 33;
		this.timerY = 118;
		this.timerValue = 0;
		this.lastTileKind = -1;
		this.timeBonus = 0;
		this.logic = new GameLogic();
		this.handSlotsA = new ScriptState[10];
		this.discardPile = new ScriptState[10];
		this.bullets = new ScriptState[10];
		this.cursorSprite = new ScriptState();
		this.leftMelds = new ScriptState[10];
		this.discards = new ScriptState[10];
		this.topMelds = new ScriptState[10];
		this.bottomMelds = new ScriptState[10];
		this.hintSprite = new ScriptState();
		this.enemies = new ScriptState[10];
		this.buttons = new ScriptState[10];
		this.opponentTiles2 = new ScriptState[10];
		this.selectSprite = new ScriptState();
		this.shadowSprite = new ScriptState();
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
		this.gameStage = 0;
		this.errorCode = 0;
		// rowOffsets[k] equals k*64 for k from 0 to 15, so entry 3 is 192.
		this.rowOffsets = new int[] { 0, 64, 128, 192, 256, 320, 384, 448, 512, 576, 640, 704, 768, 832, 896, 960 };
		this.rankScores = new int[5];
		this.rankTimes = new int[5];
		this.pickedSlot = 0;
		this.targetSlot = 0;
		this.hintCount = 0;
		this.menuPage = 0;
		this.startX = new int[2];
		this.startY = new int[2];
		this.endX = new int[2];
		this.endY = new int[2];
		this.pathX = new int[2];
		this.pathY = new int[2];
		this.stepX = new int[2];
		this.stepY = new int[2];
		this.lineLength = new int[2];
		this.lineFrame = new int[2];
		this.pathPoints = new int[12];
		this.pathCount = new int[2];
		// starX and starY give six points; starOrder starts as the identity order 0 to 5.
		this.starX = new int[] { 145, 232, 40, 130, 110, 30 };
		this.starY = new int[] { 140, 110, 190, 230, 310, 260 };
		this.starOrder = new byte[] { 0, 1, 2, 3, 4, 5 };
		this.menuOffset = 0;
		this.bannerIndex = 0;
		this.starFrame = 0;
		this.replayData = null;
		this.replayIndex = 0;
		this.letterboxY = 240;
		this.flashTimer2 = 0;
		this.flashPhase = 0;
		this.effectCursor = 0;
		this.clearedPairs = 0;
		this.keyCodes = new int[] { 4, 0, 8, 4, 10, 7, 12, 12, 16, 15 };
		this.levelCount = 0;
		this.subState = 0;
		this.dragX = 0;
		this.blinkState = 0;
		this.blinkCount = 0;
		this.dropTarget = 0;
		this.bonusCounter = 0;
		this.hasSecond = 0;
		this.bonusMultiplier = 0;
		this.bonusTotal = 0;
		this.charCount = 0;
		this.optionX = new int[] { 60, 140, 210 };
		this.optionY = new int[] { -10, -30, 10 };
		// Rises from 0 to 4 and falls back over nine steps, so a pass through it ends on the frame
		// it began with.
		this.bounceFrames = new int[] { 0, 1, 2, 3, 4, 3, 2, 1, 0 };
		this.charIndex = 0;
		this.fontSize = 0;
		this.fontStyle = 0;
		this.fontColor = 0;
		this.gamePhase = 0;
		this.drawState = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.saveSlot = -1;
		this.handIds = new int[] { -35, -25, 5, 15, 5, 10, 15 };
		this.screen = 0;
		this.itemCount = 6;
		this.idleFrames = 0;
		// messageIds and messageWidths are parallel, ten entries each.
		this.messageIds = new int[] { 175, 21, 22, 23, 24, 25, 26, 27, 182, 181 };
		this.messageWidths = new int[] { 110, 110, 125, 90, 90, 95, 110, 115, 105, 115 };
		this.bitmapIndex = 0;
		this.delayFrames = 0;
		this.iconFrame = 0;
		this.blinkCounter = 0;
		this.buttonHover = 0;
		this.bonusState = 0;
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
		// gameThread2 receives this view only after all fields and resources are ready; it is
		// created here but not started.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		gameThread2 = new GameLoopThread(this);
	}

	/**
	 * Runs from the constructor. Exceptions from the store, key table and sound setup block are
	 * printed and startup continues, so a failure there does not stop settings, images, sprites or
	 * labels from being prepared.
	 */
	private void initResources() {
		int i;

		running = false;
		exitRequested = false;
		buttonLayer.reset();
		if (!gameRunning) {
			gameRunning = true;
		}

		// Replaces the constructor's activity with ShangHaiMJ4.instance, which must be non-null
		// here because adManager is later read from it.
		activity = ShangHaiMJ4.instance;
		try {
			this.introStep2 = 0;
			this.dragging = false;
			this.setMode(1);
			this.resetTiles(new int[10], new int[10], new int[10], new int[10]);
			buttonLayer.setContext(appContext);
			// 設定螢幕邊界
			buttonLayer.setBounds(0,
					Renderer.screenWidth,
					Renderer.screenHeight,
					Renderer.viewWidth,
					Renderer.viewHeight);
			// 設定按鍵對應表
			buttonLayer.setKeyTable(new int[] { 12, 14, 7, 17, 10, 8, 16, 10 });
			int indices[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
					23, 24, 25, 26, 27, 28, 29 };
			soundPlayer.init(appContext, indices);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		int byteArrayLength;
		byteArrayLength = this.directions.length;
		// The existence check is taken before reading so the defaults below apply only when no
		// "cfg" record was found; byte 0 holds the sound flag, byte 2 the block size, and byte 1
		// stays as read.
		boolean needsInitialization = !SaveStore.exists("cfg");
		SaveStore.read(directions, directions.length);
		// 預設儲存
		if (needsInitialization) {
			this.directions[0] = 1;
			this.directions[2] = 3;
		}
		// Any stored value other than 1 in byte 0 turns sound off.
		if (this.directions[0] == 1) {
			soundEnabled = true;
		} else {
			soundEnabled = false;
		}
		// On first run this is the default 3.
		this.blockSize = this.directions[2];
		soundPlayer.reset();

		// The player is reset before the restored flag is applied, so its enabled state follows
		// soundEnabled.
		soundPlayer.setEnabled(soundEnabled);

		// Determine the region from the SIM country.
		if (GameSettings.region < 0) {
			// "phone" is the telephony service name and SIM state 5 is the ready state, so the
			// country code is read only from a ready SIM; any code other than "tw", or no ready
			// SIM, leaves region unchanged.
			TelephonyManager telephony = (TelephonyManager) appContext.getSystemService("phone");
			if (telephony.getSimState() == 5) {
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
		cursor2.start();
		cursor2.setInterval(30L);

		// DialogueLine reads its collaborators from static fields shared by every instance; they
		// are set here before animPlayer.loadMessage is called below.
		DialogueLine.renderer = graphics;
		DialogueLine.bitmapBank = imageBank;
		DialogueLine.timer = cursor2;
		DialogueLine.store = buttonLayer;
		animPlayer.textSpeed = 1;
		animPlayer.textScale = 1;
		animPlayer.textColor = 16777216;
		animPlayer.currentLine = null;
		animPlayer.nextLine = null;

		ScriptDecoder.actionData = null;
		// actionData is static, so every ScriptDecoder shares the contents loaded from "/act.bin"
		// through the store.
		ScriptDecoder.actionData = buttonLayer.loadResource("/act.bin");

		// Load miscellaneous configuration.
		configLoader.loadMiscData(buttonLayer);

		// Initialize the animation effect system.
		Animator.renderer = graphics;
		Animator.bitmapBank = imageBank;
		animator.type = 11;

		animator.type = 10;

		// Allocate sprite slots.
		for (i = 0; i < 8; i++) {
			// drawTile returns on a null state, so a slot left unallocated would simply not be
			// drawn; playerActors and opponentTiles have 8 slots, the other arrays 10.
			this.playerActors[i] = new ScriptState();
			this.opponentTiles[i] = new ScriptState();
		}

		for (i = 0; i < 10; i++) {
			this.leftMelds[i] = new ScriptState();
			this.discards[i] = new ScriptState();

			this.handSlotsA[i] = new ScriptState();
			this.discardPile[i] = new ScriptState();

			this.bottomMelds[i] = new ScriptState();
			this.buttons[i] = new ScriptState();

			this.bullets[i] = new ScriptState();
			this.opponentTiles2[i] = new ScriptState();

			this.topMelds[i] = new ScriptState();
			this.enemies[i] = new ScriptState();

		}
		// Load label strings.
		actLabel = animPlayer.loadMessage(4);
		assetName = animPlayer.loadMessage(23);

		byteArrayLength = buffer.length;
		needsInitialization = !SaveStore.exists("SMJ4_Online_State");
		SaveStore.read(buffer, buffer.length);
		// 預設儲存
		if (needsInitialization) {
			this.onlineState[0] = 0;
		}

		// onlineState[0] ends up holding the first byte read for the "SMJ4_Online_State" record.
		this.onlineState[0] = buffer[0];

		nextState = 0;

		// The Handler's banner and interstitial messages go through this ad manager.
		gameThread = ShangHaiMJ4.instance.adManager;
		infoView = new TextView(GameActivity.appContext);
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
	 * Mirrors the load in initResources: the sound flag goes to byte 0 as 1 or 0, blockSize to
	 * byte 2, byte 1 is written back as read, and the whole array is written in one call.
	 */
	private void saveSettings() {
		SaveStore.exists("cfg");
		if (soundEnabled) {
			this.directions[0] = 1;
		} else {
			this.directions[0] = 0;
		}
		this.directions[2] = this.blockSize;

		SaveStore.write(this.directions, this.directions.length);
	}

	/**
	 * Draws one ScriptState at x, y shifted by its loopStart and loopEnd; a null state draws
	 * nothing. An instrument above 1000 marks an effect whose id is instrument-1000, so 1005 draws
	 * effect 5: index 0 uses drawTileEffect and a positive index uses drawTintedEffect. Smaller
	 * instruments draw as bitmaps chosen by the flag bits.
	 */
	static void drawTile(ScriptState state, int x, int y, int index) {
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

		if (state.instrument > 1000) {
			if (index > 0) {
				// The effect globals are zeroed just before the tinted draw so values left by an
				// earlier call are not used.
				BitmapBank.effectMode = 0;
				BitmapBank.effectStep = 0;
				BitmapBank.effectPhase = 0;
				imageBank.drawTintedEffect(state.instrument - 1000, state.volume,
						x + state.loopStart, y + state.loopEnd,
						state.channel, 1, 0);
			} else {
				imageBank.drawTileEffect(
						state.instrument - 1000,
						state.volume,
						x + state.loopStart, y + state.loopEnd,
						state.channel);
			}

		} else {
			// Bit 8 is tested before bit 2, so a state with both set takes the layered draw with
			// pitchStart and pitchEnd and returns.
			int mirrorFlag = state.flags & 8;

			if (mirrorFlag != 0) {

				imageBank.drawLayeredBitmap(
						state.instrument,
						state.pitchStart,
						state.pitchEnd,
						state.tempo,
						state.targetLevel,
						x + state.loopStart, y + state.loopEnd, 0,
						state.channel);
				return;
			}
			// With bit 2 clear a plain bitmap is drawn at volume, tempo and targetLevel; with it
			// set the layered draw gets 0 and volume*targetLevel instead, so volume 3 and
			// targetLevel 2 pass 6.
			if ((2 & state.flags) == 0) {
				Bitmap2 bitmap = imageBank.getBitmap(state.instrument, state.channel);
				BitmapBank.renderer.drawBitmap(
						bitmap,
						state.volume,
						state.tempo,
						state.targetLevel,
						x + state.loopStart,
						y + state.loopEnd);
			} else {
				imageBank.drawLayeredBitmap(
						state.instrument,
						0,
						state.volume *
						state.targetLevel,
						state.tempo,
						state.targetLevel,
						x + state.loopStart, y + state.loopEnd, 0,
						state.channel);
			}
		}
	}

	/**
	 * The answer comes only from the store's records through hasRecord(12, 2), not from any field
	 * of this class.
	 */
	static boolean hasStoredGame() {
		return buttonLayer.hasRecord(12, 2);
	}

}

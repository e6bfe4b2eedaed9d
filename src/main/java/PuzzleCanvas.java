/*
 * Runs a puzzle game's phone screen as a state machine: the byte state picks both the drawer in
 * paint and the key handler in dispatchKey, and handlers move between states and then repaint. All
 * drawing goes into one off-screen image through backGraphics and drawSprite, and paint copies
 * that image to the screen; repaintSilently skips the state's drawer so that small updates drawn
 * by a handler stay visible. Key presses, key releases, soft-key commands and REPAINT ticks from
 * refresh all reach dispatchKey as an event kind plus a key code. Level fetching runs on its own
 * thread through run and loadLevel, while network timeouts are counted one tick per handler call.
 * Subclasses supply the board drawing and input, board images, saving, loading and the solved
 * check.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 逻辑游戏
 */
public abstract class PuzzleCanvas extends Canvas implements CommandListener, StateListener, Runnable {

	public static final boolean debugMode = false;
	public static final boolean verbose = false;
	public static final boolean traceEnabled = false;
	public static final boolean releaseBuild = true;

	public static final int UNIT = 1;
	/**
	 * Sent with the answer by submitCheck; reset to 0 on entering the level list and on restart.
	 */
	protected int elapsedSeconds = 0;
	/**
	 * Copied from lastState each time the board state 4 is entered.
	 */
	protected int prevState = 0;
	protected int lastState = 0;

	protected int STATE_MENU = 1;
	protected int STATE_CHOICE = 2;
	protected byte state = 0;
	/**
	 * Set just before entering the board state 4: 1 for a fresh level or a restart, 5 after
	 * loading a save or after declining the title return from the board, 4 when coming back from a
	 * menu screen.
	 */
	protected byte pendingState = 1;
	protected byte option;
	/**
	 * Makes the "no" answer of the title-return confirm (state 8) go back to the board instead of
	 * the menu list.
	 */
	protected boolean backToBoard;

	// ============ for start screen
	protected byte startFocus = 0;
	// ============ for game menu screen
	protected short menuCursor = 0;
	/**
	 * 1 asks drawGameMenu to draw the pressed highlight once; drawGameMenu then sets it back to 0.
	 */
	protected byte listMode = 0;
	// ============ for level selection screen
	protected short timeUnits = 0;
	/**
	 * Level list paging keeps currentLevel == pageStart + rowInPage - 1 and pageOffset ==
	 * pageStart - 1, with rowInPage in 1..pageSize; the scroll thumb top is derived from
	 * pageOffset.
	 */
	protected short levelCount;
	protected short pageSize;
	protected short pageHeight;
	protected short scrollThumbLen;
	protected short scrollStep;
	protected short pageStart;
	protected short rowInPage;
	protected short currentLevel;
	protected short pageOffset;
	/**
	 * 1 after a select press in the level list, so the selected row is drawn on blue once before
	 * being reset to 0.
	 */
	protected byte pendingRedraw = 0;
	// ============ for sub menu confirmation screen
	protected byte buttonPressed = 0;
	/**
	 * Cursor over the five buttons of the in-game menu list, 0 to 4.
	 */
	protected byte btnIndex = 0;
	/**
	 * Which of the two confirm buttons is highlighted: 0 is the first (left) button, 1 the second,
	 * which drawYesNo places 60 px to the right.
	 */
	protected byte selectedYes = 0;

	protected GameModel gameData;

	protected boolean exitPending = false;
	/**
	 * Hour, minute and second joined as a string; compared with timeStamp() so a second action
	 * within the same clock second is ignored.
	 */
	protected String lastTime;

	/**
	 * True while repaintScreen or repaintSilently runs; drawStatus and drawProgress skip drawing
	 * into backGraphics then.
	 */
	protected boolean painting = false;
	protected Timer timer;
	protected TickTask clockTask;
	/**
	 * Canvas size is read once at construction; the off-screen image and drawSprite's clip reset
	 * both use it.
	 */
	final int canvasWidth = this.getWidth();
	final int canvasHeight = this.getHeight();
	Image offscreen = Image.createImage(canvasWidth, canvasHeight);
	protected Graphics backGraphics = offscreen.getGraphics();
	protected final int offX = 0;
	protected final int offY = 0;
	/**
	 * When true, paint only copies the off-screen image, keeping whatever a handler drew into
	 * backGraphics directly.
	 */
	protected boolean suppressPaint = false;
	ImageLogic game;
	protected String emptyText = "";
	/**
	 * True when no level fetch is in flight; loadLevel clears it while fetching and sets it again
	 * on every exit path.
	 */
	boolean busy = true;
	protected boolean initFlag = false;
	int spare = 0;
	protected short gotoCount;
	protected byte tick = 0;
	Image menuBoxImg;
	Image btn1Img;
	Image btn3Img;
	Image btn2Img;
	/**
	 * Event kinds passed as the first argument of dispatchKey.
	 */
	static byte PRESSED = 0;
	static byte RELEASED = 1;
	static byte REPAINT = 2;
	/**
	 * Key codes compared with the second argument; commandAction also sends them as RELEASED
	 * events, so a soft-key command and the raw key take the same path.
	 */
	static byte SOFT_LEFT = -39;
	static byte SOFT_RIGHT = -40;
	boolean firstDraw = true;
	/**
	 * Toggled on every REPAINT tick during the intro so the two indicator dots blink.
	 */
	boolean invertColors = false;
	Image startBgImg;
	Image startBtnImg;
	Image rankingImg;
	Image cursorImg;
	Image rowImg;
	Image rowSelImg;
	Image rowSelAltImg;
	Image bgImg;
	Image listBgImg;
	Image timeImg;
	Image levelImg;
	/**
	 * Enables the load row of the game menu; without it the cursor skips row 1.
	 */
	protected boolean hasSaveData = false;
	/**
	 * drawGameMenu draws the full background and soft keys only while this is false, then only the
	 * lower area; resetHeader forces a full redraw.
	 */
	protected boolean headerDrawn = false;
	/**
	 * Cleared while the menu opens the level list, which also makes loadLevel skip its fetch
	 * during that time.
	 */
	protected boolean canSubmit = true;
	Image listBgImgUnused;
	Image yesNoYesImg;
	Image yesNoReturn1Img;
	Image yesNoReturn2Img;
	protected boolean checking = false;
	/**
	 * Lets drawLevelSelect set the soft keys only once per entry into the list; resetChecks sets
	 * it again.
	 */
	boolean needHint = true;
	/**
	 * Top-left corner where every dialog panel image is drawn.
	 */
	static final int PANEL_X = 42;
	static final int PANEL_Y = 57;
	Image dataBgImg;
	Image hintImg;
	Image sideImg;
	Image lockImg;
	Image gridImg;
	Image shadowImg;
	/**
	 * The current left and right soft-key commands, kept so setSoftKey can remove or keep them and
	 * commandAction can tell them apart.
	 */
	Command okCmd = null;
	Command backCmd = null;
	/**
	 * Dialogs whose callbacks are told apart by identity in onStateChange.
	 */
	protected ConfirmDialog confirmDlg;
	protected AlertDialog alertDlg;
	protected ConfirmDialog pendingDlg;
	protected AlertDialog infoDlg;
	protected AlertDialog msgDlg;

	/**
	 * Record 1 in "scratchpad3" is a saved game (saveGame's layout holds no status byte), so it
	 * sets the save status to 1, and a value above 0 enables the load row in the game menu. An
	 * empty store counts as no save. A read failure leaves hasSaveData false.
	 */
	public PuzzleCanvas(ImageLogic game, GameModel gd) {
		super();
		gameData = gd;
		RecordStore rs = null;
		DataInputStream dis = null;
		ByteArrayInputStream ais = null;
		try {
			// Passing true creates the store when it is absent, so a first run finds zero records
			// and no save.
			rs = RecordStore.openRecordStore("scratchpad3", true);
			if (rs.getNumRecords() > 0) {
				byte[] abyte0 = rs.getRecord(1);
				ais = new ByteArrayInputStream(abyte0);
				dis = new DataInputStream(ais);
				// The record's bytes are not read here; the record merely existing counts as a
				// save.
				gd.saveStatus = 1;
			} else {
				gd.saveStatus = 0;
			}
			if (gd.saveStatus <= 0) {
				hasSaveData = false;
			} else {
				hasSaveData = true;
			}
			if (dis != null) {
				dis.close();
			}
			rs.closeRecordStore();
		} catch (IOException e) {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ioe) {
				}
			}
			hasSaveData = false;
		} catch (Exception ne) {
		}
		this.game = game;
		// Start screen images and soft keys are set up even when the store read fails.
		loadStartImages();
		setSoftKey(SOFT_LEFT, "");
		setSoftKey(SOFT_RIGHT, "退出");
	}

	/**
	 * Sizes the six-row level list and its 84 px scroll bar. Example with 10 levels: count 4,
	 * scrollStep 84/5 = 16, thumb length 16 + 84%5 = 20; the thumb moves 16 px per row scrolled
	 * over 4 steps. With 6 levels there is no scrolling; with fewer than 6, pageSize shrinks to
	 * the level count so the drawing loop stays inside the questions array. The cursor starts on
	 * level 1 at the top.
	 */
	protected void initPaging() {
		levelCount = (short) gameData.questions.length;
		pageSize = 6;
		pageHeight = 84;
		int count = levelCount - pageSize;
		if (count > 0) {
			scrollStep = (short) (pageHeight / (count + 1));
			scrollThumbLen = (short) (scrollStep + pageHeight % (count + 1));
		} else if (count == 0) {
			scrollStep = 0;
			scrollThumbLen = 0;
		} else if (count < 0) {
			scrollStep = 0;
			scrollThumbLen = 0;
			pageSize = levelCount;
			int i = 0;
		}
		pageOffset = 0;
		pageStart = 1;
		rowInPage = 1;
		currentLevel = 1;
	}

	@Override
	public void paint(Graphics g) {
		// Set by repaintSilently and showLoading: the handler has already drawn what changed, so
		// running the state drawer would overwrite it.
		if (suppressPaint) {
			g.drawImage(offscreen, 0, 0, 20);
		} else {
			// States: 0 intro, 1 start screen, 2 game menu, 3 level list, 4 board, 5 in-game menu
			// list, 6 save confirm, 7 restart confirm, 8 title-return confirm, 9 save done, 10
			// correct, 11 correct with submit offer, 12 wrong, 13 submission result, 14 answer
			// shown, 15 show-answer confirm.
			switch (state) {
			case 0:
				drawIntro(backGraphics);
				break;
			case 1:
				drawRanking(backGraphics);
				break;
			case 2:
				drawGameMenu(backGraphics);
				break;
			case 3:
				drawLevelSelect(backGraphics);
				break;
			case 4:
				paintBoard(backGraphics);
				break;
			case 5:
				drawMenuList(backGraphics);
				break;
			case 6:
				drawSaveText(backGraphics);
				break;
			case 7:
				drawRestartOk(backGraphics);
				break;
			case 8:
				drawTitleBack(backGraphics);
				break;
			case 9:
				drawSaveOk(backGraphics);
				break;
			case 10:
				drawCorrectText(backGraphics);
				break;
			case 11:
				drawCorrectSubmit(backGraphics);
				break;
			case 12:
				drawWrongText(backGraphics);
				break;
			case 13:
				drawDataEntry(backGraphics);
				break;
			case 14:
				drawSoftKeys(backGraphics);
				break;
			case 15:
				drawShowAnswer(backGraphics);
				break;
			default:
				break;
			}
			// Anchor 20 is TOP|LEFT, so the whole buffer lands at the canvas origin.
			g.drawImage(offscreen, 0, 0, 20);
		}
		System.gc();
	}

	protected void loadMenuImages() {
		menuBoxImg = gameData.loadImage("gamemenu_menubox.png");
		btn1Img = gameData.loadImage("gamemenu_btn-1.png");
		btn3Img = gameData.loadImage("gamemenu_btn-3.png");
		btn2Img = gameData.loadImage("gamemenu_btn-2.png");
	}

	protected void releaseMenuImages() {
		menuBoxImg = null;
		btn1Img = null;
		btn3Img = null;
		btn2Img = null;
		System.gc();
	}

	/**
	 * Confirm panel for state 15; its image is loaded again on every paint.
	 */
	protected void drawShowAnswer(Graphics g) {
		g.drawImage(gameData.loadImage("gamemenu_saikai-kakunin.png"),
				PANEL_X, PANEL_Y, 20);
		drawYesNo(65, 140, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	protected abstract void drawTimer();

	protected abstract void drawSoftKeys(Graphics g);

	protected abstract void tick();

	/**
	 * k is PRESSED, RELEASED or REPAINT and c is the key code (0 for REPAINT). A REPAINT first
	 * runs the subclass tick and is then also passed to the current state's handler, which is how
	 * the intro, level list and submit screens count their timeouts.
	 */
	public void dispatchKey(int k, int c) {
		if (k == REPAINT) {
			tick();
		}
		switch (state) {
		case 0:
			handleIntro(k, c);
			break;
		case 1:
			handleStart(k, c);
			break;
		case 2:
			handleMenu(k, c);
			break;
		case 3:
			handleLevelSelect(k, c);
			break;
		case 4:
			handleInput(k, c);
			break;
		case 5:
			handleMenuList(k, c);
			break;
		case 6:
			handleSaveChoice(k, c);
			break;
		case 7:
			handleRetry(k, c);
			break;
		case 8:
			handleYesNo(k, c);
			break;
		case 9:
			handleResult(k, c);
			break;
		case 10:
			handleCorrect(k, c);
			break;
		case 11:
			handleSubmit(k, c);
			break;
		case 12:
			handleWrong(k, c);
			break;
		case 13:
			handleDataEntry(k, c);
			break;
		case 14:
			handleAnswerShown(k, c);
			break;
		case 15:
			handleShowAnswer(k, c);
			break;
		}
	}

	protected void keyPressed(int c) {
		dispatchKey(PRESSED, c);
	}

	protected void keyReleased(int c) {
		dispatchKey(RELEASED, c);
	}

	/**
	 * Held keys are ignored; only press and release events drive the screens.
	 */
	protected void keyRepeated(int keyCode) {
	}

	/**
	 * Soft-key commands become RELEASED events with the matching soft key code, so handlers see
	 * them like a key release.
	 */
	public void commandAction(Command cmd, Displayable dis) {
		if (okCmd != null && cmd == okCmd) {
			dispatchKey(RELEASED, SOFT_LEFT);
		} else if (backCmd != null && cmd == backCmd) {
			dispatchKey(RELEASED, SOFT_RIGHT);
		}
	}

	/**
	 * Redraws the strip of bgImg from y 55, 240 by 21 px, then draws displayText with its
	 * bottom-left at x 240 - timeUnits * 20, y 75; with timeUnits 3 that is x 180. Skipped while a
	 * repaint is running.
	 */
	protected void drawStatus() {
		if (!painting) {
			backGraphics.setFont(Font.getFont(
					Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			backGraphics.setColor(0, 0, 255);
			drawSprite(bgImg, 0, 55, 240, 21, 0, 0, 55, 20);
			backGraphics.drawString(gameData.displayText, 240 - timeUnits * 20,
					75, 36);
			repaintSilently();
		}
	}

	/**
	 * State 15. Game action 8 is FIRE, 5 RIGHT and 2 LEFT. Only FIRE shows the pressed look; FIRE
	 * or the left soft key confirms. The first button clears maySubmit so a level whose answer was
	 * shown cannot be submitted, and moves to state 14 with the menu cursor reset; the second
	 * returns to the menu list.
	 */
	protected void handleShowAnswer(int k, int c) {
		if (k == PRESSED) {
			if (isAction(c, 8)) {
				drawYesNo(65, 140, (byte) 1);
				repaintSilently();
			}

		} else if (k == RELEASED) {
			if ((isAction(c, 8) || c == SOFT_LEFT) && selectedYes == 0) {
				gameData.maySubmit = false;
				state = 14;
				btnIndex = 0;
				repaintScreen();

			} else if ((isAction(c, 8) || c == SOFT_LEFT) && selectedYes == 1) {
				state = 5;
				setOkBackCommands2();
				repaintScreen();

			} else if (isAction(c, 5) || isAction(c, 2)) {
				if (selectedYes == 0) {
					selectedYes = 1;
				} else {
					selectedYes = 0;
				}
				drawYesNo(65, 140, (byte) 0);
				repaintSilently();
			}
		}
	}

	/**
	 * State 14: only the right soft key acts, opening the title-return confirm with backToBoard
	 * set so "no" leads back to the board.
	 */
	protected void handleAnswerShown(int k, int c) {
		if (k == RELEASED) {
			if (c == SOFT_RIGHT) {
				backToBoard = true;
				state = 8;
				repaintScreen();
			}
		}
	}

	/**
	 * The first paint draws the intro image once; later paints only recolour two 2 by 1 px dots,
	 * white or black by invertColors, so ticks make them blink.
	 */
	protected void drawIntro(Graphics g) {
		if (firstDraw) {
			firstDraw = false;
			g.drawImage(gameData.loadImage("tusin.png"), 80, 100, 20);
		} else {
			if (invertColors) {
				g.setColor(255, 255, 255);
			} else {
				g.setColor(0, 0, 0);
			}
			g.fillRect(140, 110, 2, 1);
			g.fillRect(147, 110, 2, 1);
		}
	}

	/**
	 * Called on every event while in state 0. While gameData.loading is set, each call adds one to
	 * progress and sleeps one second, so the 31st call passes the 30 limit, shows the timeout
	 * alert and stops loading; dismissing that alert with state 0 quits in onStateChange. REPAINT
	 * ticks blink the dots until gameData.finished, then switch to the start screen. The right
	 * soft key quits at any time.
	 */
	protected void handleIntro(int k, int c) {
		if (gameData.loading) {
			gameData.progress++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		if (gameData.progress > 30) {
			alertDlg = new AlertDialog(game.display, "通信超时");
			alertDlg.setText("\n\n\n无法连接服务器\n请稍后重试！\n\n\n");
			alertDlg.setListener(this);
			alertDlg.show();
			gameData.loading = false;
			gameData.progress = 0;
		}
		if (k == REPAINT) {
			if (!gameData.finished) {
				invertColors = !invertColors;
			} else {
				state = 1;
				gameData.loading = false;
				gameData.progress = 0;
			}
			repaintScreen();
		}
		if (c == SOFT_RIGHT) {
			game.quit();
		}
	}

	/**
	 * Leaves the level-list press flag cleared so the next list drawing starts without the blue
	 * highlight.
	 */
	public void returnToTitle() {
		state = 0;
		pendingRedraw = 0;
	}

	protected void loadStartImages() {
		startBgImg = gameData.loadImage("start_bg.png");
		startBtnImg = gameData.loadImage("all_start_btn.png");
		rankingImg = gameData.loadImage("start_ranking.png");
	}

	protected void releaseStartImages() {
		startBgImg = null;
		startBtnImg = null;
		rankingImg = null;
		System.gc();
	}

	/**
	 * Points are drawn as 17 by 24 sprites from the cells encodeNumber returns, entry i at x 120 -
	 * i * 17, so entry 0 is rightmost. startFocus 1 shows the pressed button frame from source row
	 * 38.
	 */
	protected void drawRanking(Graphics g) {
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "信息");
		fillClearArea(g, 0, 50, 240, 240);
		g.drawImage(startBgImg, 0, 0, 20);
		short splitGroup[][] = gameData.encodeNumber(gameData.points, (byte) 0);
		for (int i = 0; i < splitGroup.length; i++) {
			drawSprite(rankingImg, splitGroup[i][0], splitGroup[i][1], 17, 24,
					0, 120 - i * 17, 90, 20);
		}
		if (startFocus == 0) {
			drawSprite(startBtnImg, 0, 0, 120, 38, 0, 55, 160, 20);
		} else {
			drawSprite(startBtnImg, 0, 38, 120, 38, 0, 55, 160, 20);
		}
	}

	/**
	 * A press only shows the pressed button. On release the current second goes into lastTime
	 * before opening the game menu, so handleMenu ignores a release arriving in that same second.
	 * The right soft key shows account details with only the first two password characters; a
	 * password shorter than two throws inside the try and nothing is shown.
	 */
	protected void handleStart(int k, int c) {
		if (k == PRESSED) {
			if (isAction(c, 8) || c == SOFT_LEFT) {
				startFocus = 1;
				repaintScreen();
			}
		}
		if (k == RELEASED && (isAction(c, 8) || c == SOFT_LEFT)) {
			Date now = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			StringBuffer sb = new StringBuffer();
			// Calendar fields 11, 12 and 13 are HOUR_OF_DAY, MINUTE and SECOND, appended without
			// padding: 14:07:30 gives "14730".
			sb.append(calendar.get(11));
			sb.append(calendar.get(12));
			sb.append(calendar.get(13));
			lastTime = sb.toString();
			releaseStartImages();
			loadTopImages();
			resetHeader();
			state = 2;
			repaintScreen();
		} else if (k == RELEASED && c == SOFT_RIGHT) {
			try {
				String message = "用户帐号:" + game.model.userId + "\n登陆密码:"
						+ game.model.password.substring(0, 2) + "******"
						+ "\n注册类型：" + "充值";
				ChoiceDialog choiceDialog = new ChoiceDialog(game.display,
						message, "个人注册信息", null, "返回");
				choiceDialog.setListener(gameData.listener);
				choiceDialog.show();
			} catch (Exception e) {
			}
		}
	}

	protected abstract void loadTopImages();

	protected void releaseGameImages() {
		bgImg = null;
		cursorImg = null;
		rowImg = null;
		rowSelImg = null;
		rowSelAltImg = null;
		System.gc();
	}

	protected void resetHeader() {
		headerDrawn = false;
	}

	protected abstract void releaseImages();

	/**
	 * Rows are 32 px strips of rowImg drawn 40 px apart from y 100; the selected row and the
	 * cursor arrow are overdrawn at 100 + menuCursor * 40. In listMode 1 the pressed highlight and
	 * the cursor frame at x 48 are used once, then listMode returns to 0.
	 */
	protected void drawGameMenu(Graphics g) {
		if (!headerDrawn) {
			g.drawImage(bgImg, 0, 0, 20);
			setSoftKey(SOFT_LEFT, "确定");
			setSoftKey(SOFT_RIGHT, "退出");
			headerDrawn = true;
		}
		drawSprite(bgImg, 0, 75, 240, 165, 0, 0, 75, 20);
		if (listMode == 0) {
			for (int i = 0; i < 3; i++) {
				drawSprite(rowImg, 0, i * 32, 145, 32, 0, 50, 100 + i * 40, 20);
			}
			drawSprite(rowSelImg, 0, menuCursor * 32, 145, 32, 0, 50, 100
					+ menuCursor * 40, 20);
			drawSprite(cursorImg, 0, 0, 16, 22, 0, 25, 100 + menuCursor * 40,
					20);
		} else if (listMode == 1) {
			for (int i = 0; i < 3; i++) {
				drawSprite(rowImg, 0, i * 32, 145, 32, 0, 50, 100 + i * 40, 20);
			}
			drawSprite(rowSelAltImg, 0, menuCursor * 32, 145, 32, 0, 50, 100
					+ menuCursor * 40, 20);
			drawSprite(cursorImg, 48, 0, 16, 22, 0, 25, 100 + menuCursor * 40,
					20);
			listMode = 0;
		}
	}

	/**
	 * getGameAction throws for key codes it does not map, such as some soft keys; that counts as
	 * no match.
	 */
	protected boolean isAction(int i, int j) {
		try {
			if (getGameAction(i) != j) {
				return false;
			}
		} catch (Exception ne) {
			return false;
		}
		return true;
	}

	/**
	 * Row 0 opens the level list unless the release comes in the same second as lastTime or
	 * canSubmit is clear; with no questions it shows error 3 and stays. Row 1 opens the board only
	 * when loadGame succeeds, clearing maySubmit. Row 2 shows help in a ChoiceDialog. The right
	 * soft key opens the exit confirm.
	 */
	protected void handleMenu(int k, int c) {
		if (k == PRESSED && (isAction(c, 8) || c == SOFT_LEFT)) {
			listMode = 1;
			repaintScreen();
		} else if (k == RELEASED) {
			String timeNow = timeStamp();
			if (isAction(c, 8) || c == SOFT_LEFT) {
				if (menuCursor == 0) {
					if (!timeNow.equals(lastTime) && canSubmit) {
						canSubmit = false;
						if (!gameData.hasQuestions) {
							gameData.showError(3);
							headerDrawn = false;
							repaintScreen();
						} else {
							state = 3;
							initPaging();
							releaseGameImages();
							loadListImages();
							resetChecks();
							elapsedSeconds = 0;
							repaintScreen();
						}
						canSubmit = true;
						lastTime = timeStamp();
					}
				} else if (menuCursor == 1) {
					if (loadGame()) {
						gameData.maySubmit = false;
						pendingState = 5;
						state = 4;
						btnIndex = 0;
						prevState = lastState;
						releaseGameImages();
						loadBoardImages();
						loadMenuImages();
						loadYesNoImages();
						onHide();
						repaintScreen();
					}
				} else if (menuCursor == 2) {
					try {
						ChoiceDialog choiceDialog = new ChoiceDialog(game.display,
								"逻辑拼图游戏帮助\n\n1.游戏规则\n在20x20的表格中，根据游戏顶部的提示把1~9所代表都颜色方块填入表格中。游戏目标是每一行、列的每种颜色方块的数量与左边和上面的相同颜色方块中的提示数值相等，且方块颜色的顺序与提示一致,最终会拼出一幅有趣的图案。\n2.游戏使用\n1）方向键：移动；0~9：输入颜色方块。\n2）游戏提供保存、重新开始、提交答案网络排名、答案提示等功能。\n ☆ 详情请参考www.gamehelp.example\n\n", "帮助", null,
								"返回");
						choiceDialog.setListener(gameData.listener);
						choiceDialog.show();
					} catch (Exception e) {
					}
					headerDrawn = false;
					repaintScreen();
				}
			} else if (c == SOFT_RIGHT) {
				confirmDlg = new ConfirmDialog(game.display, "\n\n\n您确认退出游戏吗?");
				confirmDlg.setListener(this);
				confirmDlg.show();
			} else if (isAction(c, Canvas.DOWN)) {
				if (menuCursor < 2) {
					if (hasSaveData) {
						menuCursor++;
					} else {
						menuCursor += 2;
					}
					repaintScreen();
				} else {
					menuCursor = 0;
					repaintScreen();
				}
			} else if (isAction(c, Canvas.UP)) {
				if (menuCursor == 0) {
					menuCursor = 2;
					repaintScreen();
				} else if (hasSaveData) {
					menuCursor--;
					repaintScreen();
				} else {
					menuCursor -= 2;
					repaintScreen();
				}
			}
		}
	}

	protected abstract void saveGame();

	protected abstract boolean loadGame();

	protected void loadListImages() {
		listBgImg = gameData.loadImage("pzllist_bg.png");
		levelImg = gameData.loadImage("pzllist_level12345.png");
		timeImg = gameData.loadImage("pzllist_time.png");
	}

	protected void releaseListImages() {
		listBgImg = null;
		levelImg = null;
		timeImg = null;
		System.gc();
	}

	protected void resetChecks() {
		checking = false;
		needHint = true;
	}

	protected abstract void resetTimer();

	/**
	 * Runs on the worker thread started from the level list. It acts only when no fetch is in
	 * flight, canSubmit is set and gameData.idle holds. readQuestion's "NOTFOUND" shows error 4;
	 * an exception or any other non-"OK" result shows error 1 unless failed is already set,
	 * because the level-list timeout path has then shown that error itself. Every exit resets
	 * failed, loading and progress and sets busy again.
	 */
	public void loadLevel() {
		String timeNow = null;
		timeNow = timeStamp();
		if (busy && canSubmit && gameData.idle) {
			busy = false;
			lastTime = timeNow;
			String fetchResult;
			try {
				fetchResult = gameData.readQuestion(currentLevel);
			} catch (Exception e) {
				busy = true;
				if (!gameData.failed) {
					gameData.showError(1);
				}
				gameData.failed = false;
				gameData.loading = false;
				gameData.progress = 0;
				return;
			}
			if (fetchResult == null || !fetchResult.equals("OK")) {
				if (fetchResult != null
						&& fetchResult.equals("NOTFOUND")) {
					busy = true;
					gameData.showError(4);
					gameData.failed = false;
					gameData.loading = false;
					gameData.progress = 0;
					return;
				}
				busy = true;
				if (!gameData.failed) {
					gameData.showError(1);
				}
				gameData.failed = false;
				gameData.loading = false;
				gameData.progress = 0;
				return;
			}
			// Success: list images are swapped for board, menu and confirm images before the board
			// state is entered.
			releaseListImages();
			loadBoardImages();
			loadMenuImages();
			loadYesNoImages();
			onHide();
			resetTimer();
			// Status "1" in column 1 marks a level that may be submitted; it is changed to "0" on
			// entry so the permission holds for this attempt only.
			if (gameData.questions[currentLevel - 1][1].equals("1")) {
				gameData.questions[currentLevel - 1][1] = "0";
				gameData.maySubmit = true;
			} else {
				gameData.maySubmit = false;
			}
			pendingState = 1;
			state = 4;
			prevState = lastState;
			gameData.failed = false;
			gameData.loading = false;
			gameData.progress = 0;
			repaintScreen();
			busy = true;
		}
	}

	public void run() {
		loadLevel();
	}

	/**
	 * Up to 30 dots of 4 px on a 5 px pitch across the 150 px bar at x 45. The grey bar is drawn
	 * only on the first waiting tick. loadStage still advances when drawing is skipped.
	 */
	public void drawProgress() {
		if (!painting) {
			if (gameData.progress == 1) {
				backGraphics.setColor(200, 200, 200);
				backGraphics.fillRect(45, 227, 150, 5);
			}
			if (gameData.progress < 30) {
				for (int i = 0; i < 30; i++) {
					if (i < game.model.loadStage) {
						backGraphics.setColor(0, 0, 255);
						backGraphics.fillRect(45 + i * 5, 227, 4, 5);
					}
				}
				repaintSilently();
			}
		}
		game.model.loadStage++;
	}

	/**
	 * While loading, each event adds one to progress, draws the bar and sleeps one second; past 30
	 * it marks failed, shows error 1 and stops. FIRE press or left soft release draws the selected
	 * row in blue. Releasing select resets loadStage and starts the fetch thread, so the bar is
	 * redrawn while loadLevel blocks.
	 */
	protected void handleLevelSelect(int k, int c) {
		if (gameData.loading) {
			gameData.progress++;
			drawProgress();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		if (gameData.progress > 30) {
			gameData.failed = true;
			gameData.showError(1);
			gameData.loading = false;
			gameData.progress = 0;
		}
		if ((k == PRESSED && isAction(c, 8) || k == RELEASED && c == SOFT_LEFT)) {
			pendingRedraw  = 1;
			repaintScreen();
		}
		if (k == RELEASED) {
			if (c == SOFT_RIGHT) {
				releaseListImages();
				loadTopImages();
				resetHeader();
				state = 2;
				gameData.failed = false;
				gameData.loading = false;
				gameData.progress = 0;
				repaintScreen();
			} else if (isAction(c, 8) || c == SOFT_LEFT) {
				game.model.loadStage = 0;
				(new Thread(this)).start();
			} else if (isAction(c, Canvas.DOWN)) {
				// At the bottom row, moving down scrolls the page by one level unless the last
				// level is selected; otherwise only the cursor row moves. Moving up mirrors this
				// at row 1.
				if (rowInPage == pageSize) {
					if (currentLevel < levelCount) {
						currentLevel++;
						pageStart++;
						pageOffset += 1;
					}
				} else {
					rowInPage++;
					currentLevel++;
				}
				repaintScreen();
			} else if (isAction(c, Canvas.UP)) {
				if (rowInPage == 1) {
					if (currentLevel > 1) {
						currentLevel--;
						pageStart -= 1;
						pageOffset -= 1;
					}
				} else {
					rowInPage--;
					currentLevel--;
				}
				repaintScreen();
			}
		}
	}

	/**
	 * State 6. "Yes" saves and shows the saved screen. Otherwise the outcome follows option: 1
	 * returns to the menu list, 2 returns straight to the board. LEFT or RIGHT toggles the
	 * highlighted button.
	 */
	protected void handleSaveChoice(int k, int c) {
		if (k == PRESSED) {
			if (isAction(c, 8)) {
				drawYesNo(65, 130, (byte) 1);
				repaintSilently();
			}
		} else if (k == RELEASED) {
			if ((isAction(c, 8) || c == SOFT_LEFT) && selectedYes == 0) {
				saveGame();
				state = 9;
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT) && option == 1) {
				state = 5;
				setOkBackCommands2();
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT) && option == 2) {
				pendingState = 4;
				state = 4;
				prevState = lastState;
				repaintScreen();
			} else if (isAction(c, Canvas.RIGHT)
					|| isAction(c, Canvas.LEFT)) {
				if (selectedYes == 0) {
					selectedYes = 1;
				} else {
					selectedYes = 0;
				}
				drawYesNo(65, 130, (byte) 0);
				repaintSilently();
			}
		}
	}

	/**
	 * State 9: the return button goes back to the board; option 1 also puts the menu cursor back
	 * on its first button.
	 */
	protected void handleResult(int k, int c) {
		if (k == PRESSED && isAction(c, 8)) {
			drawReturnBtn(90, 140, (byte) 1);
			repaintSilently();
		} else if (k == RELEASED
				&& ((isAction(c, 8) || c == SOFT_LEFT))) {
			if (option == 1) {
				btnIndex = 0;
			}
			pendingState = 4;
			state = 4;
			prevState = lastState;
			repaintScreen();
		}
	}

	/**
	 * State 7. "Yes" restarts the level: timer and elapsedSeconds reset, pendingState 1 and
	 * maySubmit cleared so a restarted level cannot be submitted. "No" or the right soft key goes
	 * back to the menu list.
	 */
	protected void handleRetry(int k, int c) {
		if (k == PRESSED) {
			if (isAction(c, 8)) {
				drawYesNo(65, 140, (byte) 1);
				repaintSilently();
			}
		} else if (k == RELEASED) {
			if ((isAction(c, 8) || c == SOFT_LEFT) && selectedYes == 0) {
				gameData.maySubmit = false;
				resetTimer();
				elapsedSeconds = 0;
				pendingState = 1;
				state = 4;
				prevState = lastState;
				repaintScreen();

			} else if ((isAction(c, 8) || c == SOFT_LEFT) && selectedYes == 1) {
				state = 5;
				setOkBackCommands2();
				repaintScreen();

			} else if (c == SOFT_RIGHT) {
				state = 5;
				setOkBackCommands2();
				repaintScreen();
			} else if (isAction(c, Canvas.RIGHT)
					|| isAction(c, Canvas.LEFT)) {
				if (selectedYes == 0) {
					selectedYes = 1;
				} else {
					selectedYes = 0;
				}
				drawYesNo(65, 140, (byte) 0);
				repaintSilently();
			}
		}
	}

	protected void setOkBackCommands() {
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "返回");
	}

	/**
	 * Draws every visible row in black, then overdraws the selected row on a black bar (blue just
	 * after a press) in yellow. Rows have their bottom at 67 + 14 * i and the bar top is 53 + 14 *
	 * (rowInPage - 1), so bar and text share the same 14 px band. Column 1 of a level is its
	 * status, 2 its level number, 4 its best time, 5 its name and 6 its title.
	 */
	protected void drawLevelSelect(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));
		String levelData[][] = gameData.questions;
		fillClearArea(g, 0, 50, 240, 240);
		g.drawImage(listBgImg, 0, 0, 20);
		g.setColor(125, 125, 125);
		g.fillRect(207, 52, 10, 84);
		g.setColor(255, 0, 0);
		// Thumb top moves scrollStep px per level scrolled; with 10 levels and pageOffset 4 it
		// sits at 53 + 64 = 117.
		g.fillRect(207, 53 + scrollStep * pageOffset, 10, scrollThumbLen);
		int initY = 67;
		for (int i = 0; i < pageSize; i++) {
			g.setColor(0, 0, 0);
			int currentRow = pageStart + i;
			StringBuffer sb = new StringBuffer();
			String strLevelName = levelData[pageStart - 1 + i][5];
			// Numbers below 10 get a leading space so names line up: level 7 reads " 7 " plus the
			// name.
			if (currentRow < 10) {
				sb.append(" ");
			}
			sb.append(currentRow);
			sb.append(" ");
			sb.append(strLevelName);
			String strLevel = sb.toString();
			byte strStatus = Byte.parseByte(levelData[(pageStart - 1) + i][1]);
			String strStatusLen = "";
			// Status 1 shows a red star; other statuses leave the star column empty.
			if (strStatus == 1) {
				g.setColor(255, 0, 0);
				strStatusLen = "★";
			} else if (strStatus == 2) {
				strStatusLen = "";
			}
			g.drawString(strStatusLen, 185, initY + 14 * i, 36);
			g.drawString(strLevel, 25, initY + 14 * i, 36);
			if (needHint) {
				setOkBackCommands();
				needHint = false;
			}
		}
		if (pendingRedraw == 0) {
			StringBuffer sb = new StringBuffer();
			String strLevelName = levelData[currentLevel - 1][5];
			if (currentLevel < 10) {
				sb.append(" ");
			}
			sb.append(currentLevel);
			sb.append(" ");
			sb.append(strLevelName);
			String strLevel = sb.toString();
			g.setColor(0, 0, 0);
			g.fillRect(25, 53 + 14 * (rowInPage - 1), 182, 14);
			g.setColor(255, 255, 0);
			byte strStatus = Byte
					.parseByte(levelData[currentLevel - 1][1]);
			String strStatusLen = "";
			if (strStatus == 1) {
				strStatusLen = "★";
			} else if (strStatus == 2) {
				strStatusLen = "";
			}
			g.drawString(strStatusLen, 185, initY + 14 * (rowInPage - 1), 36);
			g.drawString(strLevel, 25, initY + 14 * (rowInPage - 1), 36);
		} else {
			StringBuffer sb = new StringBuffer();
			String strLevelName = levelData[currentLevel - 1][5];
			if (currentLevel < 10) {
				sb.append(" ");
			}
			sb.append(currentLevel);
			sb.append(" ");
			sb.append(strLevelName);
			String strLevel = sb.toString();
			g.setColor(0, 0, 255);
			g.fillRect(25, 53 + 14 * (rowInPage - 1), 182, 14);
			g.setColor(255, 255, 0);
			byte strStatus = Byte
					.parseByte(levelData[currentLevel - 1][1]);
			String strStatusLen = "";
			if (strStatus == 1) {
				strStatusLen = "★";
			} else if (strStatus == 2) {
				strStatusLen = "";
			}
			g.drawString(strStatusLen, 185, initY + 14 * (rowInPage - 1), 36);
			g.drawString(strLevel, 25, initY + 14 * (rowInPage - 1), 36);
			pendingRedraw = 0;
		}
		int bestTime = Integer.parseInt(levelData[(currentLevel - 1)][4]);
		byte level = Byte.parseByte(levelData[(currentLevel - 1)][2]);
		// Best time and level number are drawn from sprite cells returned by encodeTime and
		// encodeCell, time digits 11 px apart from x 170.
		short list[][] = gameData.encodeTime(bestTime, (byte) 0);
		g.setColor(255, 255, 255);
		for (int i = 0; i < list.length; i++) {
			drawSprite(timeImg, list[i][0], list[i][1], 11, 20, 0, 170 + i
					* 11, 160, 20);
		}
		short levelCoord[] = gameData.encodeCell(level, (byte) 0);
		drawSprite(levelImg, levelCoord[0], levelCoord[1], 15, 20, 0, 70, 160,
				20);
		g.setColor(0, 0, 255);
		String strTitle = levelData[(currentLevel - 1)][6];
		// Titles under 17 characters take one line; longer ones split after 16 characters, the
		// rest on the second line. A 20 character title gives 20/17 + 1 = 2 lines of 16 and 4.
		int titleLines = strTitle.length() / 17 + 1;
		Vector vector = new Vector();
		switch (titleLines) {
		case 1:
			vector.addElement(strTitle);
			break;
		default:
			vector.addElement(strTitle.substring(0, 16));
			vector.addElement(strTitle.substring(16));
			break;
		}
		for (int i = 0; i < vector.size(); i++) {
			g.drawString((String) vector.elementAt(i), 22, 205 + i * 15, 36);
		}
	}

	protected void setOkBackCommands2() {
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "返回");
	}

	/**
	 * Resets selectedYes on every paint, so each confirm opened from this list starts on its first
	 * button. Five 25 px buttons from y 99; a FIRE press draws the pressed frame once, then the
	 * normal highlight returns.
	 */
	protected void drawMenuList(Graphics g) {
		selectedYes = 0;
		g.drawImage(menuBoxImg, PANEL_X, PANEL_Y, 20);
		for (int i = 0; i < 5; i++) {
			drawSprite(btn1Img, 0, i * 25, 138, 25, 0, 53, 99 + i * 25, 20);
		}
		if (buttonPressed == 1) {
			drawSprite(btn3Img, 0, btnIndex * 25, 138, 25, 0, 53, 99 + btnIndex
					* 25, 20);
			buttonPressed = 0;
		} else {
			drawSprite(btn2Img, 0, btnIndex * 25, 138, 25, 0, 53, 99 + btnIndex
					* 25, 20);
		}
		setOkBackCommands2();
	}

	/**
	 * Buttons 0 to 4 map to check answer, state 6, state 7, state 8 and state 15; the cursor wraps
	 * at both ends. A correct answer with maySubmit set marks the level "2" and offers submission.
	 */
	protected void handleMenuList(int k, int c) {
		if (k == PRESSED) {
			if (isAction(c, 8)) {
				buttonPressed = 1;
				repaintScreen();
			}
		} else if (k == RELEASED) {
			// Button 0 checks the answer: solved with maySubmit set marks the level "2" and offers
			// submission, solved without it shows the plain correct screen, unsolved shows the
			// wrong screen.
			if ((isAction(c, 8) || c == SOFT_LEFT)
					&& btnIndex == 0) {
				if (isSolved()) {
					if (gameData.maySubmit) {
						gameData.questions[currentLevel - 1][1] = "2";
						state = 11;
					} else {
						state = 10;
					}
				} else {
					state = 12;
				}
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& btnIndex == 1) {
				state = 6;
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& btnIndex == 2) {
				state = 7;
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& btnIndex == 3) {
				state = 8;
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& btnIndex == 4) {
				state = 15;
				repaintScreen();
			} else if (c == SOFT_RIGHT) {
				String timeNow = timeStamp();
				if (!timeNow.equals(lastTime)) {
					state = 4;
					pendingState = 4;
					prevState = lastState;
					lastTime = timeNow;
					repaintScreen();
				}
			} else if (k == RELEASED && isAction(c, Canvas.DOWN)) {
				if (btnIndex < 4) {
					btnIndex++;
					repaintScreen();
				} else {
					btnIndex = 0;
					repaintScreen();
				}
			} else if (k == RELEASED && isAction(c, Canvas.UP)) {
				if (btnIndex == 0) {
					btnIndex = 4;
					repaintScreen();
				} else {
					btnIndex--;
					repaintScreen();
				}
			}
		}
	}

	protected void drawCorrectSubmit(Graphics g) {
		Image seikaisosinText = gameData.loadImage("seikaisosin_text_seikai.png");
		g.drawImage(seikaisosinText, PANEL_X, PANEL_Y, 20);
		drawYesNo(67, 160, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	/**
	 * State 11. While loading, each event adds a second-long tick and times out past 30 like the
	 * level list. "Yes" stays here when submitCheck fails, otherwise waits three seconds and shows
	 * the result screen. "No" releases board, menu and confirm images and returns to the game
	 * menu.
	 */
	protected void handleSubmit(int k, int c) {
		if (gameData.loading) {
			gameData.progress++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
			}
		}
		if (gameData.progress > 30) {
			gameData.failed = true;
			gameData.showError(1);
			gameData.loading = false;
			gameData.progress = 0;
		}
		if (k == PRESSED && isAction(c, 8)) {
			drawYesNo(67, 160, (byte) 1);
			repaintSilently();
		}
		if (k == RELEASED && (isAction(c, 5) || isAction(c, 2))) {
			if (selectedYes == 0) {
				selectedYes = 1;
			} else {
				selectedYes = 0;
			}
			drawYesNo(67, 160, (byte) 0);
			repaintSilently();
		}
		if (k == RELEASED) {
			if ((isAction(c, 8) || c == SOFT_LEFT)
					&& selectedYes == 0) {
				if (!submitCheck()) {
					return;
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
				state = 13;
				gameData.failed = false;
				gameData.loading = false;
				gameData.progress = 0;
				repaintScreen();

			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& selectedYes == 1) {
				releaseImages();
				releaseMenuImages();
				releaseYesNoImages();
				loadTopImages();
				resetHeader();
				state = 2;
				btnIndex = 0;
				gameData.failed = false;
				gameData.loading = false;
				gameData.progress = 0;
			}
			repaintScreen();
		}
	}

	/**
	 * Result screen for state 13: data, gold and rank figures from the last successful
	 * submitCheck, each drawn right to left from its own sprite sheet; every image is loaded again
	 * on each paint.
	 */
	protected void drawDataEntry(Graphics g) {
		Image image = gameData.loadImage("gamemenu_bg.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		Image hrImg = gameData.loadImage("dataentry_text_hr.png");
		Image textData = gameData.loadImage("dataentry_text_data.png");
		g.drawImage(textData, PANEL_X + 9, PANEL_Y + 10, 20);
		Image gGetImg = gameData.loadImage("dataentry_g-get.png");
		short splitGroup[][] = gameData.encodeNumber(gameData.dataGroup, (byte) 3);
		for (int i = 0; i < splitGroup.length; i++) {
			drawSprite(gGetImg, splitGroup[i][0], splitGroup[i][1], 15, 26, 0,
					100 - i * 15, 90, 20);
		}
		Image textGget = gameData.loadImage("dataentry_text_gget.png");
		g.drawImage(textGget, 123, 90, 20);
		g.drawImage(hrImg, 50, 119, 20);
		Image textGold = gameData.loadImage("dataentry_text_gold.png");
		g.drawImage(textGold, PANEL_X + 8, 121, 20);
		Image goldImg = gameData.loadImage("dataentry_gold.png");
		short splitGroupGold[][] = gameData.encodeNumber(gameData.goldGroup,
				(byte) 4);
		for (int i = 0; i < splitGroupGold.length; i++) {
			drawSprite(goldImg, splitGroupGold[i][0], splitGroupGold[i][1], 11,
					19, 0, 150 - i * 11, 136, 20);
		}
		Image textG = gameData.loadImage("dataentry_text_g.png");
		g.drawImage(textG, 170, 140, 20);
		g.drawImage(hrImg, 50, 158, 20);
		Image textRanking = gameData.loadImage("dataentry_text_ranking.png");
		g.drawImage(textRanking, PANEL_X + 8, 161, 20);
		Image rankingImg = gameData.loadImage("dataentry_ranking.png");
		short splitGroupRank[][] = gameData.encodeNumber(gameData.rankGroup,
				(byte) 5);
		for (int i = 0; i < splitGroupRank.length; i++) {
			drawSprite(rankingImg, splitGroupRank[i][0], splitGroupRank[i][1],
					12, 18, 0, 149 - i * 12, 178, 20);
		}
		Image textRank = gameData.loadImage("dataentry_text_rank.png");
		g.drawImage(textRank, 168, 178, 20);
		drawReturnBtn(85, 200, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	/**
	 * thisState 0 draws the normal return button and 1 the pressed one; both take the strip at
	 * source y 50.
	 */
	protected void drawReturnBtn(int x, int y, byte thisState) {
		switch (thisState) {
		case 0:
			drawSprite(yesNoReturn1Img, 0, 50, 60, 25, 0, x, y, 20);
			break;
		case 1:
			drawSprite(yesNoReturn2Img, 0, 50, 60, 25, 0, x, y, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * State 13: the return button releases board images and goes to the game menu.
	 */
	protected void handleDataEntry(int k, int c) {
		if (k == PRESSED && isAction(c, 8)) {
			drawReturnBtn(85, 200, (byte) 1);
			repaintSilently();
		}
		if (k == RELEASED
				&& (isAction(c, 8) || c == SOFT_LEFT)) {
			releaseImages();
			releaseMenuImages();
			releaseYesNoImages();
			loadTopImages();
			resetHeader();
			state = 2;
			btnIndex = 0;
			repaintScreen();
		}
	}

	protected void drawCorrectText(Graphics g) {
		Image image = gameData.loadImage("seikai_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawReturnBtn(90, 170, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	/**
	 * State 10: like the result screen, it returns to the game menu with the menu cursor reset.
	 */
	protected void handleCorrect(int k, int c) {
		if (k == PRESSED && isAction(c, 8)) {
			drawReturnBtn(90, 170, (byte) 1);
			repaintSilently();
		}
		if (k == RELEASED
				&& (isAction(c, 8) || c == SOFT_LEFT)) {
			releaseImages();
			releaseMenuImages();
			releaseYesNoImages();
			loadTopImages();
			resetHeader();
			state = 2;
			btnIndex = 0;
			repaintScreen();
		}
	}

	protected void drawWrongText(Graphics g) {
		Image image = gameData.loadImage("huseikai_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawReturnBtn(90, 170, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	/**
	 * State 12: returns to the menu list so the player can keep editing, cursor back on its first
	 * button.
	 */
	protected void handleWrong(int k, int c) {
		if (k == PRESSED && isAction(c, 8)) {
			drawReturnBtn(90, 170, (byte) 1);
			repaintSilently();
		}
		if (k == RELEASED
				&& (isAction(c, 8) || c == SOFT_LEFT)) {
			state = 5;
			setOkBackCommands2();
			btnIndex = 0;
			repaintScreen();
		}
	}

	protected void drawSaveText(Graphics g) {
		Image image = gameData.loadImage("save_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawYesNo(65, 130, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	protected void loadYesNoImages() {
		yesNoYesImg = gameData.loadImage("yes_no-1.png");
		yesNoReturn1Img = gameData.loadImage("yes_no_return-1.png");
		yesNoReturn2Img = gameData.loadImage("yes_no_return-2.png");
	}

	protected void releaseYesNoImages() {
		yesNoYesImg = null;
		yesNoReturn1Img = null;
		yesNoReturn2Img = null;
		System.gc();
	}

	/**
	 * Draws both buttons from the 25 px rows of yesNoYesImg, 60 px apart, then overlays the
	 * highlighted one using the same source row: normal for thisState 0, pressed for 1. With x 65
	 * and selectedYes 1 the overlay lands at x 125 from source y 25.
	 */
	protected void drawYesNo(int x, int y, byte thisState) {
		for (int i = 0; i < 2; i++) {
			drawSprite(yesNoYesImg, 0, i * 25, 60, 25, 0, x + i * 60, y, 20);
		}
		switch (thisState) {
		case 0:
			drawSprite(yesNoReturn1Img, 0, selectedYes * 25, 60, 25, 0, x
					+ selectedYes * 60, y, 20);
			break;
		case 1:
			drawSprite(yesNoReturn2Img, 0, selectedYes * 25, 60, 25, 0, x
					+ selectedYes * 60, y, 20);
			break;
		default:
			break;
		}
	}

	/**
	 * Soft keys are left as the previous confirm screen set them.
	 */
	protected void drawSaveOk(Graphics g) {
		Image image = gameData.loadImage("saveok_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawReturnBtn(90, 140, (byte) 0);
	}

	protected void drawRestartOk(Graphics g) {
		Image image = gameData.loadImage("restart-ok_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawYesNo(65, 140, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	protected void drawTitleBack(Graphics g) {
		Image image = gameData.loadImage("titleback_text.png");
		g.drawImage(image, PANEL_X, PANEL_Y, 20);
		drawYesNo(65, 140, (byte) 0);
		setSoftKey(SOFT_LEFT, "确定");
		setSoftKey(SOFT_RIGHT, "");
	}

	/**
	 * State 8. "Yes" clears exitPending, releases board, menu and confirm images and opens the
	 * game menu. "No" follows backToBoard. LEFT or RIGHT toggles the highlight.
	 */
	protected void handleYesNo(int k, int c) {
		if (k == PRESSED && isAction(c, 8)) {
			drawYesNo(65, 140, (byte) 1);
			repaintSilently();
		}
		if (k == RELEASED) {
			if ((isAction(c, 8) || c == SOFT_LEFT)
					&& selectedYes == 0) {
				exitPending = false;
				releaseImages();
				releaseMenuImages();
				releaseYesNoImages();
				loadTopImages();
				resetHeader();
				state = 2;
				repaintScreen();
			} else if ((isAction(c, 8) || c == SOFT_LEFT)
					&& selectedYes == 1) {
				// backToBoard is set when this confirm is opened from the board. Then "no" returns
				// to the board instead of the menu list, and the flag is consumed.
				if (backToBoard) {
					pendingState = 5;
					state = 4;
					backToBoard = false;
				} else {
					state = 5;
					setOkBackCommands2();
				}
				repaintScreen();
			} else if (isAction(c, 5) || isAction(c, 2)) {
				if (selectedYes == 0) {
					selectedYes = 1;
				} else {
					selectedYes = 0;
				}
				drawYesNo(65, 140, (byte) 0);
				repaintSilently();
			}
		}
	}

	protected abstract void handleInput(int k, int c);

	protected abstract void paintBoard(Graphics g);

	protected abstract void loadBoardImages();

	protected abstract void onHide();

	protected abstract boolean isSolved();

	/**
	 * Draws the sending panel and shows it before the blocking submitAnswer call. An "OK" result
	 * carries three numbers at indexes 1 to 3, stored for the result screen. "AUTH_NG" shows error
	 * 5; an exception or other status shows error 1 unless failed is already set by the timeout
	 * path. Every false return also resets failed, loading and progress.
	 */
	protected boolean submitCheck() {
		Image image = gameData.loadImage("sosinchu-ok_text.png");
		backGraphics.drawImage(image, PANEL_X, PANEL_Y, 20);
		repaintSilently();
		String status = null;
		Vector result;
		try {
			result = gameData.submitAnswer(currentLevel, elapsedSeconds);
		} catch (Exception ex) {
			if (!gameData.failed) {
				gameData.showError(1);
			}
			gameData.failed = false;
			gameData.loading = false;
			gameData.progress = 0;
			return false;
		}
		status = (String) result.elementAt(0);
		if (status.equals("OK")) {
			gameData.dataGroup = Integer.parseInt((String) result.elementAt(1));
			gameData.goldGroup = Integer
					.parseInt((String) result.elementAt(2));
			gameData.rankGroup = Integer
					.parseInt((String) result.elementAt(3));
			return true;
		}
		if (status.equals("AUTH_NG")) {
			gameData.showError(5);
			gameData.failed = false;
			gameData.loading = false;
			gameData.progress = 0;
			return false;
		}
		if (!gameData.failed) {
			gameData.showError(1);
		}
		gameData.failed = false;
		gameData.loading = false;
		gameData.progress = 0;
		return false;
	}

	/**
	 * Same stamp as timeStamp; returns true on a repeat in the same second, otherwise records the
	 * new second and returns false.
	 */
	protected boolean sameSecond() {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		StringBuffer sb = new StringBuffer();
		sb.append(calendar.get(11));
		sb.append(calendar.get(12));
		sb.append(calendar.get(13));
		String timeNow = sb.toString();
		if (timeNow.equals(lastTime)) {
			return true;
		} else {
			lastTime = timeNow;
			return false;
		}
	}

	protected String timeStamp() {
		Date now = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(now);
		StringBuffer sb = new StringBuffer();
		sb.append(calendar.get(11));
		sb.append(calendar.get(12));
		sb.append(calendar.get(13));
		return sb.toString();
	}

	/**
	 * Schedules a TickTask for this canvas at once and then every 1000 ms.
	 */
	public void startClock() {
		clockTask = new TickTask(this);
		timer = new Timer();
		timer.schedule(clockTask, 0L, 1000L);
	}

	/**
	 * Can be called when no timer exists; the references are dropped so the next startClock builds
	 * a new timer.
	 */
	public void stopClock() {
		if (timer != null) {
			timer.cancel();
		}
		clockTask = null;
		timer = null;
	}

	/**
	 * Sends a REPAINT event so the subclass tick and the current state's handler both run.
	 */
	public void refresh() {
		dispatchKey(REPAINT, 0);
	}

	/**
	 * Each side holds at most one command; a new label replaces it and an unchanged one keeps it.
	 * An empty or null label removes it.
	 */
	protected void setSoftKey(int i, String s) {
		// The early return avoids removing and re-adding a command whose label is unchanged, and
		// does nothing when there is no command and the label is empty.
		Command cmd = i == SOFT_LEFT ? okCmd : backCmd;
		if (cmd == null ? s == null || s.equals("") : cmd.getLabel().equals(s)) {
			return;
		}
		if (i == SOFT_LEFT) {
			if (okCmd != null) {
				removeCommand(okCmd);
				okCmd = null;
			}
			if (s != null && !s.equals("")) {
				okCmd = new Command(s, Command.OK, 0);
				addCommand(okCmd);
			}
		} else if (i == SOFT_RIGHT) {
			if (backCmd != null) {
				removeCommand(backCmd);
				backCmd = null;
			}
			if (s != null && !s.equals("")) {
				// The right soft key is an EXIT command with priority 1 and the left an OK command
				// with priority 0.
				backCmd = new Command(s, Command.EXIT, 1);
				addCommand(backCmd);
			}
		}
		setCommandListener(this);
	}

	/**
	 * Paints a white rectangle and restores the caller's colour.
	 */
	protected void fillClearArea(Graphics g, int x, int y, int w, int h) {
		int color = g.getColor();
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(color);
	}

	/**
	 * An exit confirm with state 0 quits, any other answer redraws the menu header; an alert with
	 * state 0 and the notice dialog quit; the error dialog switches the display to the
	 * registration form. Every callback ends by resetting the soft keys to an empty left and the
	 * exit label on the right.
	 */
	public void onStateChange(ScreenController source, int state) {
		if (source == confirmDlg) {
			if (state == 0) {
				game.quit();
			} else {
				headerDrawn = false;
				repaintScreen();
			}

		} else if (source == alertDlg) {
			if (state == 0) {
				game.quit();
			}

		} else if (source == pendingDlg) {

		} else if (source == gameData.noticeDialog) {
			game.quit();
		} else if (source == gameData.errorDialog) {
			game.display.setCurrent(RegisterForm.instance.form);
		} else if (source == this.infoDlg) {
		}

		else if (source == this.msgDlg && state != 0) {
		}
		setSoftKey(SOFT_LEFT, "");
		setSoftKey(SOFT_RIGHT, "退出");
	}

	/**
	 * serviceRepaints makes the paint finish before the flags are cleared, so painting covers the
	 * whole paint.
	 */
	protected void repaintScreen() {
		painting = true;
		suppressPaint = false;
		repaint();
		serviceRepaints();
		suppressPaint = false;
		painting = false;
	}

	/**
	 * The handler has already drawn into backGraphics; with suppressPaint set, paint just copies
	 * the buffer.
	 */
	protected void repaintSilently() {
		painting = true;
		suppressPaint = true;
		repaint();
		serviceRepaints();
		suppressPaint = false;
		painting = false;
	}

	/**
	 * Draws the srcW by srcH cell at (srcX, srcY) of a sprite sheet by clipping to the destination
	 * and drawing the whole sheet shifted. Example: the third menu row, drawSprite(rowSelImg, 0,
	 * 64, 145, 32, 0, 50, 180, 20), draws the sheet at (50, 116) and clips to 145 by 32 at (50,
	 * 180). Anchor 20 (TOP|LEFT) skips adjustment; RIGHT shifts left by the width, HCENTER by
	 * half, BOTTOM up by the height.
	 */
	protected void drawSprite(Image src, int srcX, int srcY, int srcW, int srcH,
			int padding, int dstX, int dstY, int align) {
		if (align != 20) {
			if ((align & 8) != 0) {
				dstX -= srcW;
			} else if ((align & 1) != 0) {
				dstX -= srcW / 2;
			}
			if ((align & 0x20) != 0) {
				dstY -= srcH;
			} else if ((align & 2) != 0) {
				dstY -= srcH;
			}
		}
		backGraphics.setClip(dstX, dstY, srcW, srcH);
		backGraphics.drawImage(src, dstX - srcX, dstY - srcY, 20);
		// Restores the full-canvas clip so later drawing is not cut to this sprite.
		backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Draws labelText straight onto the off-screen image and requests an asynchronous repaint with
	 * suppressPaint left true, so paint shows the label until the next repaintScreen or
	 * repaintSilently clears the flag.
	 */
	public void showLoading() {
		Graphics g = offscreen.getGraphics();
		g.setColor(0, 0, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_LARGE));
		g.drawString(gameData.labelText, 5, 25, 20);
		suppressPaint = true;
		repaint();
	}
}

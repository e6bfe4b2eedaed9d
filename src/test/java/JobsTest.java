/*
 * Runs whole user journeys of ImageLogic in MicroEmulator, one per test, against a GameServer that
 * is started once for the class from stubs/puzzles.txt. Accounts, keys and submissions stay in
 * that server across tests, so each test signs in with its own user id and restores anything it
 * removes. Tests press through Phone, then read screen titles, canvas state numbers and fields of
 * ImageLogic, GameModel and PuzzleCanvas2 to see where the journey went. @After quits any MIDlet a
 * test left running.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, through ImageLogic in MicroEmulator against the server stand-in. */
public class JobsTest {
  Phone phone;

  @BeforeClass
  public static void serve() throws Exception {
    Phone.serve("stubs/puzzles.txt");
  }

  @After
  public void quit() {
    // phone stays null when a test fails before its Phone is built.
    if (phone != null) {
      phone.quit();
    }
  }

  boolean quitDone() throws Exception {
    // Quitting leaves ImageLogic with no canvas. The quit follows a dialog command, so it is
    // polled for up to 10 s.
    return Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return phone.midlet.canvas == null;
      }
    }, 10);
  }

  @Test
  public void startShowsSplashThenFormOrGoesStraightToTheGame() throws Exception {
    // phone is only assigned once the constructor returns, so the splash is looked for through
    // MIDletBridge, as a MIDlet other than the one current before the start.
    final MIDlet before = MIDletBridge.getCurrentMIDlet();
    new Thread() {
      public void run() {
        phone = new Phone();
      }
    }.start();
    assertTrue(Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != before && m != null && Display.getDisplay(m).getCurrent() instanceof SplashCanvas;
      }
    }, 10));
    assertTrue(Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return phone != null && "用户注册登陆".equals(phone.title());
      }
    }, 10));
    phone.quit();

    // The credentials saved by that login are what the second start must find. started is cleared
    // so that startApp takes its first-start path again. The emptied userId must come back from
    // storage while the canvas shows at once, without the form.
    phone = Phone.startScreen("saveduse");
    phone.midlet.started = false;
    phone.midlet.model.userId = "";
    phone.midlet.startApp();
    assertSame(phone.midlet.canvas, phone.current());
    assertEquals("saveduse", phone.midlet.model.userId);
    assertTrue(phone.waitState(1));
  }

  @Test
  public void registerSavesTheAccountAndStartsTheGame() throws Exception {
    phone = new Phone();
    phone.signIn("abc", "123456", false);
    // The refusal shows in the form's own title, and the form stays up for the next try.
    assertEquals("帐号和密码有误!", phone.title());
    phone.signIn("newuser1", "123456", false);
    // not paid yet: the account check tells so, and dismissing the notice quits
    assertTrue(phone.waitTitle("提示信息"));
    assertTrue(phone.text().contains("您的帐户还未充值!"));
    // The server kept the password it was sent, and the client saved the credentials: clearing
    // userId and loading them again proves they are in storage.
    assertEquals("123456", Phone.server.accounts.get("newuser1").pwd);
    phone.midlet.model.userId = "";
    assertTrue(phone.midlet.model.loadCredentials());
    assertEquals("newuser1", phone.midlet.model.userId);
    phone.command("确定");
    assertTrue(quitDone());
  }

  @Test
  public void takenAccountGivesAnErrorThenTheForm() throws Exception {
    // The uid already exists with another password, so registering it is refused.
    Phone.account("takenacc", "654321", 30);
    phone = new Phone();
    phone.signIn("takenacc", "123456", false);
    assertTrue(phone.waitTitle("错误信息"));
    assertTrue(phone.text().contains("用户名已存在"));
    phone.command("确定");
    assertTrue(phone.waitTitle("用户注册登陆"));
    // 退出 on the form quits at once, with no confirmation.
    phone.command("退出");
    assertNull(phone.midlet.canvas);
  }

  @Test
  public void loginHidesFieldsAndAWrongPasswordReturnsToTheForm() throws Exception {
    Phone.account("loginacc", "654321", 30);
    phone = new Phone();
    Form form = RegisterForm.instance.form;
    // Choosing login hides three of the form's seven items.
    assertEquals(7, form.size());
    phone.signIn("loginacc", "123456", true);
    assertEquals(4, form.size());
    assertTrue(phone.waitTitle("错误信息"));
    assertTrue(phone.text().contains("登录失败"));
    phone.command("确定");
    assertTrue(phone.waitTitle("用户注册登陆"));
    phone.signIn("loginacc", "654321", false);
    assertTrue(phone.waitState(1));
  }

  @Test
  public void expiredAccountIsToldAndQuits() throws Exception {
    // The account is paid until a day before today, so daysLeft is -1 on the server, which then
    // answers NOMONEY.
    Phone.account("expired1", "123456", -1);
    phone = new Phone();
    phone.signIn("expired1", "123456", true);
    assertTrue(phone.waitTitle("提示信息"));
    assertTrue(phone.text().contains("到期"));
    phone.command("确定");
    assertTrue(quitDone());
  }

  @Test
  public void unknownAccountGetsAnError() throws Exception {
    phone = new Phone(); // credentials saved for an account the server does not hold
    phone.midlet.model.userId = "missing1";
    phone.midlet.model.password = "123456";
    phone.midlet.model.saveCredentials();
    // With started cleared, startApp logs in again with the saved credentials; auth.php answers
    // MISSING for a uid it does not hold.
    phone.midlet.started = false;
    phone.midlet.startApp();
    assertTrue(phone.waitTitle("错误信息"));
    assertTrue(phone.text().contains("无法登陆服务器"));
  }

  @Test
  public void paidAccountKeepsPointsAndMarqueeAndFewDaysRemind() throws Exception {
    // Three days is within the server's 7-day window, so the auth reply carries 3. The points are
    // set on the server account and must reach the model unchanged.
    Phone.account("fewdays1", "123456", 3);
    Phone.server.accounts.get("fewdays1").points = 70;
    phone = new Phone();
    phone.signIn("fewdays1", "123456", true);
    assertTrue(phone.waitTitle("温馨提示"));
    assertTrue(phone.text().contains("仅有3天"));
    phone.command("返回");
    assertTrue(phone.waitState(1));
    assertEquals(70, phone.midlet.model.points);
    // displayText starts with the server's alias line, and the alias here is the uid.
    assertTrue(phone.midlet.model.displayText.startsWith("fewdays1: 70 points"));
  }

  @Test
  public void puzzleListIsFetchedThenTheStartScreen() throws Exception {
    phone = Phone.startScreen("listuser");
    // stubs/puzzles.txt holds eight puzzles. A row holds the list fields in the server's order, so
    // index 5 is the puzzle's name.
    assertEquals(8, phone.midlet.model.questions.length);
    assertEquals("Heart", phone.midlet.model.questions[0][5]);
  }

  @Test
  public void startScreenShowsInfoAndLeadsToTheMenu() throws Exception {
    phone = Phone.startScreen("startscr");
    // 信息 opens the registration details; 返回 must lead back to the start screen, and 确定 on to the
    // menu.
    phone.command("信息");
    assertTrue(phone.waitTitle("个人注册信息"));
    assertTrue(phone.text().contains("startscr"));
    phone.command("返回");
    assertTrue(phone.waitState(1));
    phone.command("确定");
    assertTrue(phone.waitState(2));
  }

  @Test
  public void gameMenuOffersHelpLoadOnlyWithASaveAndAQuitConfirm() throws Exception {
    phone = Phone.startScreen("menuuser");
    phone.toMenu();
    PuzzleCanvas2 c = phone.midlet.canvas;
    phone.key(Phone.DOWN);
    assertEquals(2, c.menuCursor); // no save yet: the load row is skipped
    phone.key(Phone.FIRE);
    assertTrue(phone.waitTitle("帮助"));
    phone.command("返回");
    assertTrue(phone.waitState(2));
    // The canvas clock must still advance timeUnits after the help screen is left.
    final short marquee = c.timeUnits;
    assertTrue(Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return c.timeUnits != marquee;
      }
    }, 5));
    // Quitting asks first: 取消 keeps the menu, and 确定 quits at once.
    phone.command("退出");
    assertTrue(phone.waitTitle("提示信息"));
    phone.command("取消");
    assertTrue(phone.waitState(2));
    phone.command("退出");
    assertTrue(phone.waitTitle("提示信息"));
    phone.command("确定");
    assertNull(phone.midlet.canvas);
  }

  @Test
  public void levelListPagesAndFetchesAPuzzle() throws Exception {
    phone = Phone.startScreen("levelusr");
    phone.toMenu();
    PuzzleCanvas2 c = phone.midlet.canvas;
    phone.key(Phone.FIRE);
    // FIRE on the first menu row opens the level list.
    assertEquals(3, c.state);
    for (int i = 0; i < 6; i++) {
      phone.key(Phone.DOWN);
    }
    // Six DOWN presses from level 1 reach level 7. With six rows a page, that is the last row of
    // the page starting at level 2.
    assertEquals(7, c.currentLevel);
    assertEquals(2, c.pageStart);
    phone.command("返回");
    assertEquals(2, c.state);
    // Waits for a new second before the list is entered again, as toMenu does.
    phone.nextSecond();
    // java.util.Timer threads are named Timer- plus a number; the set taken before the fetch is
    // compared with the set after it.
    final java.util.Set<Thread> timers = timers();
    phone.toBoard(2);
    assertEquals(2, c.gameData.puzzleLevel);
    assertTrue(c.gameData.maySubmit); // an unplayed (starred) puzzle may be submitted
    assertTrue("the fetch's timeout timer ends", Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        // Passes once every timer thread alive now was already there before the fetch.
        return timers.containsAll(timers());
      }
    }, 3));
  }

  static java.util.Set<Thread> timers() {
    java.util.Set<Thread> t = new java.util.HashSet<Thread>();
    for (Thread th : Thread.getAllStackTraces().keySet()) {
      if (th.getName().startsWith("Timer-")) {
        t.add(th);
      }
    }
    return t;
  }

  @Test
  public void deletedPuzzleIsReported() throws Exception {
    phone = Phone.startScreen("notfound");
    phone.toMenu();
    // The eighth puzzle is removed on the server after the list was fetched, so the client still
    // lists it and its fetch gets NOTFOUND. finally adds it back at the end, where it was, for the
    // other tests.
    GameServer.Puzzle last = Phone.server.puzzles.remove(7);
    try {
      phone.key(Phone.FIRE);
      // Seven DOWN presses from level 1 reach level 8.
      for (int i = 0; i < 7; i++) {
        phone.key(Phone.DOWN);
      }
      phone.key(Phone.FIRE);
      assertTrue(phone.waitTitle("错误信息"));
      assertTrue(phone.text().contains("题目已删除"));
    } finally {
      Phone.server.puzzles.add(last);
    }
  }

  @Test
  public void playShowsHintsMovesAndPaints() throws Exception {
    phone = Phone.startScreen("playuser");
    phone.toMenu();
    phone.toBoard(1);
    GameModel m = phone.midlet.model;
    // Heart: column 0 is empty, column 1 holds one run of 6 (rows 2-7) in colour 1
    assertEquals(0, m.columnHints[0][0]);
    assertEquals(6, m.columnHints[1][0]);
    assertEquals(1, m.columnHintColors[1][0]);
    assertEquals(-1, m.columnHints[1][1]);
    // LEFT from the first column wraps to column 19. Key 51, the 3 key, fills that cell in colour
    // 2, and the 9 key empties it again, leaving colour 8.
    phone.key(Phone.LEFT);
    phone.key(51);
    assertEquals(1, m.boardFilled[0][19]);
    assertEquals(2, m.boardColors[0][19]);
    phone.key(57);
    assertEquals(0, m.boardFilled[0][19]);
    assertEquals(8, m.boardColors[0][19]);
    // UP from row 0 wraps to row 19.
    phone.key(Phone.UP);
    phone.key(Phone.FIRE);
    phone.key(Phone.FIRE);
    assertEquals(1, m.boardColors[19][19]);
    final PuzzleCanvas2 c = phone.midlet.canvas;
    // The game clock runs while the board is up.
    assertTrue(Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return c.elapsedSeconds >= 2;
      }
    }, 6));
  }

  @Test
  public void inGameMenuChecksRestartsAndShowsTheAnswer() throws Exception {
    phone = Phone.startScreen("menuplay");
    phone.toMenu();
    phone.toBoard(4);
    final PuzzleCanvas2 c = phone.midlet.canvas;
    GameModel m = phone.midlet.model;
    // The restart must clear this cell, filled in colour 0 by the 1 key.
    phone.key(49);
    // 菜单 opens the in-game menu, and 确定 there checks the board, which is wrong here.
    phone.command("菜单");
    assertEquals(5, c.state);
    phone.command("确定");
    assertEquals(12, c.state); // wrong
    phone.key(Phone.FIRE);
    assertEquals(5, c.state);
    // The third row of the in-game menu leads to the restart confirmation.
    phone.key(Phone.DOWN);
    phone.key(Phone.DOWN);
    phone.key(Phone.FIRE);
    assertEquals(7, c.state);
    assertTrue(Phone.waitFor(new Phone.Check() {
      public boolean ok() {
        return c.elapsedSeconds >= 2;
      }
    }, 6));
    int played = c.elapsedSeconds;
    phone.key(Phone.FIRE); // restart
    assertEquals(4, c.state);
    assertEquals(0, m.boardFilled[0][0]);
    assertTrue(c.elapsedSeconds < played); // the clock goes on, from 0
    assertFalse(m.maySubmit);
    phone.solve();
    phone.command("菜单");
    phone.command("确定");
    assertEquals(10, c.state); // 正解
    phone.key(Phone.FIRE);
    assertEquals(2, c.state);

    // Second round: UP from the in-game menu's first row wraps to the show-answer row.
    phone.nextSecond();
    phone.toBoard(4);
    phone.command("菜单");
    phone.key(Phone.UP);
    phone.key(Phone.FIRE);
    assertEquals(15, c.state);
    phone.key(Phone.FIRE); // show the answer
    assertEquals(4, c.state);
    final int shown = c.elapsedSeconds;
    // While the answer is shown, the clock is stopped: two seconds later it has not moved.
    Thread.sleep(2100);
    assertEquals(shown, c.elapsedSeconds);
    // On the shown answer, the 1 key leaves colour 9 in the top-left cell, not colour 0.
    phone.key(49);
    assertEquals(9, m.boardColors[0][0]);
    // 返回 from the answer asks before leaving, and FIRE then goes to the title menu.
    phone.command("返回");
    assertEquals(8, c.state);
    phone.key(Phone.FIRE); // back to title
    assertEquals(2, c.state);
  }

  @Test
  public void savedGameLoadsBack() throws Exception {
    phone = Phone.startScreen("saveuser");
    phone.toMenu();
    phone.toBoard(1); // Heart: its first column is empty
    PuzzleCanvas2 c = phone.midlet.canvas;
    GameModel m = phone.midlet.model;
    // RIGHT moves to column 1, and the 4 key fills that cell in colour 3.
    phone.key(Phone.RIGHT);
    phone.key(52);
    phone.command("保存");
    assertEquals(6, c.state);
    phone.key(Phone.FIRE);
    assertEquals(9, c.state);
    assertTrue(new PuzzleCanvas2(phone.midlet, m).hasSaveData); // offered after a restart
    // The clock value at saving is what the load must bring back.
    int seconds = c.elapsedSeconds;
    phone.key(Phone.FIRE);
    phone.command("菜单");
    // Three DOWN presses and FIRE choose the fourth row of the in-game menu.
    phone.key(Phone.DOWN);
    phone.key(Phone.DOWN);
    phone.key(Phone.DOWN);
    phone.key(Phone.FIRE);
    phone.key(Phone.FIRE); // back to title
    assertEquals(2, c.state);
    // The cell is changed in memory only, so the load must restore it from the save.
    m.boardFilled[0][1] = 0;
    phone.nextSecond();
    // With a save present, DOWN stops on the load row instead of skipping it.
    phone.key(Phone.DOWN);
    assertEquals(1, c.menuCursor);
    phone.key(Phone.FIRE);
    assertEquals(4, c.state);
    assertEquals(1, m.boardFilled[0][1]);
    assertEquals(3, m.boardColors[0][1]);
    assertEquals(1, c.currentLevel);
    // Allows one second either way for the clock ticking around the load.
    assertEquals(seconds, c.elapsedSeconds, 1);
  }

  @Test
  public void solvedStarredPuzzleIsSubmitted() throws Exception {
    phone = Phone.startScreen("submitus");
    phone.toMenu();
    phone.toBoard(1);
    PuzzleCanvas2 c = phone.midlet.canvas;
    phone.solve();
    // Waits over a second so that the time sent is above zero.
    Thread.sleep(1100);
    phone.command("菜单");
    phone.command("确定");
    // The solved unplayed puzzle gets state 11; FIRE submits it and shows the result.
    assertEquals(11, c.state);
    phone.key(Phone.FIRE);
    assertEquals(13, c.state);
    // The server grants 10 per puzzle level, which is 10 here. This account is new to the class,
    // so it then holds 10 in all.
    assertEquals(10, c.gameData.dataGroup);
    assertEquals(10, c.gameData.goldGroup);
    // count is checked as at least one because the server is shared by the class.
    GameServer.Puzzle p = Phone.server.find("101");
    assertTrue(p.count >= 1);
    assertTrue(c.elapsedSeconds > 0);
    assertEquals(c.elapsedSeconds, p.bestTime); // the seconds played are what is sent
    assertEquals(10, Phone.server.accounts.get("submitus").points);
  }

  @Test
  public void submissionWithAStaleKeyFails() throws Exception {
    phone = Phone.startScreen("authnguy");
    phone.toMenu();
    phone.toBoard(5);
    phone.solve();
    // Replacing the key stored for this user and puzzle means the sid the client derives from the
    // key it was given no longer matches, so the server answers AUTH_NG.
    Phone.server.keys.put("authnguy/105", "0");
    phone.command("菜单");
    phone.command("确定");
    phone.key(Phone.FIRE);
    assertTrue(phone.waitTitle("错误信息"));
    assertTrue(phone.text().contains("提交答案失败"));
    assertEquals(0, Phone.server.accounts.get("authnguy").points);
  }

  @Test
  public void quitStopsTheClockAndDestroysTheMidlet() throws Exception {
    phone = Phone.startScreen("quituser");
    PuzzleCanvas2 c = phone.midlet.canvas;
    // The canvas clock timer runs from the start screen on; quit must clear both it and the
    // canvas.
    assertNotNull(c.timer);
    phone.midlet.quit();
    assertNull(c.timer);
    assertNull(phone.midlet.canvas);
  }

  @Test
  public void trialNoticeStartsTheGame() throws Exception {
    Phone.account("noticeus", "123456", 30);
    phone = new Phone();
    phone.midlet.model.userId = "noticeus";
    phone.midlet.model.password = "123456";
    // showNotice is called directly, with the account filled in by hand; its 确定 leads on to the
    // start screen.
    phone.midlet.model.loginType = "1";
    phone.midlet.showNotice();
    assertTrue(phone.waitTitle("游戏提示"));
    phone.command("确定");
    assertTrue(phone.waitState(1));
  }
}

/*
 * Drives the ImageLogic MIDlet inside MicroEmulator's headless runner the way a user would. serve
 * starts a GameServer on a free port and writes a temporary JAD whose base URL points at it. Every
 * Phone built afterwards launches the emulator with that JAD, so serve, or a direct set of jad,
 * must come first. Presses go through press, which runs them on the display's serial event thread
 * and rethrows their failures in the test thread. The polling waits return false on timeout
 * instead of throwing, and startScreen, toMenu and toBoard chain them to reach a given screen.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. Starts ImageLogic in MicroEmulator with the shipped JAD pointed at a
 * GameServer stand-in started in-process, and presses what a user presses.
 */
class Phone {
  /**
   * Raw key codes that key() hands to the canvas. Digit keys are sent as their character codes
   * instead, from 48 for 0 up to 57 for 9.
   */
  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static GameServer server;
  static String jad;
  ImageLogic midlet;

  /** Starts a server with the given puzzle data on a free port, or with no data at all. */
  static void serve(String data) throws Exception {
    if (server != null) {
      server.stop();
    }
    server = new GameServer(data);
    // Binding port 0 lets the system pick a free port. The socket is closed again so that
    // GameServer can bind that port itself.
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    server.start(port);
    jad = jadFor("http://localhost:" + port + "/");
  }

  static String jadFor(String baseUrl) throws Exception {
    String text = new String(Files.readAllBytes(Paths.get("src/main/resources/ImageLogic.jad")), "UTF-8")
        .replace("http://localhost:8099/", baseUrl);
    File f = File.createTempFile("ImageLogic", ".jad");
    f.deleteOnExit();
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f.getPath();
  }

  /** An account made on the stand-in and paid for the given days (a test's own billing call). */
  static void account(String uid, String pwd, int paidDays) {
    // Registers through answer directly, not over HTTP. login 0 selects registration, and an
    // existing uid gets NG, so a repeat call keeps the first password but still resets the paid
    // days.
    Map<String, String> a = new HashMap<String, String>();
    a.put("uid", uid);
    a.put("pwd", pwd);
    a.put("alias", uid);
    a.put("login", "0");
    server.answer("regist.php", a);
    server.pay(uid, paidDays);
  }

  /**
   * --rms memory keeps the record stores in memory. The cast assumes that the current MIDlet is
   * the ImageLogic this call launched.
   */
  Phone() {
    Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device",
        "org/microemu/device/large/device.xml", "--propertiesjad", jad, "ImageLogic"});
    midlet = (ImageLogic) MIDletBridge.getCurrentMIDlet();
  }

  Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  String title() {
    return current() == null ? null : current().getTitle();
  }

  interface Check {
    boolean ok() throws Exception;
  }

  /**
   * Polls every 50 ms: a seconds value of 10 gives 200 tries, about 10 s, plus one last check
   * after the loop.
   */
  static boolean waitFor(Check c, int seconds) throws Exception {
    for (int i = 0; i < seconds * 20; i++) {
      if (c.ok()) {
        return true;
      }
      Thread.sleep(50);
    }
    return c.ok();
  }

  boolean waitTitle(final String title) throws Exception {
    return waitFor(new Check() {
      public boolean ok() {
        return title.equals(title());
      }
    }, 20);
  }

  /**
   * The canvas must also be the current screen, so a dialog shown over it does not count even when
   * the state already matches.
   */
  boolean waitState(final int state) throws Exception {
    return waitFor(new Check() {
      public boolean ok() {
        return current() == midlet.canvas && midlet.canvas.state == state;
      }
    }, 20);
  }

  /** Runs a user's press on the emulator's event thread, as the phone delivers it, and waits for it. */
  void press(final Runnable r) throws Exception {
    // One-element arrays let the queued Runnable report back, since an anonymous class can only
    // read final locals.
    final Throwable[] failed = new Throwable[1];
    final boolean[] done = new boolean[1];
    // callSerially runs r on the event thread after the events already queued, as a real key or
    // command would arrive.
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        try {
          r.run();
        } catch (Throwable t) {
          failed[0] = t;
        }
        done[0] = true;
      }
    });
    waitFor(new Check() {
      public boolean ok() {
        return done[0];
      }
    }, 60);
    // Wrapping keeps the original failure visible in the test thread, including an AssertionError
    // from command.
    if (failed[0] != null) {
      throw new AssertionError(failed[0]);
    }
  }

  /** Presses the command with this label on the current screen. */
  void command(final String label) throws Exception {
    press(new Runnable() {
      public void run() {
        try {
          Displayable d = current();
          // MIDP gives Displayable no public getters for its commands or its listener, so both are
          // read by reflection.
          Method m = Displayable.class.getDeclaredMethod("getCommands");
          m.setAccessible(true);
          Method l = Displayable.class.getDeclaredMethod("getCommandListener");
          l.setAccessible(true);
          // The first command with a matching label is the one pressed, and its listener is called
          // as the event thread would call it.
          for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
              ((CommandListener) l.invoke(d)).commandAction((Command) c, d);
              return;
            }
          }
          throw new AssertionError("no command " + label + " on " + d);
        } catch (ReflectiveOperationException e) {
          throw new RuntimeException(e);
        }
      }
    });
  }

  /** Presses and releases a key on the canvas. */
  void key(final int code) throws Exception {
    press(new Runnable() {
      public void run() {
        // Both halves are sent, so code that reacts on press and code that reacts on release each
        // sees the key.
        midlet.canvas.keyPressed(code);
        midlet.canvas.keyReleased(code);
      }
    });
  }

  /** Fills the registration form and presses 确定; login picks 登录. */
  void signIn(String uid, String pwd, boolean login) throws Exception {
    final Form form = RegisterForm.instance.form;
    // The fields are filled only once the form is current, or after 10 s regardless. Items 0 and 1
    // are taken as the user id and password fields, and item 2 as the register/login choice, whose
    // index 1 is login.
    waitFor(new Check() {
      public boolean ok() {
        return current() == form;
      }
    }, 10);
    ((TextField) form.get(0)).setString(uid);
    ((TextField) form.get(1)).setString(pwd);
    if (login) {
      javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) form.get(2);
      choice.setSelectedIndex(1, true);
      // In MIDP, selecting from code does not notify the ItemStateListener, so the form's handler
      // is called by hand to hide the extra fields.
      RegisterForm.instance.itemStateChanged(choice);
    }
    command("确定");
  }

  /** Logs a paid account in and waits for the start screen. */
  static Phone startScreen(String uid) throws Exception {
    // Thirty paid days stays above the 7 at or below which GameServer adds a day count to the auth
    // reply. As the few-days test shows, that count brings up a reminder before the start screen.
    account(uid, "123456", 30);
    Phone p = new Phone();
    p.signIn(uid, "123456", true);
    if (!p.waitState(1)) {
      throw new AssertionError("no start screen: " + p.current());
    }
    return p;
  }

  /** The texts of the current form or dialog. */
  String text() {
    // Only StringItems are read, run together without separators; a screen that is not a Form
    // gives an empty string.
    StringBuffer sb = new StringBuffer();
    if (current() instanceof Form) {
      Form f = (Form) current();
      for (int i = 0; i < f.size(); i++) {
        if (f.get(i) instanceof javax.microedition.lcdui.StringItem) {
          sb.append(((javax.microedition.lcdui.StringItem) f.get(i)).getText());
        }
      }
    }
    return sb.toString();
  }

  /** Waits until the canvas clock second differs from the one the last press stored. */
  void nextSecond() throws Exception {
    waitFor(new Check() {
      public boolean ok() {
        return !midlet.canvas.timeStamp().equals(midlet.canvas.lastTime);
      }
    }, 3);
  }

  /** From the start screen to the game menu. */
  void toMenu() throws Exception {
    command("确定");
    nextSecond();
  }

  /** From the game menu through the level list to the board of the given level. */
  void toBoard(int level) throws Exception {
    // FIRE on the menu's first row opens the level list at level 1, so level n takes n-1 DOWN
    // presses. Level 4, for example, is three DOWN presses, then FIRE to fetch.
    key(FIRE);
    for (int i = 1; i < level; i++) {
      key(DOWN);
    }
    key(FIRE);
    if (!waitState(4)) {
      throw new AssertionError("no board: " + current() + " " + title());
    }
  }

  /** Enters the solution the server sent, cell by cell, with the digit keys. */
  void solve() throws Exception {
    GameModel m = midlet.model;
    for (int row = 0; row < 20; row++) {
      for (int col = 0; col < 20; col++) {
        // An empty cell is key 48, the 0 key, and a filled one is 49 plus its colour, so colour 3
        // becomes 52, the 4 key. The board wraps at its edges, as the play test shows, so twenty
        // RIGHT presses bring the cursor back to the row's first column.
        key(m.solutionFilled[row][col] == 0 ? 48 : 49 + m.solutionColors[row][col]);
        key(RIGHT);
      }
      key(DOWN);
    }
  }

  void quit() {
    // A quit MIDlet has no canvas, so this does nothing after a test has already quit.
    if (midlet.canvas != null) {
      midlet.quit();
    }
  }
}

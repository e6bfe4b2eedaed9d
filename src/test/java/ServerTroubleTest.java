/*
 * Runs the client against servers that fail it: a GameServer with an empty puzzle file, and a bare
 * socket that answers only registration. Both point Phone.jad at their own port, so any Phone
 * built later in the JVM needs a fresh serve.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The puzzle list when the server has none, and when it does not answer. */
public class ServerTroubleTest {
  Phone phone;

  @After
  public void quit() {
    if (phone != null) {
      phone.quit();
    }
  }

  @Test
  public void emptyListIsReportedWhenOpened() throws Exception {
    File empty = File.createTempFile("puzzles", ".txt");
    empty.deleteOnExit();
    // An empty data file leaves GameServer with no puzzles, so the list request gets ZERO.
    Phone.serve(empty.getPath());
    phone = Phone.startScreen("zerouser");
    // The empty list is only noted at the start; the error shows when the list is opened.
    assertFalse(phone.midlet.model.hasQuestions);
    phone.toMenu();
    phone.key(Phone.FIRE);
    assertTrue(phone.waitTitle("错误信息"));
    assertTrue(phone.text().contains("暂时无题目"));
  }

  @Test(timeout = 120000)
  public void silentServerTimesOutAndQuits() throws Exception {
    // answers the registration, then takes every other request and never answers it
    final ServerSocket silent = new ServerSocket(0);
    // Accepted sockets stay referenced and open, so the client waits until its own timeout.
    final List<Socket> held = new ArrayList<Socket>();
    new Thread() {
      public void run() {
        try {
          while (true) {
            Socket s = silent.accept();
            held.add(s);
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            int n = in.read(buf);
            // Only the first read, of up to 4096 bytes, is checked; a read that returns -1 counts
            // as empty.
            if (new String(buf, 0, Math.max(n, 0), "UTF-8").contains("regist.php")) {
              OutputStream out = s.getOutputStream();
              out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nOK\n".getBytes("UTF-8"));
              s.close();
            }
          }
        } catch (Exception e) {
        }
      }
    }.start();
    Phone.jad = Phone.jadFor("http://localhost:" + silent.getLocalPort() + "/");
    try {
      phone = new Phone();
      phone.signIn("silentus", "123456", false);
      // Allows up to 90 s for the client's own timeout, inside the test's 120 s limit.
      assertTrue(Phone.waitFor(new Phone.Check() {
        public boolean ok() {
          return "通信超时".equals(phone.title());
        }
      }, 90));
      phone.command("确定");
      assertNull(phone.midlet.canvas);
    } finally {
      silent.close();
    }
  }
}

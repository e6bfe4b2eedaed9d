/*
 * Stand-in for the game's server (not the real one, which can't be had): a small HTTP server on
 * the JDK's com.sun.net.httpserver that answers regist.php, auth.php, qlist.php, qget.php and
 * recordup.php the way ImageLogic reads them. Accounts, keys and submissions live in memory; the
 * puzzles come from stubs/puzzles.txt. Every account starts unpaid: only pay(), called in-process
 * by a test, gives it paid days. Start: java stubs/GameServer.java [port] (default 8099).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer implements HttpHandler {
  static final long DAY = 24L * 60 * 60 * 1000;

  static class Account {
    String pwd, alias;
    int points;
    long paidUntil = -1; // -1: never paid
  }

  static class Puzzle {
    String qid, name, title;
    int level, count, bestTime;
    int[][] palette = new int[8][];
    String[] rows = new String[20]; // '.' empty, '0'-'7' colour index
  }

  final Map<String, Account> accounts = new HashMap<String, Account>();
  final List<Puzzle> puzzles = new ArrayList<Puzzle>();
  /** uid + "/" + qid: the key last given, and whether that user has submitted the puzzle. */
  final Map<String, String> keys = new HashMap<String, String>();
  final Map<String, Boolean> submitted = new HashMap<String, Boolean>();
  HttpServer server;

  public GameServer(String dataFile) throws IOException {
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
    Puzzle p = null;
    int row = 0;
    for (String line; (line = in.readLine()) != null; ) {
      if (line.startsWith("puzzle ")) {
        String[] f = line.substring(7).split(",", 4);
        p = new Puzzle();
        p.qid = f[0];
        p.level = Integer.parseInt(f[1]);
        p.name = f[2];
        p.title = f[3];
        String[] colours = in.readLine().trim().split(" ");
        for (int i = 0; i < 8; i++) {
          String[] rgb = colours[i].split(",");
          p.palette[i] = new int[] {Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])};
        }
        puzzles.add(p);
        row = 0;
      } else if (p != null && row < 20 && line.length() == 20) {
        p.rows[row++] = line;
      }
    }
    in.close();
  }

  public void start(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** The billing side: only a test's own call pays an account, for days from today (below 0: run out). */
  public synchronized void pay(String uid, int days) {
    accounts.get(uid).paidUntil = today() + days * DAY;
  }

  static long today() {
    long now = System.currentTimeMillis();
    return now - now % DAY;
  }

  public void handle(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[256];
    for (int n; (n = in.read(buf)) > 0; ) {
      body.write(buf, 0, n);
    }
    // The client sends its values as they are, not URL-encoded.
    Map<String, String> args = new HashMap<String, String>();
    for (String pair : new String(body.toByteArray(), "UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        args.put(pair.substring(0, eq), pair.substring(eq + 1));
      }
    }
    String path = ex.getRequestURI().getPath();
    String reply = answer(path.substring(path.lastIndexOf('/') + 1), args);
    byte[] out = reply == null ? new byte[0] : reply.getBytes("UTF-8");
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
    OutputStream os = ex.getResponseBody();
    os.write(out);
    os.close();
  }

  synchronized String answer(String page, Map<String, String> a) {
    String uid = a.get("uid");
    Account acc = accounts.get(uid);
    if (page.equals("regist.php")) {
      if ("1".equals(a.get("login"))) {
        return acc != null && acc.pwd.equals(a.get("pwd")) ? "OK\n" : "NG\n";
      }
      if (acc != null || uid == null || uid.length() == 0) {
        return "NG\n";
      }
      acc = new Account();
      acc.pwd = a.get("pwd");
      acc.alias = a.get("alias");
      accounts.put(uid, acc);
      return "OK\n";
    }
    if (acc == null) {
      return "MISSING\n";
    }
    if (page.equals("auth.php")) {
      if (acc.paidUntil < 0) {
        return "NOFULLIN\n";
      }
      long daysLeft = (acc.paidUntil - today()) / DAY;
      if (daysLeft < 0) {
        return "NOMONEY\n";
      }
      String expiry = new SimpleDateFormat("yyyy-MM-dd").format(new Date(acc.paidUntil));
      String name = acc.alias == null || acc.alias.length() == 0 ? uid : acc.alias;
      return "OK\n" + acc.points + "\n" + name + ": " + acc.points + " points, paid until " + expiry
          + "\n" + expiry + "," + (daysLeft <= 7 ? String.valueOf(daysLeft) : "") + "\n";
    }
    if (page.equals("qlist.php")) {
      if (puzzles.isEmpty()) {
        return "ZERO\n";
      }
      StringBuilder sb = new StringBuilder("OK\n" + puzzles.size() + "\n");
      for (Puzzle p : puzzles) {
        sb.append(p.qid).append(',').append(submitted.containsKey(uid + "/" + p.qid) ? 2 : 1).append(',')
            .append(p.level).append(',').append(p.count).append(',').append(p.bestTime).append(',')
            .append(p.name).append(',').append(p.title).append('\n');
      }
      return sb.toString();
    }
    Puzzle p = find(a.get("qid"));
    if (p == null) {
      return "NOTFOUND\n";
    }
    if (page.equals("qget.php")) {
      String key = Long.toString(System.nanoTime() % 100000000L);
      keys.put(uid + "/" + p.qid, key);
      StringBuilder sb = new StringBuilder("OK\n" + key + "\n");
      sb.append(p.qid).append('\n').append(p.name).append('\n').append(p.title).append('\n')
          .append(p.level).append('\n').append(p.count).append('\n').append(p.bestTime).append('\n');
      for (int[] c : p.palette) {
        sb.append(c[0] * 257).append(',').append(c[1] * 257).append(',').append(c[2] * 257).append('\n');
      }
      StringBuilder[] hints = new StringBuilder[4]; // column numbers, row numbers, column colours, row colours
      for (int k = 0; k < 4; k++) {
        hints[k] = new StringBuilder();
      }
      for (int i = 0; i < 20; i++) {
        runs(p, i, true, hints[0], hints[2]);
      }
      for (int i = 0; i < 20; i++) {
        runs(p, i, false, hints[1], hints[3]);
      }
      for (StringBuilder h : hints) {
        sb.append(h);
      }
      for (int pass = 0; pass < 2; pass++) {
        for (String r : p.rows) {
          for (char ch : r.toCharArray()) {
            sb.append(ch == '.' ? '0' : pass == 0 ? '1' : ch);
          }
          sb.append('\n');
        }
      }
      return sb.toString();
    }
    if (page.equals("recordup.php")) {
      String key = keys.get(uid + "/" + p.qid);
      if (key == null || !encodeKey(key).equals(a.get("sid"))) {
        return "AUTH_NG\n";
      }
      int time = Integer.parseInt(a.get("time"));
      p.bestTime = p.count == 0 || time < p.bestTime ? time : p.bestTime;
      p.count++;
      submitted.put(uid + "/" + p.qid, Boolean.TRUE);
      int got = 10 * p.level;
      acc.points += got;
      int rank = 1;
      for (Account other : accounts.values()) {
        rank += other.points > acc.points ? 1 : 0;
      }
      return "OK\n" + got + "\n" + acc.points + "\n" + rank + "\n";
    }
    return null;
  }

  Puzzle find(String qid) {
    for (Puzzle p : puzzles) {
      if (p.qid.equals(qid)) {
        return p;
      }
    }
    return null;
  }

  /**
   * Appends the runs of one column (from the bottom up) or one row (from the right), each run a
   * length and a colour, as "n,n,...," lines; an empty line gives "0,".
   */
  static void runs(Puzzle p, int line, boolean column, StringBuilder numbers, StringBuilder colours) {
    int count = 0;
    for (int i = 19; i >= -1; i--) {
      char ch = i < 0 ? '.' : column ? p.rows[i].charAt(line) : p.rows[line].charAt(i);
      char prev = i == 19 ? '.' : column ? p.rows[i + 1].charAt(line) : p.rows[line].charAt(i + 1);
      if (prev != '.' && ch != prev) {
        numbers.append(runLength(p, line, column, i + 1)).append(',');
        colours.append(prev).append(',');
        count++;
      }
    }
    if (count == 0) {
      numbers.append("0,");
      colours.append("0,");
    }
    numbers.append('\n');
    colours.append('\n');
  }

  static int runLength(Puzzle p, int line, boolean column, int start) {
    char ch = column ? p.rows[start].charAt(line) : p.rows[line].charAt(start);
    int n = 0;
    for (int i = start; i < 20 && (column ? p.rows[i].charAt(line) : p.rows[line].charAt(i)) == ch; i++) {
      n++;
    }
    return n;
  }

  /** The session key as the client turns it into the sid it sends. */
  static String encodeKey(String text) {
    StringBuilder rt = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      int d = text.charAt(i);
      int key = d * d / 3 % 123;
      if (key < 48) key += 48;
      if (key > 57 && key < 65 || key > 90 && key < 97) key += 7;
      rt.append((char) key);
    }
    return rt.toString();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    new GameServer("stubs/puzzles.txt").start(port);
    System.out.println("Game server stand-in on http://localhost:" + port + "/");
  }
}

/*
 * Checks the pieces the journeys rely on by calling GameModel and PuzzleCanvas2 methods directly
 * on the test thread. One server, one paid login and the level 1 board are set up once for the
 * class, and every test shares that model and canvas. A test that swaps model.questions therefore
 * puts it back in finally, and the puzzle readQuestion fetches stays in the model for the tests
 * after it.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: parsing, the sprite codes, the level list's paging, the check. */
public class RulesTest {
  static Phone phone;
  static PuzzleCanvas2 canvas;
  static GameModel model;

  @BeforeClass
  public static void board() throws Exception {
    Phone.serve("stubs/puzzles.txt");
    phone = Phone.startScreen("rulesusr");
    phone.toMenu();
    phone.toBoard(1);
    canvas = phone.midlet.canvas;
    model = phone.midlet.model;
  }

  @AfterClass
  public static void quit() {
    phone.quit();
  }

  @Test
  public void splitCsvKeepsTheRestInTheLastFieldAndLeavesMissingOnesNull() {
    // With a count of 3, the third field takes "3,4" whole, and a line with only two fields leaves
    // the third null.
    assertArrayEquals(new String[] {"1", "2", "3,4"}, GameModel.splitCsv("1,2,3,4", (byte) 3));
    assertArrayEquals(new String[] {"1", "2", null}, GameModel.splitCsv("1,2", (byte) 3));
  }

  @Test
  public void readLineSplitsOnNewlineReturnAndHashAndSwallowsOneEmptyLine() throws Exception {
    byte[] data = "OK\r\n5#x\n\nlast".getBytes("UTF-8");
    // at carries the read position between calls; a one-element array lets readLine move it.
    int[] at = new int[1];
    // Both \r\n and # end a line, the blank line after x yields nothing, and the end of the data
    // gives null.
    String[] expected = {"OK", "5", "x", "last", null};
    for (String e : expected) {
      assertEquals(e, model.readLine(data, at, data.length));
    }
  }

  @Test
  public void theLastByteSavedIsTheOneLoaded() throws Exception {
    model.saveByte((byte) 1);
    model.saveByte((byte) 2);
    assertEquals(2, model.loadByte());
  }

  @Test
  public void spriteCodesGoRightToLeftAndTimeAsMinutesColonSeconds() {
    // The codes come last digit first: 305 gives three codes, the first of them for 5.
    short[][] n = model.encodeNumber(305, (byte) 0);
    assertEquals(85, n[0][0]);
    assertEquals(0, n[1][0]);
    assertEquals(51, n[2][0]);
    assertEquals(12, model.encodeNumber(1, (byte) 5)[0][0]);
    // 754 seconds is 12 minutes 34 seconds, so the five codes stand for 1, 2, the colon, 3 and 4.
    short[][] t = model.encodeTime(754, (byte) 0);
    short[] expected = {11, 22, 110, 33, 44};
    for (int i = 0; i < 5; i++) {
      assertEquals(expected[i], t[i][0]);
    }
    assertEquals(60, model.encodeTime(5, (byte) 1)[2][0]);
    assertEquals(30, model.encodeCell((byte) 3, (byte) 0)[0]);
    assertEquals(36, model.encodeCell((byte) 3, (byte) 1)[0]);
  }

  @Test
  public void aNewPuzzleLeavesNoHintsOfTheLastOne() throws Exception {
    // The values planted in unused hint slots must be reset to -1 by the next fetch.
    model.columnHints[0][5] = 7;
    model.rowHints[0][9] = 7;
    assertEquals("OK", model.readQuestion(5));
    assertEquals(-1, model.columnHints[0][5]);
    assertEquals(-1, model.rowHints[0][9]);
    assertEquals(4, model.puzzleLevel);
    assertEquals(200, model.palette[2][2]);
  }

  @Test
  public void pagingSizesTheScrollBarToTheList() {
    String[][] saved = model.questions;
    try {
      model.questions = new String[10][7];
      // Ten rows need paging, which gives a scroll step and a thumb. Six rows fit one page, so
      // there is no thumb, and three rows shrink the page to three.
      canvas.initPaging();
      assertEquals(16, canvas.scrollStep);
      assertEquals(20, canvas.scrollThumbLen);
      model.questions = new String[6][7];
      canvas.initPaging();
      assertEquals(0, canvas.scrollThumbLen);
      assertEquals(6, canvas.pageSize);
      model.questions = new String[3][7];
      canvas.initPaging();
      assertEquals(3, canvas.pageSize);
    } finally {
      model.questions = saved;
    }
  }

  @Test
  public void levelListStopsAtItsFirstAndLastRows() throws Exception {
    canvas.initPaging();
    // UP on the first row stays at level 1.
    canvas.handleLevelSelect(PuzzleCanvas.RELEASED, Phone.UP);
    assertEquals(1, canvas.currentLevel);
    for (int i = 0; i < 9; i++) {
      canvas.handleLevelSelect(PuzzleCanvas.RELEASED, Phone.DOWN);
    }
    // Nine DOWN presses stop at level 8, the last in the list: page start 3 and row 6 of the page,
    // since 3 + 6 - 1 = 8.
    assertEquals(8, canvas.currentLevel);
    assertEquals(3, canvas.pageStart);
    assertEquals(6, canvas.rowInPage);
  }

  @Test
  public void aCrossAndAClearedCellBothMatchAnEmptySolutionCell() {
    for (int r = 0; r < 20; r++) {
      for (int c = 0; c < 20; c++) {
        model.boardFilled[r][c] = model.solutionFilled[r][c];
        // Empty solution cells get colour 8 or 9 by turns, and both must count as empty.
        model.boardColors[r][c] = model.solutionFilled[r][c] == 0 ? (byte) (8 + (r + c) % 2) : model.solutionColors[r][c];
      }
    }
    assertTrue(canvas.isSolved());
    model.boardColors[3][1] = 0; // a filled cell in the wrong colour
    assertFalse(canvas.isSolved());
  }
}

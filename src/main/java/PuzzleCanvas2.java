/*
 * Runs one screen of a colour grid puzzle with 20 by 20 cells, up to 10 hint numbers for each
 * column and row, and an 8-entry palette, all held in gameData. paintBoard draws either the
 * player's grid or the solution grid under the hints. handleInput passes keys to handleKey, which
 * writes boardFilled and boardColors at the cursor. The menu handlers use isSolved and the integer
 * state to move between screens. tick advances elapsedSeconds and redraws the clock through
 * drawTimer. saveGame and loadGame write and read every grid, hint and palette array plus four
 * counters as one record, in one fixed byte order. The shared flags boardDrawn, hintsHidden,
 * checking and exitPending decide how much is redrawn and which keys and ticks take effect, so
 * their order of setting matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Adds to the base canvas a board drawn at pixel origin 73,79 with 8-pixel cells, a per-second
 * clock, key editing of the player's grid, yes/no confirm screens and save and restore through the
 * record store.
 */
public class PuzzleCanvas2 extends PuzzleCanvas {
    int moveCount = 0;
    int maxMoves = 0;
    int tileCount = 0;
    int rowOffset = 0;
    int colOffset = 0;
    int borderWidth = 0;
    int highlightRow = 0;
    int highlightCol = 0;
    int undoCount = 0;
    int errorCount = 0;
    /**
     * Clock digit strip used by drawTimer with 6 by 13 glyphs. It is loaded by loadBoardImages and
     * nulled by releaseImages, so drawTimer needs the board images loaded first.
     */
    private Image timeDigits;
    /**
     * Besides sizing the hint arrays, this value is the fillValue that clears a cell in the FIRE
     * cycle of handleKey, and the point where that cycle wraps back to 1.
     */
    public static final int HINT_SLOTS = 10;
    /**
     * Used for cursor wrap-around in handleKey. paintBoard, isSolved, saveGame and loadGame loop
     * to the literal 20 instead.
     */
    public static final int GRID_SIZE = 20;
    /**
     * COLOR_COUNT + 1, that is 9, is the fillValue at which FIRE sets a cross instead of a colour.
     */
    public static final int COLOR_COUNT = 8;
    private final int CELL_STEP = 8;
    private final int CANVAS_TOP = 14;
    private final int CELL_INNER = 7;
    private final int BOARD_X = 73;
    private final int BOARD_Y = 79;
    /**
     * True while the answer is shown. paintBoard then draws solutionFilled and solutionColors
     * instead of the player's grid and hides the cursor, handleInput stops passing keys to
     * handleKey, setMenuKeys blanks the left label, and tick stops counting seconds in state 4.
     */
    private boolean hintsHidden;
    /**
     * Position in the FIRE cycle, from 1 to 10. Values 1 to 8 paint colour fillValue - 1, 9 sets a
     * cross and 10 clears the cell. Any arrow key resets it to 1, so the first FIRE on a new cell
     * paints colour 0.
     */
    private byte fillValue = 1;
    /**
     * False asks paintBoard for a full redraw of frame, palette, level, hints and grid. True lets
     * it repaint only the 160 by 161 board area. paintBoard sets it to true at the end of each
     * call, and handleInput, handleMenuList and key code 100 clear it.
     */
    boolean boardDrawn;
    /**
     * Both sizes are read once, when the canvas is constructed, and paintBoard clears exactly this
     * area on a full redraw.
     */
    private final short canvasWidth = (short)getWidth();
    private final short canvasHeight = (short)getHeight();
    /**
     * Cursor cell on the 20 by 20 grid. Both coordinates stay between 0 and 19 because handleKey
     * wraps them, and handleRetry resets them to 0.
     */
    private byte cursorCol = 0;
    private byte cursorRow = 0;
    byte[][] cellBuffer = null;
    public static final byte TILE_BLANK = 1;
    public static final byte TILE_FILLED = 2;
    public static final byte TILE_CROSS = 3;
    public static final byte TILE_DOT = 4;
    public static final byte TILE_MARK = 5;
    Image topImage;
    Image ornamentImage;
    Image cursorImage;
    Image tileFrame;
    Image panelImage;
    Image frameImage;
    Image boardBoxImage;
    Image hintBoxImage;
    Image hintBarLine;
    Image bgLeftImage;
    Image bgRightImage;
    Image levelImage;
    Image miniSaboOneImage;
    Image miniSaboTwoImage;
    Image levelNumberImage;
    Image seikaiDigitsImage;
    Image spareImage;
    Image hintWhiteDigits;
    Image hintBlackDigits;
    Image crossImage;
    Image targetHImage;
    Image targetWImage;
    Image targetBoxImage;
    public boolean gameActive = false;

    /**
     * The base constructor runs first. resetGame then clears checking and currentLevel, so keys
     * reaching handleInput are ignored until a full paintBoard sets checking.
     */
    public PuzzleCanvas2(ImageLogic logic, GameModel model) {
        super(logic, model);
        this.resetGame();
    }

    /**
     * encodeTime returns one pair of source x,y offsets into timeDigits for each glyph. The method
     * clears a 55 by 26 area at 11,52, draws one of two small images, whites out a 38 by 16 box
     * and copies each glyph into it. It then requests a repaint with suppressPaint raised.
     */
    protected void drawTimer() {
        short[][] d = this.gameData.encodeTime(this.elapsedSeconds, (byte)1);
        this.fillClearArea(this.backGraphics, 11, 52, 55, 26);
        // The image alternates with the parity of elapsedSeconds, so it flips on every second
        // tick: even values show the first image and odd values the second.
        if (this.elapsedSeconds % 2 == 0) {
            this.backGraphics.drawImage(this.miniSaboOneImage, 11, 52, 20);
        } else {
            this.backGraphics.drawImage(this.miniSaboTwoImage, 11, 52, 20);
        }

        this.backGraphics.setColor(250, 250, 250);
        this.backGraphics.fillRect(33, 57, 38, 16);

        // Glyphs are 6 wide and placed 8 pixels apart from x 33, so entry 0 lands at 33, entry 1
        // at 41 and entry 2 at 49, all at y 57.
        for(int i = 0; i < d.length; ++i) {
            this.drawSprite(this.timeDigits, d[i][0], d[i][1], 6, 13, 0, 33 + i * 8, 57, 20);
        }

        this.suppressPaint = true;
        this.repaint();
    }

    /**
     * Full or partial redraw is chosen by boardDrawn. A full redraw paints the whole frame,
     * palette swatches, level sprite, solved count and all hint numbers, then raises exitPending
     * and checking. A partial redraw only restores the board rectangle. Both then draw the 400
     * cells and, unless the answer is shown, the cursor. The method then zeroes pendingState and
     * marks the board drawn.
     */
    protected void paintBoard(Graphics g) {
        // Called on every paint, so the soft key labels always follow the current hintsHidden
        // value.
        this.setMenuKeys();
        if (!this.boardDrawn) {
            // On a full redraw the whole canvas is cleared first, because later steps draw only
            // over parts of it.
            this.fillClearArea(g, 0, 0, this.canvasWidth, this.canvasHeight);
            g.drawImage(this.boardBoxImage, 8, 14, 20);
            g.drawImage(this.hintBoxImage, 9, 5, 20);

            // Eight 5 by 5 swatches, one per palette entry, on the hint bar at y 6. The branches
            // give x = 9 + 22*i + i, except entry 0, which adds 1. So entry 0 sits at x 10, entry
            // 1 at 32, entry 2 at 55 and entry 3 at 78: the first gap is 22 pixels and the later
            // gaps are 23.
            for(int i = 0; i < 8; ++i) {
                g.setColor(this.gameData.palette[i][0], this.gameData.palette[i][1], this.gameData.palette[i][2]);
                if (i == 0 || i == 1) {
                    g.fillRect(9 + 22 * i + 1, 6, 5, 5);
                }

                if (i == 2) {
                    g.fillRect(9 + 22 * i + 2, 6, 5, 5);
                } else if (i == 3) {
                    g.fillRect(9 + 22 * i + 3, 6, 5, 5);
                } else if (i == 4) {
                    g.fillRect(9 + 22 * i + 4, 6, 5, 5);
                } else if (i == 5) {
                    g.fillRect(9 + 22 * i + 5, 6, 5, 5);
                } else if (i == 6) {
                    g.fillRect(9 + 22 * i + 6, 6, 5, 5);
                } else if (i == 7) {
                    g.fillRect(9 + 22 * i + 7, 6, 5, 5);
                }
            }

            g.drawImage(this.bgLeftImage, 0, 0, 20);
            g.drawImage(this.bgRightImage, 233, 0, 20);
            g.drawImage(this.hintBarLine, 8, 6, 20);
            g.drawImage(this.hintBarLine, 8, 0, 20);
            g.drawImage(this.hintBarLine, 232, 6, 20);
            g.drawImage(this.hintBarLine, 232, 0, 20);
            g.drawImage(this.levelImage, 12, 24, 20);
            // puzzleLevel is 1-based and each glyph is 10 pixels wide, so level 3 takes source x
            // 20.
            this.drawSprite(this.levelNumberImage, (this.gameData.puzzleLevel - 1) * 10, 0, 10, 13, 0, 58, 22, 20);
            // encodeNumber gives source offsets for 4 by 7 glyphs. They are laid out leftward from
            // x 56 in 5-pixel steps, so entry 0 lands at x 56 and entry 1 at x 51.
            short[][] digits = this.gameData.encodeNumber(this.gameData.solvedCount, (byte)1);

            for(int i = 0; i < digits.length; ++i) {
                this.drawSprite(this.seikaiDigitsImage, digits[i][0], digits[i][1], 4, 7, 0, 56 - i * 5, 39, 20);
            }

            // These two flags are raised only by a full redraw. tick needs exitPending to run its
            // clock branch, and handleInput needs checking to react to keys, so neither works
            // before the first full board paint.
            this.exitPending = true;
            this.checking = true;
        } else {
            // Partial redraw. boardBoxImage was drawn at 8,14 on the full redraw, so source offset
            // 65,65 (73 - 8 and 79 - 14) copies exactly the 160 by 160 part under the board origin
            // 73,79. This restores the background under the cells before they are drawn again. The
            // two side images are then redrawn over the edges.
            this.fillClearArea(g, 73, 79, 160, 161);
            this.drawSprite(this.boardBoxImage, 65, 65, 160, 160, 0, 73, 79, 20);
            g.drawImage(this.bgLeftImage, 0, 0, 20);
            g.drawImage(this.bgRightImage, 233, 0, 20);
        }

        // line serves three ways: as the column index for column hints, as the row index for row
        // hints, and as the row of the cell grid. Hints are drawn only on a full redraw, while
        // cells are drawn on every call.
        for(int line = 0; line < 20; ++line) {
            if (!this.boardDrawn) {
                // column hints above the board
                for(int slot = 0; slot < 10; ++slot) {
                    // -1 marks an unused hint slot, so nothing is drawn for it.
                    if (this.gameData.columnHints[line][slot] != -1) {
                        Image digitImage;
                        // The digit colour is picked by the brightness of the box colour. An R+G+B
                        // sum below 382, about half of 765, gets white digits and anything
                        // brighter gets black. For example, (100,150,120) sums to 370 and gets
                        // white, while (255,255,0) sums to 510 and gets black.
                        if (this.gameData.palette[this.gameData.columnHintColors[line][slot]][0] + this.gameData.palette[this.gameData.columnHintColors[line][slot]][1] + this.gameData.palette[this.gameData.columnHintColors[line][slot]][2] < 382) {
                            digitImage = this.hintWhiteDigits;
                        } else {
                            digitImage = this.hintBlackDigits;
                        }

                        g.setColor(this.gameData.palette[this.gameData.columnHintColors[line][slot]][0], this.gameData.palette[this.gameData.columnHintColors[line][slot]][1], this.gameData.palette[this.gameData.columnHintColors[line][slot]][2]);
                        byte hint = this.gameData.columnHints[line][slot];
                        // Hints of 10 or more are drawn as two 4-pixel glyphs at offsets 0 and 3,
                        // so they overlap by one pixel inside the 7-pixel box. A single digit is
                        // drawn once at offset 2 instead. For hint 12, tens is 1, taken from
                        // source x 4, and ones is 2, taken from source x 8.
                        int tens = hint / 10;
                        int ones = hint % 10;
                        // Column hint boxes stack upward from the board, with slot 0 nearest the
                        // board and x = 73 + 8*line aligned with the cell column. The slots nudge
                        // the box and digit by different amounts, so the spacing is not even. Slot
                        // 0 fills y 72 at height 6 with its digit at y 73, slot 2 fills y 59 at
                        // height 7 with its digit at 60, and slot 9 fills y 15 with its digit at
                        // 15.
                        if (slot == 0) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 1, 7, 6);
                            if (hint <= 9) {
                                // Source x is the digit times 4 in the 4 by 5 digit strip, so
                                // digit 7 is read from x 28.
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 1, 20);
                            }
                        } else if (slot == 1) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 1, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 1, 20);
                            }
                        } else if (slot == 2) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 2, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 2, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 2, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 2, 20);
                            }
                        } else if (slot == 3) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 3, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 2, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 2, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 2, 20);
                            }
                        } else if (slot == 4) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 2, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 2, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 2, 20);
                            }
                        } else if (slot == 5) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 2, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 2, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 2, 20);
                            }
                        } else if (slot == 6) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 3, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 3, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 3, 20);
                            }
                        } else if (slot == 7) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 4, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 4, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 4, 20);
                            }
                        } else if (slot == 8) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 5, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 5, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 5, 20);
                            }
                        } else if (slot == 9) {
                            g.fillRect(73 + 8 * line, 79 - 6 * (slot + 1) - 4, 7, 6);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.columnHints[line][slot] * 4, 0, 4, 5, 0, 73 + 8 * line + 2, 79 - 7 * (slot + 1) + 6, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 + 8 * line, 79 - 7 * (slot + 1) + 6, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 + 8 * line + 3, 79 - 7 * (slot + 1) + 6, 20);
                            }
                        }
                    }
                }

                // row hints left of the board
                for(int slot = 9; slot >= 0; --slot) {
                    if (this.gameData.rowHints[line][slot] != -1) {
                        Image digitImage;
                        if (this.gameData.palette[this.gameData.rowHintColors[line][slot]][0] + this.gameData.palette[this.gameData.rowHintColors[line][slot]][1] + this.gameData.palette[this.gameData.rowHintColors[line][slot]][2] < 382) {
                            digitImage = this.hintWhiteDigits;
                        } else {
                            digitImage = this.hintBlackDigits;
                        }

                        g.setColor(this.gameData.palette[this.gameData.rowHintColors[line][slot]][0], this.gameData.palette[this.gameData.rowHintColors[line][slot]][1], this.gameData.palette[this.gameData.rowHintColors[line][slot]][2]);
                        byte hint = this.gameData.rowHints[line][slot];
                        int tens = hint / 10;
                        int ones = hint % 10;
                        // Slot 9 is the leftmost box: it is 6 wide at x 9, and a single digit goes
                        // at x 10. Slot 0 fills x 66 with its digit at x 68. As with the column
                        // hints, each slot carries its own small offsets.
                        if (slot == 9) {
                            g.fillRect(73 - 6 * (slot + 1) - 4, 79 + 8 * line, 6, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 3, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 5, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 2, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 8) {
                            g.fillRect(73 - 6 * (slot + 1) - 4, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 2, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 4, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 7) {
                            g.fillRect(73 - 6 * (slot + 1) - 4, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 2, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 4, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 6) {
                            g.fillRect(73 - 6 * (slot + 1) - 3, 79 + 8 * line, 6, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 2, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 4, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 5) {
                            g.fillRect(73 - 6 * (slot + 1) - 3, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 3, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1), 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 4) {
                            g.fillRect(73 - 6 * (slot + 1) - 2, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1), 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 2, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 1, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 3) {
                            g.fillRect(73 - 6 * (slot + 1) - 1, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 1, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 2, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 2) {
                            g.fillRect(73 - 6 * (slot + 1) - 1, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 1, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 2, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 1) {
                            g.fillRect(73 - 6 * (slot + 1) - 1, 79 + 8 * line, 7, 7);
                            if (hint <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 1, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 2, 79 + 8 * line + 1, 20);
                            }
                        } else if (slot == 0) {
                            g.fillRect(73 - 6 * (slot + 1) - 1, 79 + 8 * line, 7, 7);
                            if (this.gameData.rowHints[line][slot] <= 9) {
                                this.drawSprite(digitImage, this.gameData.rowHints[line][slot] * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 1, 79 + 8 * line + 1, 20);
                            } else {
                                this.drawSprite(digitImage, tens * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) - 1, 79 + 8 * line + 1, 20);
                                this.drawSprite(digitImage, ones * 4, 0, 4, 5, 0, 73 - 6 * (slot + 1) + 2, 79 + 8 * line + 1, 20);
                            }
                        }
                    }
                }
            }

            // Player's grid. A cleared cell (boardFilled 0 and boardColors 9) draws nothing, which
            // works because the background under the board has already been repainted in either
            // branch above.
            if (!this.hintsHidden) {
                for(int col = 0; col < 20; ++col) {
                    // In the player's grid, boardFilled 0 means no colour. With it, boardColors 8
                    // shows a cross and boardColors 9 leaves the cell blank. Any other value fills
                    // the cell with the colour indexed by boardColors.
                    if (this.gameData.boardFilled[line][col] == 0) {
                        if (this.gameData.boardColors[line][col] == 8) {
                            g.drawImage(this.crossImage, 73 + 8 * col, 79 + 8 * line, 20);
                        }
                    } else {
                        // boardFilled non-zero requires boardColors to be a palette index from 0
                        // to 7. handleKey only writes those values together with boardFilled 1.
                        g.setColor(this.gameData.palette[this.gameData.boardColors[line][col]][0], this.gameData.palette[this.gameData.boardColors[line][col]][1], this.gameData.palette[this.gameData.boardColors[line][col]][2]);
                        // Cells are 7 by 7 on an 8-pixel pitch, which leaves a 1-pixel gap as grid
                        // lines. Column 19 starts at x 225 and ends at 232, just before
                        // bgRightImage at x 233.
                        g.fillRect(73 + 8 * col, 79 + 8 * line, 7, 7);
                    }
                }
            }

            // Answer view. Every cell is drawn from the solution arrays, so the player's marks are
            // not visible while hintsHidden is set.
            if (this.hintsHidden) {
                for(int col = 0; col < 20; ++col) {
                    // With hintsHidden set, the solution grid is drawn instead. Here solutionFilled
                    // 0 always draws a cross and solutionColors picks the colour.
                    if (this.gameData.solutionFilled[line][col] == 0) {
                        g.drawImage(this.crossImage, 73 + 8 * col, 79 + 8 * line, 20);
                    } else {
                        g.setColor(this.gameData.palette[this.gameData.solutionColors[line][col]][0], this.gameData.palette[this.gameData.solutionColors[line][col]][1], this.gameData.palette[this.gameData.solutionColors[line][col]][2]);
                        g.fillRect(73 + 8 * col, 79 + 8 * line, 7, 7);
                    }
                }
            }
        }

        // The cursor is a 9-pixel vertical strip over its column, a 9-pixel horizontal strip over
        // its row and a box on the cell. Each starts one pixel before the cell so it frames the
        // 7-pixel square. For cursorCol 3, x is 73 + 21 + 3 - 1 = 96, while the cell itself starts
        // at 97.
        if (!this.hintsHidden) {
            this.drawSprite(this.targetHImage, 0, 1, 9, 159, 0, 73 + this.cursorCol * 7 + this.cursorCol * 1 - 1, 79, 20);
            this.drawSprite(this.targetWImage, 1, 0, 160, 9, 0, 73, 79 + this.cursorRow * 7 + this.cursorRow * 1 - 1, 20);
            g.drawImage(this.targetBoxImage, 73 + this.cursorCol * 7 + this.cursorCol * 1 - 1, 79 + this.cursorRow * 7 + this.cursorRow * 1 - 1, 20);
        }

        // Any pending screen request is dropped once the board is painted, and boardDrawn lets the
        // next call take the cheaper partial path.
        this.pendingState = 0;
        this.boardDrawn = true;
    }

    /**
     * Loads the images the inherited menu screen draws. handleYesNo calls this after releasing the
     * board images when leaving for the top screen.
     */
    protected void loadTopImages() {
        this.bgImg = this.gameData.loadImage("ilstlogic_top.png");
        this.cursorImg = this.gameData.loadImage("menutop_pushman.png");
        this.rowImg = this.gameData.loadImage("menutop-1.png");
        this.rowSelImg = this.gameData.loadImage("menutop-2.png");
        this.rowSelAltImg = this.gameData.loadImage("menutop-3.png");
    }

    /**
     * Must run before paintBoard or drawTimer, since both draw these images without checking for
     * null.
     */
    protected void loadBoardImages() {
        this.boardBoxImage = this.gameData.loadImage("ilstlogic_pzlbox.png");
        this.hintBoxImage = this.gameData.loadImage("hintbox.png");
        this.hintBarLine = this.gameData.loadImage("hintbar-line.png");
        this.bgLeftImage = this.gameData.loadImage("ilstlogic_bg_left.png");
        this.bgRightImage = this.gameData.loadImage("ilstlogic_bg_right.png");
        this.levelImage = this.gameData.loadImage("level_seikai.png");
        this.timeDigits = this.gameData.loadImage("time0-9.png");
        this.miniSaboOneImage = this.gameData.loadImage("ilstlogic_minisabo-1.png");
        this.miniSaboTwoImage = this.gameData.loadImage("ilstlogic_minisabo-2.png");
        this.levelNumberImage = this.gameData.loadImage("level1-5.png");
        this.seikaiDigitsImage = this.gameData.loadImage("seikai0-9.png");
        this.hintBlackDigits = this.gameData.loadImage("hintnumber0-9_black.png");
        this.hintWhiteDigits = this.gameData.loadImage("hintnumber0-9_white.png");
        this.crossImage = this.gameData.loadImage("x.png");
        this.targetHImage = this.gameData.loadImage("ilstlogic_target_h.png");
        this.targetWImage = this.gameData.loadImage("ilstlogic_target_w.png");
        this.targetBoxImage = this.gameData.loadImage("ilstlogic_target_box.png");
    }

    /**
     * Drops the references to all board images and asks for garbage collection. After this,
     * loadBoardImages has to run again before the board can be painted.
     */
    protected void releaseImages() {
        this.boardBoxImage = null;
        this.hintBoxImage = null;
        this.hintBarLine = null;
        this.bgLeftImage = null;
        this.bgRightImage = null;
        this.levelImage = null;
        this.timeDigits = null;
        this.miniSaboOneImage = null;
        this.miniSaboTwoImage = null;
        this.levelNumberImage = null;
        this.seikaiDigitsImage = null;
        this.hintBlackDigits = null;
        this.hintWhiteDigits = null;
        this.crossImage = null;
        this.targetHImage = null;
        this.targetWImage = null;
        this.targetBoxImage = null;
        System.gc();
    }

    protected void onHide() {
    }

    /**
     * Builds the whole save in memory first, then stores it as a single record. The record is 2400
     * bytes of grids and hints, 48 bytes of palette (24 shorts), then 2 bytes of currentLevel, 1
     * of puzzleLevel and 4 each for elapsedSeconds and solvedCount, 2459 bytes in all. hasSaveData
     * is set only after a write that raised no exception.
     */
    public void saveGame() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        RecordStore store = null;

        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);

            // Write hint arrays (20 lines x 10 slots x 4 arrays) and cell grids (20 rows x 20 cols x 4 arrays)
            int row = 0;
            // Record layout, in this order only: each of the 20 rows writes 10 hint slots as four
            // bytes (columnHints, columnHintColors, rowHints, rowHintColors), then 20 cells as four
            // bytes (solutionFilled, solutionColors, boardFilled, boardColors). That is 120 bytes
            // per row and 2400 in all. loadGame reads the same sequence, so any change here must
            // be mirrored there, and stored records written the old way would no longer read
            // correctly.
            while (row < 20) {
                for (int col = 0; col < 10; col++) {
                    dataStream.writeByte(gameData.columnHints[row][col]);
                    dataStream.writeByte(gameData.columnHintColors[row][col]);
                    dataStream.writeByte(gameData.rowHints[row][col]);
                    dataStream.writeByte(gameData.rowHintColors[row][col]);
                }
                for (int col = 0; col < 20; col++) {
                    dataStream.writeByte(gameData.solutionFilled[row][col]);
                    dataStream.writeByte(gameData.solutionColors[row][col]);
                    dataStream.writeByte(gameData.boardFilled[row][col]);
                    dataStream.writeByte(gameData.boardColors[row][col]);
                }
                row++;
            }

            // Write colour table (8 entries x 3 components)
            for (row = 0; row < 8; row++) {
                for (int col = 0; col < 3; col++) {
                    dataStream.writeShort(gameData.palette[row][col]);
                }
            }

            dataStream.writeShort(currentLevel);
            dataStream.writeByte(gameData.puzzleLevel);
            dataStream.writeInt(elapsedSeconds);
            dataStream.writeInt(gameData.solvedCount);

            byte[] saveData = byteStream.toByteArray();
            // The second argument creates the store if it does not exist yet. The first record
            // added to a fresh store gets id 1, so later saves overwrite that same record with
            // setRecord.
            store = RecordStore.openRecordStore("scratchpad3", true);
            if (store.getNumRecords() < 1) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }

            dataStream.close();
            byteStream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
            return;
        }

        byteStream = null;
        dataStream = null;
        store = null;
        System.gc();
        if (!hasSaveData) {
            hasSaveData = true;
        }
    }

    /**
     * Opens the store without creating it, so a missing store throws and the method returns false.
     * It reads the same 2459-byte sequence that saveGame writes, in the same order, straight into
     * gameData and the canvas fields. If reading fails part way, values already read stay in place
     * and false is returned.
     */
    protected boolean loadGame() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;

        try {
            store = RecordStore.openRecordStore("scratchpad3", false);
            // An existing but empty store counts as no save.
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return false;
            } else {
                byte[] saveData = store.getRecord(1);
                byteStream = new ByteArrayInputStream(saveData);
                dataStream = new DataInputStream(byteStream);

                // Read hint arrays (20 lines x 10 slots x 4 arrays) and cell grids (20 rows x 20 cols x 4 arrays)
                int row = 0;
                while (row < 20) {
                    for (int col = 0; col < 10; col++) {
                        gameData.columnHints[row][col] = dataStream.readByte();
                        gameData.columnHintColors[row][col] = dataStream.readByte();
                        gameData.rowHints[row][col] = dataStream.readByte();
                        gameData.rowHintColors[row][col] = dataStream.readByte();
                    }
                    for (int col = 0; col < 20; col++) {
                        gameData.solutionFilled[row][col] = dataStream.readByte();
                        gameData.solutionColors[row][col] = dataStream.readByte();
                        gameData.boardFilled[row][col] = dataStream.readByte();
                        gameData.boardColors[row][col] = dataStream.readByte();
                    }
                    row++;
                }

                // Read colour table (8 entries x 3 components)
                for (row = 0; row < 8; row++) {
                    for (int col = 0; col < 3; col++) {
                        gameData.palette[row][col] = dataStream.readShort();
                    }
                }

                // Counters come last, in the same order and widths as saveGame: short, byte, int,
                // int.
                currentLevel = dataStream.readShort();
                gameData.puzzleLevel = dataStream.readByte();
                elapsedSeconds = dataStream.readInt();
                gameData.solvedCount = dataStream.readInt();

                dataStream.close();
                byteStream.close();
                store.closeRecordStore();
                return true;
            }
        } catch (Exception ex) {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
                if (byteStream != null) {
                    byteStream.close();
                }
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    protected void resetTimer() {
        elapsedSeconds = 0;
    }

    /**
     * Number keys act at the cursor directly. The arrow keys move the cursor with wrap-around,
     * FIRE applies the next value of the fillValue cycle, and key code 100 forces a full redraw.
     * Each change calls repaintScreen.
     */
    void handleKey(int keyCode) {
        // Key codes 48 to 57 are the characters '0' to '9'. Keys '1' to '8' paint colours 0 to 7,
        // '9' sets a cross (boardColors 8) and '0' clears the cell (boardColors 9). boardFilled is
        // 1 only when a colour is set.
        if (keyCode >= 48 && keyCode <= 57) {
            if (keyCode == 49) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 0;
                this.repaintScreen();
            } else if (keyCode == 50) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 1;
                this.repaintScreen();
            } else if (keyCode == 51) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 2;
                this.repaintScreen();
            } else if (keyCode == 52) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 3;
                this.repaintScreen();
            } else if (keyCode == 53) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 4;
                this.repaintScreen();
            } else if (keyCode == 54) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 5;
                this.repaintScreen();
            } else if (keyCode == 55) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 6;
                this.repaintScreen();
            } else if (keyCode == 56) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 7;
                this.repaintScreen();
            } else if (keyCode == 57) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 0;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 8;
                this.repaintScreen();
            } else if (keyCode == 48) {
                this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 0;
                this.gameData.boardColors[this.cursorRow][this.cursorCol] = 9;
                this.repaintScreen();
            }

        } else {
            if (this.isAction(keyCode, Canvas.LEFT)) {
                this.fillValue = 1;
                // Adding GRID_SIZE before the remainder keeps the value non-negative, because
                // Java's % keeps the sign of the dividend. Moving left from column 0 gives (0 - 1
                // + 20) % 20 = 19, and moving right from 19 gives (19 + 1 + 20) % 20 = 0.
                this.cursorCol = (byte)((this.cursorCol - 1 + GRID_SIZE) % GRID_SIZE);
                this.repaintScreen();
            } else if (this.isAction(keyCode, Canvas.RIGHT)) {
                this.fillValue = 1;
                this.cursorCol = (byte)((this.cursorCol + 1 + GRID_SIZE) % GRID_SIZE);
                this.repaintScreen();
            } else if (this.isAction(keyCode, Canvas.UP)) {
                this.fillValue = 1;
                this.cursorRow = (byte)((this.cursorRow - 1 + GRID_SIZE) % GRID_SIZE);
                this.repaintScreen();
            } else if (this.isAction(keyCode, Canvas.DOWN)) {
                this.fillValue = 1;
                this.cursorRow = (byte)((this.cursorRow + 1 + GRID_SIZE) % GRID_SIZE);
                this.repaintScreen();
            } else if (this.isAction(keyCode, Canvas.FIRE)) {
                // Repeated FIRE on one cell steps through the cycle, each press overwriting the
                // last. Starting from fillValue 1, presses paint colours 0, 1 and 2. The ninth
                // press sets a cross and the tenth clears the cell, after which fillValue wraps
                // back to 1.
                if (this.fillValue == COLOR_COUNT + 1) {
                    this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 0;
                    this.gameData.boardColors[this.cursorRow][this.cursorCol] = 8;
                } else if (this.fillValue == HINT_SLOTS) {
                    this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 0;
                    this.gameData.boardColors[this.cursorRow][this.cursorCol] = 9;
                } else {
                    this.gameData.boardFilled[this.cursorRow][this.cursorCol] = 1;
                    this.gameData.boardColors[this.cursorRow][this.cursorCol] = (byte)(this.fillValue - 1);
                }

                if (this.fillValue == HINT_SLOTS) {
                    this.fillValue = 1;
                } else {
                    ++this.fillValue;
                }

                this.repaintScreen();
            } else if (keyCode == 100) {
                this.boardDrawn = false;
                this.repaintScreen();
            }

        }
    }

    /**
     * The grid is solved when every cell's boardFilled equals solutionFilled and, where
     * solutionFilled is non-zero, boardColors equals solutionColors. Colours are not compared on
     * empty cells, so a cross and a cleared cell both match an empty solution cell.
     */
    protected boolean isSolved() {
        byte row = 0;

        byte col;
        for(; row < 20; ++row) {
            for(col = 0; col < 20; ++col) {
                // Cells are compared row by row, and the first mismatch returns false without
                // checking the rest.
                if (this.gameData.boardFilled[row][col] != this.gameData.solutionFilled[row][col]) {
                    return false;
                }

                if (this.gameData.solutionFilled[row][col] != 0 && this.gameData.boardColors[row][col] != this.gameData.solutionColors[row][col]) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Releasing the right soft key leaves the answer view. It switches hintsHidden off and enters
     * state 8 with backToBoard set, which handleYesNo later reads to decide where its second
     * choice leads.
     */
    protected void handleAnswerShown(int eventType, int keyCode) {
        if (eventType == RELEASED && keyCode == SOFT_RIGHT) {
            this.backToBoard = true;
            this.hintsHidden = false;
            this.state = 8;
            this.repaintScreen();
        }

    }

    /**
     * Yes/no screen for restarting. Pressing FIRE draws the box in its pressed form. Releasing
     * left or right toggles selectedYes between 0 and 1 and redraws the box. Releasing FIRE or the
     * left soft key acts on the current choice. Any other released key is ignored.
     */
    protected void handleRetry(int eventType, int keyCode) {
        if (eventType == PRESSED) {
            if (this.isAction(keyCode, Canvas.FIRE)) {
                this.drawYesNo(65, 140, (byte)1);
                this.repaintSilently();
            }
        } else if (eventType == RELEASED) {
            if (!this.isAction(keyCode, Canvas.FIRE) && keyCode != SOFT_LEFT) {
                if (this.isAction(keyCode, Canvas.RIGHT) || this.isAction(keyCode, Canvas.LEFT)) {
                    if (this.selectedYes == 0) {
                        this.selectedYes = 1;
                    } else {
                        this.selectedYes = 0;
                    }

                    this.drawYesNo(65, 140, (byte)0);
                    this.repaintSilently();
                }
            } else {
                // selectedYes 0 confirms the restart: board, cursor, timer and gameData.maySubmit are
                // all cleared and play resumes in state 4.
                if (this.selectedYes == 0) {
                    this.gameData.maySubmit = false;
                    this.gameData.clearBoard();
                    this.cursorCol = 0;
                    this.cursorRow = 0;
                    this.hintsHidden = false;
                    this.elapsedSeconds = 0;
                    this.state = 4;
                    this.setMenuKeys();
                } else {
                    // Declining resets the selection to 0 before returning to the menu state 5, so
                    // the next confirm screen opens with the first choice selected.
                    this.selectedYes = 0;
                    this.state = 5;
                    this.setOkBackCommands2();
                }

                this.repaintScreen();
            }
        }

    }

    /**
     * Yes/no screen for leaving the puzzle. With selectedYes 0, confirming releases board, menu
     * and yes/no images, loads the top screen images and goes to state 2. With selectedYes 1,
     * confirming returns either to the board or to the menu. Left or right toggles the choice, and
     * other released keys do nothing.
     */
    protected void handleYesNo(int eventType, int keyCode) {
        if (eventType == PRESSED && this.isAction(keyCode, Canvas.FIRE)) {
            this.drawYesNo(65, 140, (byte)1);
            this.repaintSilently();
        }

        if (eventType == RELEASED) {
            if (!this.isAction(keyCode, Canvas.RIGHT) && !this.isAction(keyCode, Canvas.LEFT)) {
                if ((this.isAction(keyCode, Canvas.FIRE) || keyCode == SOFT_LEFT) && this.selectedYes == 0) {
                    // Lowering exitPending makes tick skip its clock branch, so the clock stops
                    // once the top screen is shown.
                    this.exitPending = false;
                    this.releaseImages();
                    this.releaseMenuImages();
                    this.releaseYesNoImages();
                    this.loadTopImages();
                    this.resetHeader();
                    this.hintsHidden = false;
                    this.state = 2;
                    this.repaintScreen();
                } else if ((this.isAction(keyCode, Canvas.FIRE) || keyCode == SOFT_LEFT) && this.selectedYes == 1) {
                    // backToBoard is set by the soft right key before state 8. It decides whether
                    // this path returns to the board or to the confirm screen.
                    if (this.backToBoard) {
                        // This path returns to the board. pendingState 5 is passed on and
                        // backToBoard is cleared, so a later state 8 visit from the menu goes back
                        // to state 5 instead.
                        this.pendingState = 5;
                        this.hintsHidden = false;
                        this.state = 4;
                        this.backToBoard = false;
                    } else {
                        this.state = 5;
                        this.setOkBackCommands2();
                    }

                    this.repaintScreen();
                }

                return;
            }

            // Only reached for left or right, because every other released key returned above.
            if (this.selectedYes == 0) {
                this.selectedYes = 1;
            } else {
                this.selectedYes = 0;
            }

            this.drawYesNo(65, 140, (byte)0);
            this.repaintSilently();
        }

    }

    /**
     * Yes/no screen for revealing the answer. It follows the same press, toggle and confirm
     * pattern as handleRetry. Confirming with selectedYes 0 enters state 4 with hintsHidden set,
     * and the other choice returns to menu state 5.
     */
    protected void handleShowAnswer(int eventType, int keyCode) {
        if (eventType == PRESSED) {
            if (this.isAction(keyCode, Canvas.FIRE)) {
                this.drawYesNo(65, 140, (byte)1);
            }
        } else if (eventType == RELEASED) {
            if (!this.isAction(keyCode, Canvas.FIRE) && keyCode != SOFT_LEFT) {
                if (this.isAction(keyCode, Canvas.RIGHT) || this.isAction(keyCode, Canvas.LEFT)) {
                    if (this.selectedYes == 0) {
                        this.selectedYes = 1;
                    } else {
                        this.selectedYes = 0;
                    }

                    this.drawYesNo(65, 140, (byte)0);
                    this.repaintSilently();
                }
            } else {
                // Confirming here shows the answer. hintsHidden switches paintBoard to the
                // solution grid and stops handleInput from passing keys on. Clearing
                // gameData.maySubmit affects the result of a later check.
                if (this.selectedYes == 0) {
                    this.gameData.maySubmit = false;
                    this.state = 14;
                    this.hintsHidden = true;
                    this.state = 4;
                    this.btnIndex = 0;
                } else {
                    this.state = 5;
                    this.setOkBackCommands2();
                }

                this.repaintScreen();
            }
        }

    }

    /**
     * Board keys are handled only after a full paintBoard has set checking, and only on key
     * release. The left soft key opens menu state 5 with the first button selected. The right soft
     * key goes to state 8 with backToBoard while the answer is shown, and to state 6 otherwise.
     * Any other key edits the grid unless the answer is shown. Both soft key paths clear
     * boardDrawn, so coming back to the board gives a full redraw.
     */
    public void handleInput(int eventType, int keyCode) {
        if (this.checking && eventType == RELEASED) {
            if (keyCode == SOFT_LEFT) {
                this.boardDrawn = false;
                this.state = 5;
                this.setOkBackCommands2();
                this.btnIndex = 0;
                this.option = 1;
                this.repaintScreen();
            } else if (keyCode == SOFT_RIGHT) {
                if (this.hintsHidden) {
                    this.boardDrawn = false;
                    this.backToBoard = true;
                    this.state = 8;
                } else {
                    this.boardDrawn = false;
                    this.btnIndex = 0;
                    this.option = 1;
                    this.state = 6;
                    this.option = 2;
                }

                this.repaintScreen();
            } else if (!this.hintsHidden) {
                this.handleKey(keyCode);
            }

        }
    }

    /**
     * Shows a blank left label and, on the right, the same label setMenuKeys uses in answer view.
     */
    protected void drawSoftKeys(Graphics g) {
        this.setSoftKey(SOFT_LEFT, "");
        this.setSoftKey(SOFT_RIGHT, "\u8fd4\u56de");
    }

    /**
     * In the other states, with exitPending set and no paint running, state 4 redraws the clock.
     * elapsedSeconds goes up by one per tick unless the answer is shown in state 4, and it stops
     * at 3600. In state 4 without the answer, the clock is drawn before the increment, so it shows
     * the count from before this tick. In other play states, such as menu state 5, the count keeps
     * rising without being drawn.
     */
    protected void tick() {
        // In the listed menu and result states, or while exitPending is false, only state 2 does
        // work. It advances the menu animation, and timeUnits wraps to 0 once it passes
        // marqueeSteps.
        if (this.state == 14 || this.state == 0 || this.state == 1 || this.state == 2 || this.state == 3 || this.state == 12 || this.state == 10 || this.state == 11 || this.state == 13 || !this.exitPending) {
            if (this.state == 2) {
                ++this.timeUnits;
                if (this.timeUnits > this.gameData.marqueeSteps) {
                    this.timeUnits = 0;
                }

                this.drawStatus();
            }
        } else if (!this.painting) {
            // A paint in progress skips the whole branch, so that tick neither draws the clock nor
            // counts a second.
            if (this.state == 4 && !this.hintsHidden) {
                this.drawTimer();
            }

            if (this.state == 4 && this.hintsHidden) {
                this.drawTimer();
            } else if (this.elapsedSeconds < 3600) {
                ++this.elapsedSeconds;
            }
        }

    }

    /**
     * Menu with five buttons, btnIndex 0 to 4, where down wraps 4 to 0 and up wraps 0 to 4.
     * Pressing FIRE marks the button pressed. Releasing FIRE or the left soft key runs the
     * selected button, and releasing the right soft key goes back to the board.
     */
    protected void handleMenuList(int eventType, int keyCode) {
        if (eventType == PRESSED) {
            if (this.isAction(keyCode, Canvas.FIRE)) {
                this.buttonPressed = 1;
                this.repaintScreen();
            }
        } else if (eventType == RELEASED) {
            if (!this.isAction(keyCode, Canvas.FIRE) && keyCode != SOFT_LEFT) {
                if (keyCode == SOFT_RIGHT) {
                    String choice = this.timeStamp();
                    // Confirming the same choice again does nothing. Only a different choice
                    // reopens the board with a full redraw and is recorded in lastTime.
                    if (!choice.equals(this.lastTime)) {
                        this.state = 4;
                        this.setMenuKeys();
                        this.boardDrawn = false;
                        this.pendingState = 4;
                        this.lastTime = choice;
                        this.repaintScreen();
                    }
                } else if (eventType == RELEASED && this.isAction(keyCode, Canvas.DOWN)) {
                    if (this.btnIndex < 4) {
                        ++this.btnIndex;
                        this.repaintScreen();
                    } else {
                        this.btnIndex = 0;
                        this.repaintScreen();
                    }
                } else if (eventType == RELEASED && this.isAction(keyCode, Canvas.UP)) {
                    if (this.btnIndex == 0) {
                        this.btnIndex = 4;
                        this.repaintScreen();
                    } else {
                        --this.btnIndex;
                        this.repaintScreen();
                    }
                }
            } else {
                // The labels are set before the switch, so every menu choice leaves the confirm
                // labels in place.
                this.setConfirmKeys();
                switch (this.btnIndex) {
                    case 0:
                        // A correct grid leads to state 11 and sets the level's label entry to "2"
                        // only while gameData.maySubmit is still true. After a restart or after viewing
                        // the answer, gameData.maySubmit is false and a correct grid gives state 10.
                        // currentLevel is 1-based here.
                        if (this.isSolved()) {
                            if (this.gameData.maySubmit) {
                                this.gameData.questions[this.currentLevel - 1][1] = "2";
                                this.state = 11;
                            } else {
                                this.state = 10;
                            }
                        } else {
                            this.state = 12;
                        }

                        this.repaintScreen();
                        break;
                    // Buttons 1 to 4 only set states 6, 7, 8 and 15. The screens for those states
                    // are handled elsewhere in the state dispatch.
                    case 1:
                        this.state = 6;
                        this.repaintScreen();
                        break;
                    case 2:
                        this.state = 7;
                        this.repaintScreen();
                        break;
                    case 3:
                        this.state = 8;
                        this.repaintScreen();
                        break;
                    case 4:
                        this.state = 15;
                        this.repaintScreen();
                }
            }
        }

    }

    /**
     * Play labels for the left and right soft keys, or a blank left and the back-style right label
     * while the answer is shown. Called from paintBoard on every draw and on restart.
     */
    protected void setMenuKeys() {
        if (this.hintsHidden) {
            this.setSoftKey(SOFT_LEFT, "");
            this.setSoftKey(SOFT_RIGHT, "\u8fd4\u56de");
        } else {
            this.setSoftKey(SOFT_LEFT, "\u83dc\u5355");
            this.setSoftKey(SOFT_RIGHT, "\u4fdd\u5b58");
        }

    }

    /**
     * Sets the label for the confirm screens that follow a menu choice and blanks the right label.
     */
    protected void setConfirmKeys() {
        this.setSoftKey(SOFT_LEFT, "\u786e\u5b9a");
        this.setSoftKey(SOFT_RIGHT, "");
    }

    /**
     * Called from the constructor. Clearing checking makes handleInput ignore keys until
     * paintBoard's first full redraw sets it again, and currentLevel starts at 0 until a level is
     * chosen or loaded.
     */
    protected void resetGame() {
        this.checking = false;
        this.gameActive = false;
        this.initFlag = true;
        this.currentLevel = 0;
        this.needHint = true;
    }
}

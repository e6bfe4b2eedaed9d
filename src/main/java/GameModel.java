/**
 * Holds the puzzle data that readQuestion parses from the server response.
 */
public class GameModel extends PuzzleGame {
	public int [][] cellNumbers = new int [9][9];
	public int [][] cellMarks   = new int [9][9];

  /**
   * Four 20x10 hint tables. clearPuzzle fills them with -1 for cells the response gives no
   * value for.
   */
  byte[][] columnHints = new byte[20][10];
  byte[][] columnHintColors = new byte[20][10];
  byte[][] rowHints = new byte[20][10];
  byte[][] rowHintColors = new byte[20][10];

  byte[][] solutionFilled = new byte[20][20];
  byte[][] solutionColors = new byte[20][20];
  
  byte[][] boardFilled = new byte[20][20];
  byte[][] boardColors = new byte[20][20];
  short[][] palette = new short[8][3];
  public static final byte EMPTY_CELL = 0;

  public int loadStage;
  
  public boolean idle = true;

  /** Save status read by PuzzleCanvas; a value above 0 means a saved game exists. */
  public byte saveStatus;
  /** Set when a wait timed out and its error was already shown. */
  public boolean failed;
  /** Set while the puzzle on the board is an unplayed one that may be submitted. */
  public boolean maySubmit;
  public StateListener listener;
  /** Points got, gold total and ranking from the last submission. */
  public int dataGroup, goldGroup, rankGroup;

	public GameModel(ImageLogic l) {
		super(l);
	}
	
	/**
	 * Any cell a short response row does not reach keeps -1.
	 */
	void clearPuzzle() {
	    for (int i=0; i<20; i++) {
	      for (int j=0; j<10; j++) {
	        columnHints[i][j] = -1;
	        columnHintColors[i][j] = -1;
	        rowHints[i][j] = -1;
	        rowHintColors[i][j] = -1;
	      }
	    }
	    for (int i=0; i<20; i++) {
	      for (int j=0; j<20; j++) {
	        solutionFilled[i][j] = -1;
	        solutionColors[i][j] = -1;
	      }
	    }
	  }
	
	/**
	 * Every boardFilled cell restarts at 0 and every boardColors cell at 9 (blank) before a new
	 * question is parsed.
	 */
	void clearBoard() {
	    for (int i=0; i<20; i++) {
	      for (int j=0; j<20; j++) {
	        boardFilled[i][j] = 0;
	        boardColors[i][j]  = 9;
	      }
	    }
	  }

  /**
   * Splits into at most count fields, and the last field keeps any remaining commas. For example,
   * "1,2,3,4" with 3 gives {"1","2","3,4"}, and "1,2" with 3 gives {"1","2",null}.
   */
  public static String[] splitCsv(String line, byte count) {
	int p, i;
	String token;
	String[] result = new String[count];

	for (i=0; i<count-1; i++) { // col-1个逗号
	  p = line.indexOf(",");
	  if (p==-1) {
		  break;
	  }
	  token = line.substring(0, p); // 不含分隔符
	  result[i] = token;
	  line = line.substring(p+1); // 跳过分隔符
	}
	// 最后一列,没有逗号
	token = line;
	result[i] = token;
	return result;
  }
	
	/**
	 * Returns the status line. Only an "OK" response is parsed further: key line, six lines, 8
	 * palette rows, then 20 rows each for columnHints, rowHints, columnHintColors and
	 * rowHintColors, then the two 20x20 solution grids. The reads must keep this order.
	 */
	public String readQuestion(int currentLevel) throws Exception {
		HttpRequest request = null;
		String result = null;
		// idle stays false until the finally block restores it, even if parsing throws.
		idle = false;
		
		try {
			loading = true;
			progress = 0;

			// loadStage only ever rises, through 10, 20, 25 and 30. A higher value already set is
			// kept.
			if (loadStage < 10) {
				loadStage = 10;
			}
			String url = baseUrl + "qget.php";
			String content = "uid=" + this.userId + "&appid=" + this.appId + "&qid=" + questions[currentLevel-1][0] + "&appver="+appVersion;
			request = new HttpRequest(url, content);

			if (loadStage < 20) {
				loadStage = 20;
			}
			
			request.WaitForInput();
			
			if (loadStage < 25) {
				loadStage = 25;
			}
			
			byte[] msg = request.readAll();
			int dataLen = msg.length;
			int[] index = new int[1];
			index[0] = 0;
			String line;
			String[] tmp;
			
			// currentLevel is 1-based, so row currentLevel-1 of questions is used.
			puzzleLevel = Byte.parseByte(questions[currentLevel-1][2]);
			solvedCount = Integer.parseInt(questions[currentLevel-1][3]);
			bestTime = Integer.parseInt(questions[currentLevel-1][4]);
			// status line
			line = readLine(msg, index, dataLen).trim();
			result = line;
			
			if (line.equals("OK")) {
				line = readLine(msg, index, dataLen).trim();
				sessionId = encodeKey(line);
				
				// Reading these six lines moves index past them before the palette rows.
				String[] temp = new String[7];
				for (int i = 0; i < 6; i++) {
					temp[i] = readLine(msg, index, dataLen);
				}
				
				// Tables are reset first so values from a previous question cannot survive in
				// cells this response leaves out.
				clearPuzzle();
		        clearBoard();
		        String[] subtmp = new String[3];
		        
		        for (int i=0; i<8; i++) {
		          line = readLine(msg, index, dataLen).trim();
		          subtmp = splitCsv(line, (byte)3);
		          for (int j=0; j<3; j++) {
		            // Integer division by 257 truncates. For example, 65535 becomes 255 and 514
		            // becomes 2.
		            palette[i][j] = (short)(Integer.parseInt(subtmp[j].trim())/257);
		          }
		        }

		        subtmp = new String[10];
				line = null;
				tmp = null;
				for (int i = 0; i < 20; i++) {
					line = readLine(msg, index, dataLen).trim();
					// Drops the trailing comma first, so "1,2,3," is split as "1,2,3".
					tmp = splitCsv(line.substring(0,line.length()-1), (byte)10); //ignore last comma
					for (int j = 0; j < 10; j++) {
						// A null field means the row had fewer than 10 values. The remaining cells
						// keep -1.
						if(tmp[j] == null){
							break;
						}
						columnHints[i][j] = Byte.parseByte(tmp[j]);
					}
				}

				//rowHints
				subtmp = new String[10];
				line = null;
				tmp = null;
				for (int i = 0; i < 20; i++) {
					line = readLine(msg, index, dataLen).trim();
					tmp = splitCsv(line.substring(0,line.length()-1), (byte)10); //ignore last comma
					for (int j = 0; j < 10; j++) {
						if(tmp[j] == null){
							break;
						}
						rowHints[i][j] = Byte.parseByte(tmp[j]);
					}
				}
				
				//columnHintColors
				subtmp = new String[10];
				line = null;
				tmp = null;
				for (int i = 0; i < 20; i++) {
					line = readLine(msg, index, dataLen).trim();
					tmp = splitCsv(line.substring(0,line.length()-1), (byte)10); //ignore last comma
					for (int j = 0; j < 10; j++) {
						if(tmp[j] == null){
							break;
						}
						columnHintColors[i][j] = Byte.parseByte(tmp[j]);
					}
				}
				
				//rowHintColors
				subtmp = new String[10];
				line = null;
				tmp = null;
				for (int i = 0; i < 20; i++) {
					line = readLine(msg, index, dataLen).trim();
					tmp = splitCsv(line.substring(0,line.length()-1), (byte)10); //ignore last comma
					for (int j = 0; j < 10; j++) {
						if(tmp[j] == null){
							break;
						}
						rowHintColors[i][j] = Byte.parseByte(tmp[j]);
					}
				}
				
				char[] one = new char[1];
				StringBuffer strBuffer = null;
				String str = null;
				// Each row is 20 single characters, and each one is parsed as a separate digit.
				for (int row=0; row<20; row++) {
					line = readLine(msg, index, dataLen).trim();
					strBuffer = new StringBuffer(line);
					for (int col=0; col<20; col++) {
						one[0] = strBuffer.charAt(col);
						str = new String(one);
						solutionFilled[row][col] = Byte.parseByte(str);
					}
				}
				
				
				for (int row=0; row<20; row++) {
					line = readLine(msg, index, dataLen).trim();
					strBuffer = new StringBuffer(line);
					for (int col=0; col<20; col++) {
						one[0] = strBuffer.charAt(col);
						str = new String(one);
						solutionColors[row][col] = Byte.parseByte(str);
					}
				}
			}

			// Reached for any status, whether or not it is "OK".
			if (loadStage < 30) {
				loadStage = 30;
			}
			
			loading = false;
			progress = 0;
			return result;
		} finally {
			// The request is released on every exit, including exceptions.
			if (request != null) {
				request.release();
				request = null;
			}
			idle = true;
		}
	}
	
	protected void initialize() {
		this.userId = "NULLGWDOCOMO";
	}
	

}

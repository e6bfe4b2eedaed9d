/*
 * Drives a networked puzzle client on a MIDP device. run() registers or logs the user in,
 * authenticates the account, and then downloads the question list. Each step is a form-encoded
 * POST to a script under baseUrl, and its reply is cut into lines by readLine. HttpRequest wraps
 * one connection, and WaitForInput guards the wait for a response with a TimeoutTask that closes
 * the connection after enough one-second ticks. Credentials and a single byte setting persist in
 * RMS record stores, always in record 1. Subclasses supply initialize(), which the constructor
 * calls before setting refreshInterval, and readQuestion.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public abstract class PuzzleGame implements Runnable {
	/**
	 * Store name shared by loadCredentials and saveCredentials; the two must agree for stored
	 * credentials to be found again.
	 */
	final String recordStoreName = "PUZZLE_REG";
	public String vendorName = null;
	/**
	 * Suite names that loadCredentials tries in order, paired with vendorName, when opening the
	 * credential store; the first one that opens and holds a record wins.
	 */
	public String[] suiteNames = new String[6];

	public final static int TIMEOUT_SECONDS = 30;

	/**
	 * run() sets loading and sets progress to -10 at its start, and resets them once questions
	 * load; submitAnswer toggles them around its request.
	 */
	public boolean enabled = false;
    public boolean loading = false;
    protected int progress = 0;
  
    /**
     * These values select the multiplier branch in the encode methods. Each _ALT constant equals a
     * numbered one, so it picks the same case.
     */
    public final static byte TYPE_0  = 0 ;
    public final static byte TYPE_1  = 1 ;
    public final static byte TYPE_2  = 2 ;
    public final static byte TYPE_3  = 3 ;
    public final static byte TYPE_4  = 4 ;
    public final static byte TYPE_5  = 5 ;
    public final static byte TYPE_6  = 6 ;
    public final static byte TYPE_7  = 7 ;
    public final static byte TYPE_8  = 8 ;
    public final static byte TYPE_9  = 9 ;
    public final static byte TYPE_10 = 10;
    public final static byte TYPE_11 = 11;
    public final static byte TYPE_12 = 12;
    public final static byte TYPE_13 = 13;
    public final static byte TYPE_14 = 14;
    public final static byte TYPE_15 = 15;
    public final static byte TYPE_10_ALT = 10;
    public final static byte TYPE_0_ALT = 0;
    public final static byte TYPE_3_ALT = 3;
    public final static byte TYPE_1_ALT = 1;
    public final static byte TYPE_4_ALT = 4;
    public final static byte TYPE_5_ALT = 5;
    
	public String appId;
	public String baseUrl;
	public String labelText;
	public String footer;
	public String appVersion;
	/**
	 * points, displayText and remainingDays are filled from the auth.php reply, and only when that
	 * reply's first line is OK.
	 */
	public int points;
	public String displayText;
	public String remainingDays = "";
	/**
	 * Cleared when qlist.php answers ZERO; otherwise it stays true.
	 */
	public boolean hasQuestions = true;
	/**
	 * One row per question, each split into exactly 7 comma-separated fields; submitAnswer sends
	 * field 0 of a row as the question id.
	 */
	public String[][] questions;

	public String sessionId;	// 流水号
	public byte puzzleLevel;
	 
	public int bestTime;
	public int solvedCount;
	public int elapsedTicks;
	public int tryCount;
    public int fieldIndex;
   
	public boolean connecting = false;
	/**
	 * Recomputed in authenticate from the display text width; 20 is only the value before
	 * authentication.
	 */
	public int marqueeSteps = 20;
	
	ImageLogic midlet;
	/**
	 * Set to 500 after initialize() returns, so any value a subclass assigns in initialize() is
	 * overwritten.
	 */
	public int refreshInterval;
	
	//////////////////////////////
	//用户注册数据
	//////////////////////////////
	protected String userId = "";
	protected String password = "";
	protected String nickname = "";
	protected String phoneNumber = "";
	protected String referrer = "";
	protected boolean registered = false;	//是否用户注册提交成功
	/**
	 * Sent as the login parameter to regist.php, and also chooses which failure text run() shows.
	 */
	protected String loginType = "0"; //注册 : 0	登录 : 1

    public String notice = "";
    public String statusMessage = "";
    public String lastError = "";

    public String buffer = "";
    public boolean active = true;
    /**
     * Set only after the question list has loaded without an exception.
     */
    boolean finished = false;
    /**
     * WaitForInput schedules this task to run once a second. It counts a tick only while the
     * request reports connected, and when the count reaches exactly 25 it closes the connection,
     * so an opening read still blocked at that point fails.
     */
    class TimeoutTask extends TimerTask
    {
    	int maxTicks;
    	int ticks ;
    	HttpRequest request;
    	
    	public TimeoutTask(HttpRequest request){
  			maxTicks = 25; 
  			ticks = 0;
  			this.request = request;
    	}
		public void run() {
			try{
				if( request.isConnected()){
					ticks++;
				}
				
				if ( ticks == maxTicks ) {
					if ( request != null )
						request.closeConnection();
				}
			}catch(Exception ex)
			{
			}
			
		}
    }
	
	/**
	 * Wraps one HttpConnection. All callers build it with the POST constructor, wait with
	 * WaitForInput, read with readAll and call release() in a finally block.
	 */
	class HttpRequest {
		HttpConnection connection;
		InputStream inputStream = null;
		
	    private boolean connected ;

	    //get模式连接
		public HttpRequest(String server) throws IOException
		{
			try {
				connection = (HttpConnection)Connector.open(server);
				connection.setRequestMethod(HttpConnection.GET);
	
				connected = true ;
			} catch (IOException e) {
			}
		}
		
		//post模式连接
		public HttpRequest(String server, String params) throws IOException {
			OutputStream outputStream = null;
			try {
				//创建连接
				connection = (HttpConnection)Connector.open(server);
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	
				//输入参数
				byte postData[] = params.getBytes("UTF-8");
				connection.setRequestProperty("Content-Length", ""+postData.length);
				outputStream = connection.openOutputStream();
				outputStream.write(postData);
				outputStream.flush();
	
				connected = true ;
			} catch (IOException e) {
				release();
				throw e;
			} finally {
				if(outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
			}
		}
		
		// 获得输入流
		public void openInput() throws IOException {
			try {
				inputStream = connection.openInputStream();
				connected = false ;
			} catch (IOException e) {
	
			}
		}
		
		// 关闭连接
		public void closeConnection() throws IOException {
			try {
				if(connection != null) {
					connection.close();
				}
				if(inputStream != null) {
					inputStream.close();
				}
				connected = false ;
			} catch (IOException e) {
				throw e;
			}
		}
		
	    public boolean isConnected(){
	    	return connected ;
	    }
	    
		public InputStream getInputStream() {
			return inputStream;
		}
		
		// 读到字节数组
		public byte[] readAll() throws Exception 
		{
			byte data[] = null;
			ByteArrayOutputStream bo = null;
			int contentLength = (int) connection.getLength();
			int len = -1;	// 不使用 Content-Length，始终按未知长度读取
			int actual = 0;
			int bytesread = 0 ;
			try {
				// With len fixed at -1 this branch never runs; the else branch below is always
				// taken.
				if (len > 0) {		    // 如果已知输入流长度
					data = new byte[len];
					int little_len = 0;
					while (true)
					{
						little_len = len - bytesread;
						if (little_len <= 0)
							break ;
						if (little_len > 128)
							little_len = 128 ;
						actual = inputStream.read(data, bytesread, little_len);
						if ( actual > 0)
							bytesread += actual ;
						if ( actual <= 0)
							break;
					}
				} else {	// 如果未知输入流长度
					// Appends chunks of up to 256 bytes until read returns 0 or -1, so an empty
					// body yields a zero-length array rather than null, and callers can test
					// data.length.
					bo = new ByteArrayOutputStream();
					byte temp[] = new byte[256];
					while ((actual = inputStream.read(temp)) > 0)
						bo.write(temp, 0, actual);
					data = bo.toByteArray();
				}
			} catch (IOException e) {
				throw e;
			} finally {
				if(bo != null) {
					bo.close();
					bo = null;
				}
			}
			
			return data;
		}

	    /**
	     * Closes the stream before the connection and nulls both, so a second call does nothing;
	     * IOExceptions from closing are ignored.
	     */
	    public void release(){
	    	try
	    	{
	    		if ( inputStream != null )
	    		{
	    			inputStream.close();
	    			inputStream = null;
	    		}
	    		if (  connection != null )
	    		{
	    			connection.close(); 
	    			connection = null;
	    		}
	    		System.gc();
	    	}catch (IOException e) {

			}
	    }

		/**
		 * The timer fires immediately and then every 1000 ms while openInput blocks. It is
		 * cancelled on both paths so its thread ends. A null stream is reported as an IOException,
		 * which run() maps to showError(1).
		 */
		public InputStream WaitForInput() throws IOException {
			
			TimeoutTask  tt = new TimeoutTask(this);
			Timer timer = new Timer();
			timer.schedule(tt, 0, 1000);
			//请求连接	
			openInput();
			if ( inputStream ==  null ){
				   timer.cancel();
						
				   throw new IOException("time out!");
			}
			timer.cancel();
			return inputStream;
		}
	};

    /**
     * initialize() runs before refreshInterval is assigned, so the subclass sees the field at 0
     * during initialization.
     */
    PuzzleGame(ImageLogic midlet) {
    	this.midlet = midlet;
    	initialize();
    	refreshInterval = 500;
    }

    protected abstract void initialize();

    /**
     * Expects the reply to be "OK", then a count line, then one line per question of 7
     * comma-separated fields; readLine also treats '#' as a line break, so "OK#1#a,b,c,d,e,f,g"
     * works too. The count is parsed as a byte, so a value above 127 throws NumberFormatException.
     * A reply of "ZERO" only clears hasQuestions, and any other first line shows error 1 and quits
     * the midlet.
     */
    public void loadQuestions() throws Exception{	
		String link = this.baseUrl + "qlist.php";
		String arg = "uid=" + userId +"&" + "appid=" + appId
				+ "&" + "appver=" + appVersion;
		
		HttpRequest http = null;
		byte[] data = null;
		try {
			http = new HttpRequest(link, arg);
			http.WaitForInput();
			data = http.readAll();

			//载入题目列表
			String t = null;
			int totalBytes = data.length;
			// A one-element array serves as a cursor that readLine advances in place across
			// successive calls.
			int[] readed = new int[1];
			readed[0] = 0;
			t = readLine(data,readed,totalBytes).trim();
			if ( t.equals("OK")){
				t = readLine(data,readed,totalBytes).trim();
				byte qcount = Byte.parseByte(t);
				questions = new String[qcount][7];
				for (byte i = 0; i < qcount; i++){
					t = readLine(data,readed,totalBytes).trim();
					questions[i] = splitString(t, (byte)7, ",");
				}	
			}else if ( t.equals("ZERO") ){
				   hasQuestions = false;
			}else {
				showError(1);
				midlet.quit();
			}
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (http!=null)
			{
				http.release();
				http = null;
			}
			data = null;
		}	

		link = null;
		arg = null;
		System.gc();
	}

    public abstract String readQuestion(int Qid) throws Exception;

    /**
     * Keeps one byte in record 1 of the scratchpad0 store, creating the store if needed and
     * overwriting the record on later calls. Record id 1 is relied on as the id given to the first
     * record added.
     */
    public void saveByte(byte key) throws Exception
    {
        RecordStore recordStore = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        DataOutputStream dataOutputStream = null;

        try
        {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			dataOutputStream.writeByte(key);

			byte[] bytes = byteArrayOutputStream.toByteArray();
			recordStore = RecordStore.openRecordStore("scratchpad0", true);
			if (recordStore.getNumRecords() < 1) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}

		} finally {
			if (dataOutputStream != null)
				dataOutputStream.close();
			if (byteArrayOutputStream != null)
				byteArrayOutputStream.close();
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
    }

    /**
     * The store is opened without create, so if saveByte never ran, the exception from
     * openRecordStore reaches the caller. An existing but empty store returns 0. The store is
     * closed and nulled inside the branch so the finally block does not close it twice.
     */
    public byte loadByte() throws Exception
    {
        byte key = 0;
        RecordStore recordStore = null;
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;

        try
        {
			recordStore = RecordStore.openRecordStore("scratchpad0", false);
			if (recordStore.getNumRecords() > 0) {
				
				byte[] bytes = recordStore.getRecord(1);
				byteArrayInputStream = new ByteArrayInputStream(bytes);
				dataInputStream = new DataInputStream(byteArrayInputStream);

				key = dataInputStream.readByte();

				recordStore.closeRecordStore();
				recordStore = null;
			}

		} finally {
			if (dataInputStream != null)
				dataInputStream.close();
			if (byteArrayInputStream != null)
				byteArrayInputStream.close();
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
		return key;
    }

    /**
     * The "/" prefix resolves the name from the root of the application's resources; any failure
     * returns null instead of throwing.
     */
    public Image loadImage(String src) {
		Image image = null;
		try {
			image = Image.createImage("/" + src);
		} catch (Exception ex) {
		}
		return image;
	}
	  
    /**
     * Multiplies each decimal digit by 4, left to right; for example 57 gives {{20,0},{28,0}}. A
     * negative number fails, because "-" is not a digit and Byte.parseByte throws.
     */
    public short[][] digitsToCodes(byte number){
    	int i;
    	String str = Integer.toString(number);
    	short[][] rt = new short[str.length()][2];
    	for(i = 0; i < str.length(); i ++)	{
    		byte t = Byte.parseByte(str.substring(i, i + 1));
    		rt[i][0] = (short)( (short)t * 4);
    		rt[i][1] = 0;
    	}
    	return rt;
    }


	/**
	 * Digits are emitted least significant first. For example, 305 with TYPE_2 gives
	 * {{50,0},{0,0},{30,0}}. A type outside 0 to 5 leaves every first element at 0.
	 */
	public short[][] encodeNumber(int number, byte type) {
		int i = 0;
		String str = Integer.toString(number);
		short[][] rt = new short[str.length()][2];
		for (int k = str.length() - 1; k >= 0; k--) {
			byte t = Byte.parseByte(str.substring(k, k + 1));

			switch (type) {
			    case TYPE_0	:
			    	rt[i][0] = (short) ((short) t * 17);
			    	break;
				case TYPE_1 :
					rt[i][0] = (short) ((short) t * 4);

					break;
				case TYPE_2 : 
					rt[i][0] = (short) ((short) t * 10);
					break;
				case TYPE_3 :
					rt[i][0] = (short) ((short) t * 15);
					break;
				case TYPE_4 : 
					rt[i][0] = (short) ((short) t * 11);
					break;
				case TYPE_5 : 
					rt[i][0] = (short) ((short) t * 12);
					break;
			}
			rt[i][1] = 0;

			i++;
		}
		return rt;
	}
	/**
	 * Builds five slots for mm:ss, with slot 2 marked -1 for the colon. For example, 125 seconds
	 * with TYPE_0 gives t = 0,2,-1,0,5 and codes 0,22,110,0,55. A type other than 0 or 1 leaves
	 * all codes at 0.
	 */
	public short[][] encodeTime(int seconds, byte type) {
		short[][] rt = new short[5][2];
		byte[] t = new byte[5];
		byte min = (byte)(seconds / 60);
    	byte sec = (byte)(seconds - 60 * min);
    	if(min < 10)
    	{
            t[0] = 0;
    		t[1] = min;
    	}
    	else
    	{
    		t[0] = (byte)(min / 10);
    		t[1] = (byte)(min - ( 10 * t[0]));
    	}
        
    	if(sec < 10)
    	{
    		t[3] = 0;
    		t[4] = sec;
    	}
    	else
    	{
    		t[3] = (byte)(sec / 10);
    		t[4] = (byte)(sec - ( 10 * t[3]));
    	}
        
        
        t[2] = -1;

		for (byte i = 0; i < 5; i++) {
			switch (type) {
			case TYPE_0 : 
				if(t[i] == -1)//冒号
					rt[i][0] = 110;
				else
				rt[i][0] = (short)((short)t[i] * 11);

				break;

			case TYPE_1 : 
				if(t[i] == -1)
					rt[i][0] = 60;
				else
				rt[i][0] = (short)((short)t[i] * 6);

				break;
		}
			rt[i][1] = 0;
		}
		return rt;
	}
	/**
	 * Cell numbers are 1-based, so cell 1 maps to 0; cell 3 with TYPE_1 gives 36. Other types
	 * leave rt[0] at 0.
	 */
	public short[] encodeCell(byte cell, byte type) {
		short[] rt = new short[2];
		
		switch(type) {
		    case TYPE_0  : 
			rt[0] = (short)((short)(cell - 1) * 15);			
			break;
			
		    case TYPE_1 :
			rt[0] = (short)((short)(cell - 1) * 18);
			break;
		}
	     rt[1] = 0;
	
		return rt;
	}
	
	/**
	 * Maps each character to code squared divided by 3, mod 123. The result is then lifted by 48
	 * if below 48 and shifted by 7 if it falls in a gap, so every output character is a digit or
	 * an ASCII letter. For example, 'a' (97) gives 9409/3 = 3136, 3136 % 123 = 61, which lies in
	 * the gap, so the output is 68, 'D'.
	 */
	protected String encodeKey(String text)  {
		StringBuffer rt = new StringBuffer("");
		for (int i = 0; i < text.length(); i++) {
			char d = text.charAt(i);
			int key = ((int)d) * ((int)d) / 3 % 123;
			if(key < 48) key += 48;
			if(key > 57 && key < 65 || key > 90 && key < 97) key += 7;
			d = (char)key;
			rt.append(d);
		}
		String str = rt.toString();
		return  str;
	}
	
	
	/**
	 * Codes 0 to 5 each pick a fixed message. Any other code shows the dialog without setting its
	 * text.
	 */
	public void showError(int i){
		AlertDialog d = new AlertDialog(midlet.display,"错误信息");
	    switch(i) {
	    case 0 : 
	    	d.setText("\n\n\n无法登陆服务器！\n稍后请重新连接！\n\n\n\n");
	    	break;
	    case 1 : 
	    	d.setText("\n\n\n无法连接服务器\n稍后请重新连接！\n\n\n\n");
	    	break;
	    case 2 : 
	    	d.setText("\n\n\n网络连接失败\n检查网络设置！\n\n\n\n");
	    	break;
	    case 3 : 
	    	d.setText("\n\n\n暂时无题目！\n\n\n");
	    	break;
	    case 4 : 
	    	d.setText("\n\n\n题目已删除！\n\n\n");
	    	break;
	    case 5 : 
	    	d.setText("\n\n\n提交答案失败！\n\n\n");
	    	break;
	    }
	    
	    d.show();
	
	
	}
	
	/**
	 * Cuts at the first num-1 occurrences of c and puts the rest, separators included, into the
	 * last slot: "1,a,b,c" with num 3 gives "1", "a", "b,c". With fewer than num-1 separators,
	 * indexOf returns -1 and substring throws. Only a one-character c is stepped over correctly,
	 * because the cut skips s+1.
	 */
	public static String[] splitString(String string, byte num, String c) {
		int s = 0, i = 0;
		String[] rt = new String[num];
		for (i = 0; i < num - 1; i++) {
			s = string.indexOf(c);
			rt[i] = string.substring(0, s);
			string = string.substring(s + 1);
		}
		rt[num - 1] = string;
		return rt;
	}

	AlertDialog errorDialog = null;
	AlertDialog noticeDialog = null;
	/**
	 * Runs the whole session start on its own thread: optional register or login, then
	 * authenticate, then loadQuestions. Each failure shows a dialog and either stops the canvas
	 * clock or destroys the app, and returns early.
	 */
	public void run(){
    	loading = true;
    	progress = -10;
    	if ( !registered) {
        	// Exceptions from register() are swallowed, so a network failure and a refusal by the
        	// server both reach the same dialog below, worded by loginType.
        	try{
        		if ( register() ) {
        			saveCredentials();
           			registered = true;
				}
        	}catch(Exception e){
        		// 失败时由下面的提示处理
        	}
			    	 
			if ( !registered) {
				errorDialog = new AlertDialog(midlet.display,"错误信息");
	
				if ( loginType.equals("1")){
					errorDialog.setText("\n\n\n登录失败！\n\n\n\n请确定您的用户名和密码，重新登录！\n\n\n\n");
				}else{
					errorDialog.setText("\n\n\n未能注册\n\n\n\n用户名已存在，请更名后重新注册！\n\n\n\n");
				}
				errorDialog.setListener(midlet.canvas);
				errorDialog.show();
				midlet.canvas.stopClock();
				return;
			}

			RegisterForm.instance = null;	
    	}
    	
    	String result = null;
    	try{
    		// NOMONEY and NOFULLIN stop with a notice. A non-empty remainingDays shows a reminder
    		// and carries on. An IOException shows error 1 and another exception shows error 2,
    		// and both destroy the app.
    		result = authenticate();
    		if ( result.equals("NOMONEY")) {	// 钱没了，提示充值
    			noticeDialog = new AlertDialog(midlet.display,"提示信息");
    			noticeDialog.setText( "\n\n\n您的帐户充值使用到期!\n\n请到 www.portal.example 充值您的帐户!\n\n充值后,请重试!\n\n\n\n");
    			noticeDialog.setListener(midlet.canvas);
    			noticeDialog.show();
    			midlet.canvas.stopClock();
    			return;
    		}    
       		if ( result.equals("NOFULLIN")){  // 没充过值，提示储值
       			noticeDialog = new AlertDialog(midlet.display,"提示信息");
    			noticeDialog.setText("\n\n\n您的帐户还未充值!\n\n请到 www.portal.example 充值您的帐户!\n\n充值后,请重试!\n\n\n\n");
    			noticeDialog.setListener(midlet.canvas);
    			noticeDialog.show();
    			midlet.canvas.stopClock();
    			return;
    		}else if ( !this.remainingDays.equals("") ) {  // 还有几天，提示请充值
				StringBuffer sb = new StringBuffer();
				sb
					.append("\n\n\n您的帐户使用时间仅有")
					.append(this.remainingDays)
					.append("天!\n")
					.append("\n")
					.append("请到 www.portal.example 充值您的帐户!\n")
					.append("\n返回,继续游戏!\n")
					.append("\n\n\n");
			
			 	new ChoiceDialog(midlet.display,sb.toString(),"温馨提示",null,"返回").show();
			} // 没问题，继续打游戏
    		   	
        } catch (IOException e) {
        	showError(1);
        	
        	try {
				midlet.destroyApp(true);
			} catch (Exception e1) {
			}
    			return;
        } catch (Exception e) {
        	showError(2);
        	try {
				midlet.destroyApp(true);
			} catch (Exception e1) {
			}
    			return;
        }
  	  
		  // Only OK proceeds to load questions; MISSING shows error 0. Any other value, including
		  // the empty string authenticate returns for an empty body, shows error 1.
		  if (result.equals("OK")) {
        	  	try {
        	  		loadQuestions();
	    		} catch (Exception e) {
	    			showError(1);
        			try {
        				midlet.destroyApp(true);
        			} catch (Exception e2){
	    			}
        			return;
					
	    		}
	    		finished = true;

	    	   	loading = false;
	    		progress = 0;
  
			  
        } else if (result.equals("MISSING")) {
        	showError(0);
        	try {
				midlet.destroyApp(true);
			} catch (Exception e2){
			}
  	    	return;
          }
       	else {
        	showError(1);
        	try {
				midlet.destroyApp(true);
			} catch (Exception e1){
			}
     	return;
       }
  	    
  }

	/**
	 * Posts every registration field plus the login type, and returns true only when the first
	 * reply line is exactly "OK". An empty body makes readLine return null, and the trim() call
	 * then throws, so that case reaches run() as an exception.
	 */
	protected boolean register() throws Exception
	{
		String link = this.baseUrl + "regist.php";

		StringBuffer sb = new StringBuffer();
		sb
			.append("uid=").append(userId).append("&")
			.append("pwd=").append(password).append("&")
			.append("alias=").append(nickname).append("&")
			.append("phone=").append(phoneNumber).append("&")
			.append("commend=").append(referrer).append("&")
			.append("appver=").append(this.appVersion).append("&")
			.append("type=").append(1).append("&")
			.append("login=").append(loginType)
		;
		String arg = sb.toString();
		sb = null;
		HttpRequest http = null;
		byte[] data = null;
	    try {
			http = new HttpRequest(link, arg);
			http.WaitForInput();
			data = http.readAll();
			int totalBytes = data.length;
			int[] readed = new int[1];
			readed[0] = 0;
			String t = readLine(data,readed,totalBytes).trim();
			if ( "OK".equals(t)) {
				return true;
			} else {
				return false;
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			if(http!=null)
			{
				http.release();
				http = null;
			}
			data = null;
		}	
	}
	
	/**
	 * On OK, the reply lines are read in order: points as an integer, the display text, then a
	 * line whose part after its first comma becomes remainingDays; a line with no comma gives
	 * indexOf -1 + 1 = 0, so the whole line is used. The step count assumes every character has
	 * the width of the first: 10 characters of width 6 give (240 + 60) / 20 + 1 = 16.
	 */
	protected String authenticate() throws Exception
	{
		
		String re = "";

		String link = this.baseUrl + "auth.php";
		StringBuffer sb = new StringBuffer();
		sb
			.append("uid=").append(this.userId)
			.append("&").append("appid=").append(this.appId)
			.append("&").append("appver=").append(this.appVersion)
			.append("&").append("type=").append(1)
		;
		String arg = sb.toString();
		sb = null;
		HttpRequest http = null;
		byte[] data = null;
		try {
			http = new HttpRequest(link, arg);
	    	http.WaitForInput();
			data = http.readAll();
			int totalBytes = data.length;
			int[] readed = new int[1];
			readed[0] = 0;
		    if (totalBytes > 0) {
		    	String t = readLine(data,readed,totalBytes).trim();
		    	re = t;

		        if ( re.equals("OK")){

		              points =  Integer.parseInt(readLine(data,readed,totalBytes).trim());
		              displayText =  readLine(data,readed,totalBytes).trim();
		              int size;
		      		  Font font = Font.getFont(Font.FACE_MONOSPACE,
		  					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		      		  size = font.charWidth(displayText.charAt(0));
		      		  
		      		  marqueeSteps = (240 + displayText.length() * size) / 20 + 1;

		      		  String time = readLine(data,readed,totalBytes).trim();
		      		  remainingDays =  time.substring(time.indexOf(",")+1);
		        }
		     }
		} catch (Exception ex) {
			throw ex;
		} finally {
			if(http!=null)
			{
				http.release();
				http = null;
			}
			data = null;
		}	
		
		return re;
	}

	/**
	 * qid is 1-based, so qid 1 sends questions[0][0]. Every reply line is returned trimmed, in
	 * order, and an empty body yields an empty Vector.
	 */
	public Vector submitAnswer(int qid, int time)throws Exception{
	    String link = this.baseUrl + "recordup.php";
	    StringBuffer sb = new StringBuffer();
		sb
			.append("uid=").append(userId).append("&")
			.append("appid=").append(appId).append("&")
			.append("qid=").append(questions[qid-1][0]).append("&")
			.append("time=").append(time).append("&")
			.append("sid=").append(this.sessionId).append("&")
			.append("appver=").append(this.appVersion)
		;
		String arg = sb.toString();
		sb = null;
		HttpRequest http = null;
		byte[] data = null;
		try{
			loading = true;
			progress = 0;
			http = new HttpRequest(link, arg);
			http.WaitForInput();
			data = http.readAll();
			loading = false;
			progress = 0;

			int totalBytes = data.length;
			int[] readed = new int[1];
			readed[0] = 0;

			String t = null;
			Vector result = new Vector();
		    if (totalBytes > 0)
		    {
		    	while ( (t = readLine(data,readed,totalBytes))!= null)
		    		result.addElement(t.trim());
		    }
		    return result;
		}catch(Exception e)
		{
			throw e;
		}finally
		{
			if(http!=null)
			{
				http.release();
				http = null;
			}
			data = null;
		}	    
	}
	
	/**
	 * A line ends at '#', '\n' or '\r', and up to two such bytes are consumed, so "\r\n" counts as
	 * one break. For "OK\r\n5", the first call scans to index 2, steps over both break bytes (i =
	 * 4, c = 2), returns "OK" and leaves the cursor at 4; the next call returns "5", and the one
	 * after returns null. Bytes are decoded as UTF-8, falling back to the platform default if
	 * UTF-8 is unsupported.
	 */
	protected String readLine(byte[] reader,int[] readed,int length) {
		if ( reader == null || readed[0] >= length)
			return null;
		int ch = 0;
		int i = 0;
		String line = null;
		int c = 0;
		if ( reader!=null )
		{
			for (i = 0;(readed[0] + i ) < length; i++) {
				ch = reader[readed[0]+i] ;
				if ((ch == '#')|| (ch =='\n') || (ch =='\r')) {
					break;
				}
			}
			if ( (readed[0] + i ) < length && (ch == '#' || ch =='\n' || ch =='\r')) {
				i++;
				c++;
			}

			//判断最后是不是\r\n标志
			if ((readed[0] + i ) < length && (reader[readed[0] + i] == '#' || reader[readed[0] + i] == '\n' || reader[readed[0] + i] == '\r')){
				i++;
				c++;
			}

    		try {
    	    	line = new String(reader,readed[0],(i-c),"UTF-8");
    	    }catch (UnsupportedEncodingException e) {
    	    	line = new String(reader,readed[0],(i-c));
    	    }
    		readed[0]+=i;
			line=line.trim();
		 }
		return line;
		
	}

	/**
	 * For each suite name, opens the shared store and, if it holds a record, reads the fields in
	 * the order saveCredentials wrote them and returns true. Any exception for one suite, such as
	 * a missing store, is ignored and the next name is tried. Returns false when none of them
	 * yields a record.
	 */
	public boolean loadCredentials() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;

		for (int i = 0; i < suiteNames.length; i++){	// 循环尝试所有套件名
			try {
				// 打开记录库
				recordStore = RecordStore.openRecordStore(recordStoreName, 
					vendorName, suiteNames[i]);
				if (recordStore.getNumRecords() > 0) {
					// 读取第一条记录
					byte[] bytes = recordStore.getRecord(1);
					byteArrayInputStream = new ByteArrayInputStream(bytes);
					dataInputStream = new DataInputStream(byteArrayInputStream);
	
					// 读取序列化数据
					userId = dataInputStream.readUTF();
					password = dataInputStream.readUTF();
					nickname = dataInputStream.readUTF();
					phoneNumber = dataInputStream.readUTF();
					referrer = dataInputStream.readUTF();
					registered = dataInputStream.readBoolean();
	
					return true;
				}
			} 
			catch (Exception e) {
	
			}
			finally {
				try {
					// 关闭 IO 流
					if (dataInputStream != null)
						dataInputStream.close();
					if (byteArrayInputStream != null)
						byteArrayInputStream.close();
					if (recordStore != null)
						recordStore.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		return false;
	} // LoadCredentials

	/**
	 * Writes the same field order that loadCredentials reads, with registered always stored as
	 * true. The store is created with AUTHMODE_ANY and writable, which lets other suites open it
	 * through the three-argument form used in loadCredentials. Record 1 is overwritten once it
	 * exists.
	 */
	public void saveCredentials() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;

		RecordStore recordStore = null;
		try {
			// 保存序列化数据到 IO 流
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			dataOutputStream.writeUTF(userId);
			dataOutputStream.writeUTF(password);
			dataOutputStream.writeUTF(nickname);
			dataOutputStream.writeUTF(phoneNumber);
			dataOutputStream.writeUTF(referrer);
			dataOutputStream.writeBoolean(true);

			byte[] bytes = byteArrayOutputStream.toByteArray();
			// 写入到 recordStore
			recordStore = RecordStore.openRecordStore(recordStoreName, 
				true ,RecordStore.AUTHMODE_ANY  , true);
			if (recordStore.getNumRecords() > 0) {
				// 覆盖第一条记录
				recordStore.setRecord(1, bytes, 0, bytes.length);
			} else 
				// 写入
				recordStore.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
		} finally {
			// 关闭 IO 流
			if (dataOutputStream != null)
				dataOutputStream.close();
			if (byteArrayOutputStream != null)
				byteArrayOutputStream.close();
			if (recordStore != null)
				recordStore.closeRecordStore();
		}
	} // SaveCredentials
} // PuzzleGame

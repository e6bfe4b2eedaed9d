/*
 * The MIDlet fills the model's settings from application properties, then startApp shows a splash
 * logo and either starts play or shows a register form. startGame puts the canvas on screen, runs
 * the model on its own thread and starts the canvas clock; quit stops that clock and drops both
 * references before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ImageLogic extends MIDlet {
	GameModel  model   = null;
	PuzzleCanvas2 canvas;
	Display    display;

	boolean started;

	public ImageLogic() {
		model = new GameModel(this);
		String[] tmp = new String[1];
		
		// Space-separated fields are taken in order: for "a b c d e", appId gets "a" through
		// appVersion "e".
		tmp[0] = getAppProperty("MIDlet-Info-URL");
		model.appId   = splitFirstToken(tmp);
		model.baseUrl = splitFirstToken(tmp);
		model.labelText    = splitFirstToken(tmp);
		model.footer  = splitFirstToken(tmp);
		model.appVersion = splitFirstToken(tmp);
		model.vendorName   = getAppProperty("MIDlet-Vendor");

		for (int i = 0; i < model.suiteNames.length; ++i) {
			model.suiteNames[i] = getAppProperty("PUZZLE990" + i);
		}
		canvas = new PuzzleCanvas2(this, model);
		display = Display.getDisplay(this);
	}

	public void startGame() {
		display.setCurrent(canvas);
		(new Thread(model)).start();
		canvas.startClock();
	}

	public void showNotice() {
		AlertForm f = null;
		try {
			String s = "谜题久久大世界目前包含6款益智游戏，不同类型的数独游戏和迷宫拼图游戏等已风靡欧、美、日。\n"
					+ "热爱手机益智游戏，关注示例工作室\n" + "更多精彩尽在 www.brainteaser.example"+"\n"+"此版本为免费体验版，wap下载: wap.brainteaser.example";
			f = new AlertForm(this, s, "游戏提示", "确定", null);
			display.setCurrent(f.form);
			f = null;
		} catch (Exception ex) {
			f = null;
		} finally {
			f = null;
		}
	}

	/*
	 * Shows the splash logo screens, two seconds each.
	 */
	public void showSplash() {
		// stage starts at 2, so only the last logo shows, for two seconds.
		int stage=3-1;
		SplashCanvas t  = new SplashCanvas(model, stage);
		display.setCurrent(t);
		for (int i = stage; i < 3; i++) {
			t.stage = i;
			t.repaint();
			try {
				if (i == 0) {
					Thread.sleep(2000);					
				} else if(i == 1) {
					Thread.sleep(2000);					
				}
				else if(i == 2) {
					Thread.sleep(2000);	
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}	
	
	}

	public void startApp() throws MIDletStateChangeException {
		// Keeps setup from running again when startApp is called a second time.
		if (started) {
			return;
		}
		showSplash();
		// Credentials that load while registered is false leave the splash screen current.
		if (model.loadCredentials()) {
			if (model.registered) {
				startGame();
			}
		}
		else {
			RegisterForm.instance = new RegisterForm(this);
			display.setCurrent(RegisterForm.instance.form);
		}
		started = true;
	}

	public void pauseApp() {
	}

	public void resumeGame() {  
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	void quit() {
		try {
			destroyApp(false);
			if (canvas != null) {
				canvas.stopClock();
				canvas = null;
			}
			if (model != null) {
				model = null;
			}

			System.gc();

			notifyDestroyed();
		} catch (MIDletStateChangeException ex) {
		}
	}

	/**
	 * Returns the text before the first space and keeps the rest in strs[0]; with no space, or one
	 * at index 0, the whole string is returned unchanged, so later calls repeat it.
	 */
	private String splitFirstToken(String[] strs) {
		int index = strs[0].indexOf(" ");
		String front = "";
		if ( index > 0) {
			front = strs[0].substring(0, index);
			strs[0] = strs[0].substring(index+1);
			return front;
		} else {
			return strs[0];
		}
	}
}

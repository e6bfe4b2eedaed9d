/*
 * Base for screens that report one result: syncScreen shows the subclass screen and remembers the
 * previous one, setResult restores it, tells the listener and stores the result, and waitResult
 * polls until state leaves 2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public abstract class ScreenController {
  protected Display display;
  protected StateListener listener;
  protected Displayable returnScreen;

  /**
   * 2 means no result yet; volatile so the polling thread sees setResult's write.
   */
  public volatile int state = 2;

  protected ScreenController(Display display) {
    this.display = display;
  }

  public void setResult(int result) {
	// Compares by identity, so createScreen must return the same object each call.
	if (display.getCurrent() !=  createScreen()) {
		  return;
	  }
	if (returnScreen != null) {
      display.setCurrent(returnScreen);
    }
    else {
      display.setCurrent(new Form(""));
    }
	
    if (listener != null) {
      listener.onStateChange(this, result);
    }
    this.state = result;
  }
  
  public void syncScreen() {
	  Displayable current = display.getCurrent();
	  Displayable newScreen = createScreen();
	  
	  if ( current != newScreen) {
		  returnScreen = current;
		  display.setCurrent(newScreen);
	  }
  }

  public StateListener getListener() {
    return listener;
  }

  protected abstract Displayable createScreen();

  public void setListener(StateListener listener) {
    this.listener = listener;
  }

  public int waitResult() {
    while (state == 2) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
    return state;
  }
}

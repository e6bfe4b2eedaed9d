/*
 * Builds a titled form with optional OK and Cancel commands and optional body text, and starts the
 * game when any of its commands fires.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

class AlertForm implements CommandListener {
  protected Form form;

  protected Command cancelCommand;
  protected Command okCommand;

  public static final int BUTTON_OK = 0;
  public static final int BUTTON_CANCEL = 1;

  public MIDlet midlet;

  public AlertForm(MIDlet midlet, String text, String title, String okText,
                   String cancelText) {
    this.midlet = midlet;
    form = new Form(title);
    form.setCommandListener(this);
    // A null or empty label leaves that command off, so its field stays null.
    if (okText != null && !okText.equals("")) {
      okCommand = new Command(okText, Command.OK, 1);
      form.addCommand(okCommand);
    }
    if (cancelText != null && !cancelText.equals("")) {
      cancelCommand = new Command(cancelText, Command.CANCEL, 1);
      form.addCommand(cancelCommand);
    }
    if (text != null && !text.equals("")) {
      form.append(text);
    }
  }

  /**
   * Every command takes this path, so a midlet of another class throws ClassCastException.
   */
  public void commandAction (Command command, Displayable displayable) {
	  ((ImageLogic)midlet).startGame();
  }
}

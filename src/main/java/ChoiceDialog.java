/*
 * Shows an AlertForm's form as a ScreenController screen and turns the user's choice into a
 * result. show makes the form current through syncScreen, which uses createScreen. commandAction
 * compares commands by identity, so only alert.okCommand gives BUTTON_OK and every other command
 * gives BUTTON_CANCEL.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A form with an OK and a Cancel command, built by AlertForm. OK gives result 0 and Cancel 1.
 */
public class ChoiceDialog extends ScreenController implements CommandListener {
  protected AlertForm alert;

  public ChoiceDialog(Display display, String text, String title, String okText,
                      String cancelText) {
    super(display);
    alert = new AlertForm(null, text, title, okText, cancelText);
    // Without this listener, the form's commands would set no result.
    alert.form.setCommandListener(this);
  }

  public void show() {
    syncScreen();
  }

  protected Displayable createScreen() {
    return alert.form;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == alert.okCommand) {
      setResult(AlertForm.BUTTON_OK);
    } else {
      setResult(AlertForm.BUTTON_CANCEL);
    }
  }
}

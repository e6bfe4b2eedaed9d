/*
 * Single-button message dialog; setText clears every item on the form before appending the new
 * text.
 */
import javax.microedition.lcdui.Display;

/**
 * A message with one 确定 command, result 0.
 */
public class AlertDialog extends ChoiceDialog {
  public AlertDialog(Display display, String title) {
    super(display, null, title, "确定", null);
  }

  public void setText(String text) {
    alert.form.deleteAll();
    alert.form.append(text);
  }
}

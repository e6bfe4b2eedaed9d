/*
 * Two-button ChoiceDialog with a fixed title, asking the given text.
 */
import javax.microedition.lcdui.Display;

/**
 * A question with 确定 (result 0) and 取消 (result 1).
 */
public class ConfirmDialog extends ChoiceDialog {
  public ConfirmDialog(Display display, String text) {
    super(display, text, "提示信息", "确定", "取消");
  }
}

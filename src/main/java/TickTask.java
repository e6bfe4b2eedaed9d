import java.util.TimerTask;

class TickTask extends TimerTask {
  PuzzleCanvas target;

  public TickTask(PuzzleCanvas canvas) {
    this.target = canvas;
  }

  /**
   * An uncaught exception would stop the Timer thread, so any exception thrown by refresh is
   * swallowed.
   */
  public void run() {
    try {
      target.refresh();
    } catch (Exception ex) {
    }
  }
}

/**
 * Callback told which controller finished and the result it set.
 */
public interface StateListener {
  void onStateChange(ScreenController screenController, int select);
}

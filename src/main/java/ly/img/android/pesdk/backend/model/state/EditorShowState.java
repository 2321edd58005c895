package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

/**
 * Tells the editor's views when their ui layer is to be redrawn and when the editor is shown again.
 */
public class EditorShowState extends ImglyState {

  @ImglyEvents
  public static final class Event {
    /**
     * The prefix keeps these names apart from other states' events, so listeners must use the full
     * constants.
     */
    private static final String CLASS = "EditorShowState.";

    /**
     * Send when the ui overlay of the views must be redrawn.
     */
    public static final String UI_OVERLAY_INVALID = CLASS + "UI_OVERLAY_INVALID";

    /**
     * Send when the editor is resumed.
     */
    public static final String RESUME = CLASS + "RESUME";
  }

  public void triggerUiOverlayRedraw() {
    // GLSurfaceView redraws its overlay on this event.
    dispatchEvent(Event.UI_OVERLAY_INVALID);
  }

  /**
   * Call this from the host activity's onResume.
   */
  public void notifyResume() {
    dispatchEvent(Event.RESUME);
  }
}

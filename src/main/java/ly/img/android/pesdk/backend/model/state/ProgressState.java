package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.annotations.ImglyEvents;
import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.LevelProgress;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Tracks whether preview, loading and export are running and dispatches an event only when one of
 * these flags actually flips, so repeated start or finish calls stay silent.
 */
public class ProgressState extends ImglyState {

  @ImglyEvents
  public static final class Event {
    private static final String CLASS = "ProgressState.";

    /**
     * Send when the preview is busy rendering a new frame.
     */
    public static final String PREVIEW_BUSY = CLASS + "PREVIEW_BUSY";

    /**
     * Send when the preview has rendered the last frame.
     */
    public static final String PREVIEW_IDLE = CLASS + "PREVIEW_IDLE";

    /**
     * Send when the editor is loading important resources or processes some time intensive work.
     */
    public static final String LOADING_START = CLASS + "LOADING_START";

    /**
     * Send when the editor is ready to use and a possible loading screen can be closed.
     */
    public static final String LOADING_FINISH = CLASS + "LOADING_FINISH";

    /**
     * Send when the editor is exporting or processing any other time intensive task.
     */
    public static final String EXPORT_START = CLASS + "EXPORT_START";

    /**
     * Will be send when the editor finished the export operation.
     */
    public static final String EXPORT_FINISH = CLASS + "EXPORT_FINISH";

    /**
     * Send when the editor makes some progress on the export operation.
     */
    public static final String EXPORT_PROGRESS = CLASS + "EXPORT_PROGRESS";
  }

  private AtomicBoolean exportRunning = new AtomicBoolean(false);
  private AtomicBoolean loadingDataRunning = new AtomicBoolean(false);
  private AtomicBoolean previewBusy = new AtomicBoolean(false);
  private LevelProgress levelProgress = new LevelProgress();

  private OnResultSaveProgress onResultSaveProgressCallback = null;

  /**
   * Listener to receive the export progress information.
   */
  public interface OnResultSaveProgress {

    /**
     * Will be called to update the progress, which is between 0f and 1f.
     *
     * @param progress 0f - 1f, 0f -> 0% and 1f -> 100%
     */
    void onResultSaveProgress(float progress);
  }

  /**
   * @param onImageSaveProgressCallback Set the listener to receive the export progress information.
   * @see OnResultSaveProgress
   */
  public void setOnImageSaveProgressCallback(
      OnResultSaveProgress onImageSaveProgressCallback) {
    setOnResultSaveProgressCallback(onImageSaveProgressCallback);
  }

  /**
   * @param onResultSaveProgressCallback Set the listener to receive the export progress information.
   * @see OnResultSaveProgress
   */
  public void setOnResultSaveProgressCallback(OnResultSaveProgress onResultSaveProgressCallback) {
    this.onResultSaveProgressCallback = onResultSaveProgressCallback;
  }

  public void setPreviewBusy(boolean busy) {
    // A single compare-and-set both tests and flips the flag, so only the caller that changes the
    // state dispatches; a second call with the same value dispatches nothing.
    if (previewBusy.compareAndSet(!busy, busy)) {
      dispatchEvent(busy ? Event.PREVIEW_BUSY : Event.PREVIEW_IDLE);
    }
  }

  /**
   * Call this to start the loading indication.
   */
  public void notifyLoadingStart() {
    if (loadingDataRunning.compareAndSet(false, true)) {
      dispatchEvent(Event.LOADING_START);
    }
  }

  /**
   * Call this to end the loading indication.
   */
  public void notifyLoadingFinish() {
    // Progress is reset only on a real transition out of loading, so a finish without a prior
    // start leaves the current progress untouched.
    if (loadingDataRunning.compareAndSet(true, false)) {
      dispatchEvent(Event.LOADING_FINISH);
      levelProgress.reset();
    }
  }

  /**
   * Call this to start the export indication.
   */
  public void notifyExportStart() {
    if (exportRunning.compareAndSet(false, true)) {
      dispatchEvent(Event.EXPORT_START);
    }
  }

  /**
   * Call this to end the export indication.
   */
  public synchronized void notifyExportFinish() {
    // Unlike the start method this one is synchronized as well, so the finish event and the
    // progress reset run under the instance lock.
    if (exportRunning.compareAndSet(true, false)) {
      dispatchEvent(Event.EXPORT_FINISH);
      levelProgress.reset();
    }
  }

  /**
   * Set a new export progress value.
   *
   * @param level     The level for that progress. Like with units: Low level means
   *                  that this progress are just tenths or hundredth of a total progress.
   * @param stepCount The amount steps the current progress on high level is made off.
   *                  This can be a max total value or some randomized count of steps.
   * @param step      The current achieved steps.
   */
  public void setExportProgress(int level, long stepCount, long step) {
    // The progress is stored before the event is sent, so listeners reading getExportProgress see
    // the new value.
    levelProgress.setLevelProgress(level, stepCount, step);

    dispatchEvent(Event.EXPORT_PROGRESS);
    // The callback runs on the main thread through a single shared runnable; the listener is
    // re-read there, so one cleared in between is not called.
    if (onResultSaveProgressCallback != null) {
      ThreadUtils.runOnMainThread(updateProgressCallback);
    }
  }

  /**
   * Set a new export progress value.
   * <p>
   * This method is present to lighten the casting.
   *
   * @param level     The level for that progress. Like with units: Low level means
   *                  that this progress are just tenths or hundredth of a total progress.
   * @param stepCount The amount steps the current progress on high level is made off.
   *                  This can be a max total value or some randomized count of steps.
   * @param step      The current achieved steps.
   * @see #setExportProgress(int, long, long)
   */
  public void setExportProgress(int level, int stepCount, int step) {
    // Widens both counts to long so the int overload forwards to the long version without any
    // loss.
    setExportProgress(level, (long) stepCount, (long) step);
  }

  /**
   * Returns true if there currently is a export action running.
   *
   * @return true if a export is running
   */
  public boolean isExportRunning() {
    return exportRunning.get();
  }

  /**
   * Returns true if there currently is a loading action running.
   *
   * @return true if loading is running
   */
  public boolean isLoadingDataRunning() {
    return loadingDataRunning.get();
  }

  public float getExportProgress() {
    return levelProgress.getProgressF();
  }

  /**
   * Reads the field into a local first, so a concurrent setter cannot swap it to null between the
   * check and the call.
   */
  private ThreadUtils.MainThreadRunnable updateProgressCallback = new ThreadUtils.MainThreadRunnable() {
    @Override
    public void run() {
      OnResultSaveProgress onResultSaveProgressCallback = ProgressState.this.onResultSaveProgressCallback;
      if (onResultSaveProgressCallback != null) {
        onResultSaveProgressCallback.onResultSaveProgress(ProgressState.this.getExportProgress());
      }
    }
  };
}

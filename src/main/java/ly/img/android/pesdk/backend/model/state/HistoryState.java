/*
 * Stores one initial save state per settings class; a later save for the same class replaces it.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * Keeps the initial save state of each settings class.
 */
public class HistoryState extends ImglyState {

  private final Map<Class<? extends Settings>, Settings.SaveState> initialStates = new ConcurrentHashMap<>();

  public void saveInitialState(Class<? extends Settings> settingsClass, Settings.SaveState saveState) {
    // ConcurrentHashMap throws NullPointerException for a null class or save state.
    initialStates.put(settingsClass, saveState);
  }
}

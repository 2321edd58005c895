package ly.img.android.pesdk.backend.model.state.manager;

import androidx.annotation.Nullable;

/**
 * A value that saves and reverts its own state, see {@link ly.img.android.pesdk.backend.model.constant.RevertStrategy#REVERTIBLE_INTERFACE}.
 */
public interface Revertible {

    @Nullable
    Object createSaveState();

    /**
     * Receives what createSaveState returned, which may be null.
     */
    void revertState(@Nullable Object saveState);
}

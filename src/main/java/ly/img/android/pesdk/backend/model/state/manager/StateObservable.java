package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Base of all states and settings. Once bound to a {@link StateHandler}, it hands its events to the
 * handler, which calls the listeners registered for them.
 *
 * @param <E> Filter for this Observable.
 */
public abstract class StateObservable<E extends Enum<?>> {

    /**
     * Thrown when a state model is requested from an observable that has no {@link StateHandler}.
     */
    public static class StateUnboundedException extends RuntimeException {
        public StateUnboundedException(String message) {
            super(message);
        }
    }

    protected boolean isConfigObject = false;

    @Nullable
    private StateHandler stateHandler = null;

    public StateObservable() {
    }

    /**
     * @deprecated events are names now, the filter enum is not used.
     */
    @Deprecated
    public StateObservable(Class<? extends Enum> filterEnumClass) {
        this();
    }

    /**
     * Nothing is read from the parcel here. Subclasses read their own fields in the order their
     * writeToParcel writes them.
     */
    protected StateObservable(@Nullable Parcel parcel) {
        this();
    }

    /**
     * StateHandler calls this right after it creates the model. Until then events are dropped and
     * state lookups throw.
     */
    protected void onBind(@NonNull StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    @Nullable
    protected StateHandler getStateHandler() {
        return stateHandler;
    }

    public boolean isFrozen() {
        return false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, so a subclass's parcel constructor must not read anything written at this
     * level.
     */
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected void dispatchEvent(String eventId) {
        dispatchEvent(eventId, false);
    }

    /**
     * interruptable has no effect here. Events of an unbound observable are silently dropped.
     */
    protected void dispatchEvent(String eventId, boolean interruptable) {
        StateHandler stateHandler = this.stateHandler;
        if (stateHandler != null) {
            stateHandler.dispatchEvent(eventId);
        }
    }

    public <StateClass extends StateObservable> StateClass getStateModel(Class<StateClass> stateClass) throws StateUnboundedException {
        StateHandler stateHandler = this.stateHandler;
        // Unlike dispatchEvent, an unbound observable fails here instead of ignoring the call.
        if (stateHandler == null) {
            throw new StateUnboundedException("State " + getClass().getSimpleName() + " is not bound to a StateHandler");
        }
        return stateHandler.getStateModel(stateClass);
    }
}

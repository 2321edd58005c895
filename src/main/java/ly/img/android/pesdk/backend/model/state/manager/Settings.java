/*
 * Gives settings models a snapshot-and-rollback mechanism built on reflection: fields marked with
 * RevertibleField are found when the object is built or bound, and SaveState copies their values
 * into a map keyed by field name, plus the value dump of ImglySettings subclasses. saveState
 * followed by revertState restores a snapshot, and revertTo reports whether anything changed; only
 * then are the recorded events of this class and a STATE_REVERTED event dispatched. hasChanges
 * compares a fresh snapshot against the one taken by saveInitState. SaveState and its list items
 * can be written to and read from a Parcel, and getFrozenSettings uses a Parcel round trip to make
 * a read-only copy.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.NotImplementedError;

import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.MathUtils;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Settings provides a <b>SaveState</b> and <b>RevertState</b> logic to the extended Settings class.
 * With this class it should be possible to save and restore the status of an state object.
 * <p>
 * Only fields annotated with {@link RevertibleField} are revertible fields, see {@link #revertibleFields}.
 *
 * @param <EventEnum> Filter for this Observable.
 * @see RevertibleField
 */

public abstract class Settings<EventEnum extends Enum<?>> extends StateObservable<EventEnum> implements Cloneable, Parcelable {

    /**
     * Debug flag for the change detection of {@link #hasChanges()}.
     */
    private final static boolean DEBUG_HAS_CHANGES = false;

    /**
     * Suffix of the event dispatched after a successful revert; it is appended to the runtime
     * class's simple name.
     */
    public static final String STATE_REVERTED = "STATE_REVERTED";

    /**
     * The prefix is the runtime subclass's simple name, so each concrete settings class records
     * only events named after itself. For a class named Crop the prefix is Crop and the revert
     * event is Crop.STATE_REVERTED.
     */
    private String eventPrefix = getClass().getSimpleName();
    private String revertEvent = eventPrefix + "." + STATE_REVERTED;

    /**
     * isFrozen
     */
    private boolean isFrozen = false;

    public Settings() {
        // Field initializers, including revertibleFields, have already run here, so the scan can
        // fill the map.
        isRevertible = searchRevertibleFields();
    }

    /**
     * @deprecated see {@link StateObservable}
     *
     * @param filterEnumClass
     */
    @Deprecated
    public Settings(Class<? extends Enum> filterEnumClass) {
        super(filterEnumClass);
        isRevertible = searchRevertibleFields();
    }

    protected Settings(Parcel parcel) {
        super(parcel);
        // Reads the event names in the same order writeToParcel writes them: first the superclass
        // data, then a count and that many strings. A null parcel skips this part.
        if (parcel != null) {
            int length = parcel.readInt();
            for (int i = 0; i < length; i++) {
                saveStateRelevantEvents.add(parcel.readString());
            }
        }
        // Revertible fields are rebuilt by reflection rather than parceled, because Field objects
        // are not written to the parcel.
        isRevertible = searchRevertibleFields();
    }

    public void reset() {
    }

    public boolean isRevertible() {
        return isRevertible;
    }

    @Override
    protected void onBind(@NotNull @NonNull StateHandler stateHandler) {
        super.onBind(stateHandler);
        // Scans again on bind and recomputes isRevertible, including the ImglySettings check. The
        // map is keyed by Field, so a repeated scan overwrites existing entries instead of adding
        // duplicates.
        isRevertible = searchRevertibleFields();
    }

    /**
     * Only fields declared directly on the runtime class are examined; inherited fields are not.
     * Each field carrying RevertibleField is made accessible and stored with its annotation.
     * Returns true if at least one such field exists, or if this is an ImglySettings that reports
     * revertible values. A failure on one field is logged and the loop continues.
     */
    private boolean searchRevertibleFields() {
        Class clazz = getClass();
        for (final Field field : clazz.getDeclaredFields()) {
            try {
                boolean foundRevertAnnotation = false;
                RevertibleField annotation = null;
                for (Annotation a : field.getDeclaredAnnotations()) {
                    if (a.annotationType() == RevertibleField.class) {
                        foundRevertAnnotation = true;
                        annotation = (RevertibleField) a;
                        break;
                    }
                }
                if (foundRevertAnnotation) {
                    // Without this, SaveState's Field.get and Field.set on private fields would
                    // throw IllegalAccessException.
                    field.setAccessible(true);
                    revertibleFields.put(field, annotation);
                }


            } catch (Exception e) {
                Log.w("Settings", "ValueField \"" + field.getName() + "\" is not revertible.", e);
            }
        }
        return revertibleFields.size() > 0 || (this instanceof ImglySettings && ((ImglySettings) this).getHasRevertibleValues());

    }

    /**
     * Returns whether this settings instance is frozen. A frozen instance ignores save and revert calls.
     */
    @Override
    public boolean isFrozen() {
        return isFrozen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Must stay after the superclass data: the Parcel constructor reads the superclass part
        // first, then this count and the strings.
        dest.writeInt(saveStateRelevantEvents.size());
        for (String event : saveStateRelevantEvents) {
            dest.writeString(event);
        }
    }
    //----- LOCAL SAVE STATE MACHINE ------------------------------------------------------------

    /**
     * This is the save state hash object, it will written by {@link #saveState()} and reset by {@link #revertState()}.
     */
    private SaveState saveState;

    /**
     * Flag marks the state as revertible, also if revert could rollback any fields.
     */
    private boolean isRevertible;
    /**
     * The organized list of fields {@link RevertibleField} that used on revert.
     *
     * @see RevertibleField
     */
    protected Map<Field, RevertibleField> revertibleFields = new ConcurrentHashMap<>();
    /**
     * The initial save state invisible for the extending classes
     */
    SaveState initState = null;

    /**
     * Save the current state.
     * This will create an instance of an {@link SaveState} object that holds an copy of all {@link #revertibleFields}
     * <p>
     * To remove the current {@link #saveState} from memory use {@link #revertState()}
     *
     * @see #isRevertible
     * @see SaveState
     */
    protected void saveState() {
        // Frozen instances keep no snapshot; the call returns without touching saveState.
        if (isFrozen) {
            return;
        }

        // Replaces any earlier snapshot; the result is null when the object is not revertible.
        saveState = createSaveState();
    }

    /**
     * Create and returns an {@link SaveState} or null if current model is not {@link #isRevertible()}.
     * WARNING: use cautious! this method will create an instance of an {@link SaveState} each call.
     * Rather use {@link #saveState()} when no {@link SaveState} instance needed.
     * Returned SaveState object become target to GC if no one is holding it!
     *
     * @return the created {@link SaveState} or null if {@link #isRevertible} is false
     * @see #saveState()
     */
    public SaveState createSaveState() {
        // Each call builds a fresh snapshot by copying every annotated field according to its
        // strategy, so the caller owns the returned object.
        return isRevertible ? new SaveState(this) : null;
    }

    /**
     * Revert the last marked state, the {@link #saveState} will become null.
     *
     * @throws RuntimeException if the {@link #isRevertible} is not set up in constructor
     * @see #saveState()
     * @see #revertState(SaveState)
     * @see #revertibleFields
     */
    protected void revertState() {
        if (isFrozen) {
            return;
        }

        // Unlike the missing-snapshot case below, calling this on a non-revertible object is
        // treated as a programming error.
        if (!isRevertible) {
            throw new RuntimeException("\n This Settings class is not revertible please check #isRevertible()");
        }
        if (saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored. Please check #hasRevertableState()");
        } else {
            // Events fire only if at least one field or value-dump entry actually differed, so an
            // unchanged revert notifies nobody.
            if (saveState.revertTo(this)) {
                dispatchRevertEvents();
            }
        }
        // The snapshot is consumed even when nothing changed, so a second revertState without a
        // new saveState only logs a warning.
        saveState = null;
    }

    private void dispatchRevertEvents() {
        // Copies the recorded names under the lock so listeners run without holding it. Each
        // recorded event is re-dispatched as interruptable, then the revert event, which the
        // dispatchEvent override never records.
        saveStateRelevantEventsLock.lock();
        HashSet<String> list = new HashSet<>(saveStateRelevantEvents);
        saveStateRelevantEventsLock.unlock();

        for (String event : list) {
            dispatchEvent(event, true);
        }

        dispatchEvent(revertEvent);
    }

    //----- REVERT STUFF FOR LAYER --------------------------------------------------------------
    private Lock saveStateRelevantEventsLock = new ReentrantLock(true);

    /**
     * A list of all controlling events that was send since the last saveState.
     */
    private HashSet<String> saveStateRelevantEvents = new HashSet<>();

    @Override
    protected void dispatchEvent(String eventId, boolean interruptable) {
        // Records an event only if its id is the class prefix followed by '.' or '_' and more
        // text, and is not the revert event. With prefix Crop: Crop.ANGLE and Crop_X are recorded;
        // Crop, CropX and Crop.STATE_REVERTED are not. Recorded names accumulate and are replayed
        // by dispatchRevertEvents.
        if (eventId.startsWith(eventPrefix)
                && eventId.length() > eventPrefix.length()
                && !eventId.equals(revertEvent)
                && (eventId.charAt(eventPrefix.length()) == '.' ||
                eventId.charAt(eventPrefix.length()) == '_')) {
            // dispatchRevertEvents copies the set under this same lock, so an add cannot
            // interleave with that copy.
            saveStateRelevantEventsLock.lock();
            saveStateRelevantEvents.add(eventId);
            saveStateRelevantEventsLock.unlock();
        }
        super.dispatchEvent(eventId, interruptable);
    }

    @Override
    protected void dispatchEvent(String eventId) {
        // Routes the non-interruptable form through the override above so these events are
        // recorded too.
        dispatchEvent(eventId, false);
    }


    /**
     * Revert the given revert state to the current object.
     * If anything changed, the recorded events and the revert event are dispatched.
     *
     * @param saveState the state to apply to the current object
     */
    public void revertState(SaveState saveState) {
        // Same checks as revertState(), but the given snapshot is neither stored nor cleared, so a
        // caller can apply it repeatedly.
        if (isFrozen) {
            return;
        }

        if (isRevertible == false) {
            throw new RuntimeException("\n The Settings class \"" + getClass() + "\" is not revertible please check #isRevertible()");
        }
        if (saveState == null) {
            Log.w("Settings", "A revert without a saveState are ignored.");
        } else {
            if (saveState.revertTo(this)) {
                dispatchRevertEvents();
            }
        }
    }

    /**
     * Current Model will be placed on a lighter and unbound copy that returned as new instance
     * The returned function will be frozen and can not be modified
     *
     * @param <StateClass> Generic State class
     * @return a copy of the current instance that will be freezed.
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends Settings<?>> StateClass getFrozenSettings() {
        // Deep copies by writing this object to a Parcel and reading it back through the
        // subclass's Parcelable creator, giving a separate instance.
        try {
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(this, 0);
            // Rewinds so the read starts at the data just written.
            parcel.setDataPosition(0);
            StateClass settings = (StateClass) parcel.readParcelable(getClass().getClassLoader());
            parcel.recycle();
            // Only the copy is frozen; this instance stays modifiable.
            if (settings != null) {
                ((Settings) settings).isFrozen = true;
            }
            return settings;
        } catch (Exception e) {
            // Fall back to the modifiable instance
        }
        return (StateClass) this;
    }

    /**
     * Convenience Shortcut Method to
     * {@link StateObservable#getStateModel(Class)} to get Settings models
     *
     * @param stateClass the searched State class type
     * @param <StateClass> Generic State class
     * @return an instance of the searched SettingsModel
     * @throws StateUnboundedException When the StateHandler is null or State can't be found
     */
    @SuppressWarnings("unchecked")
    public <StateClass extends Settings> StateClass getSettingsModel(Class<StateClass> stateClass) throws StateObservable.StateUnboundedException {
        return (StateClass) super.getStateModel(stateClass);
    }

    public boolean hasChanges() {
        // Read once into a local so the null check and the comparison use the same snapshot.
        SaveState initialState = initState;
        boolean hasChanges = false;
        // Returns false for config objects, for non-revertible objects, and before saveInitState
        // has run. Otherwise a fresh snapshot is compared with the initial one, leaving out fields
        // marked isNonHasChangesMarker.
        if (!isConfigObject && isRevertible && initialState != null) {
            hasChanges = initialState.nonEquals(new SaveState(this));
        }
        return hasChanges;
    }

    /**
     * Call this to notify {@link Settings#hasChanges} to create an init state.
     */
    public void saveInitState() {
        // Takes the reference snapshot used by hasChanges and hands it to the HistoryState model,
        // keyed by this runtime class.
        if (!isConfigObject && isRevertible) {
            initState = new SaveState(this);
            getStateModel(HistoryState.class).saveInitialState(
                    this.getClass(),
                    initState);
        }
    }

    public abstract boolean hasNonDefaults();

    /**
     * Snapshot stored as a map from field name to dumped value. For ImglySettings it also keeps
     * the value dump array and per-index flags saying which entries count for change detection.
     * type records the source class, and compareIgnore lists field names that nonEquals skips.
     */
    @SuppressWarnings("WeakerAccess")

    public static class SaveState extends HashMap<String, Object> {

        // PRIVATE:

        private String type;
        /**
         * Filled by readFields with fields whose annotation sets isNonHasChangesMarker; replaced
         * wholesale when read from a Parcel.
         */
        private HashSet<String> compareIgnore = new HashSet<>();
        private Object[] valueDump = null;
        /**
         * Parallel to valueDump: entry i says whether valueDump[i] takes part in nonEquals.
         */
        private Boolean[] isChangeMarker = null;

        // CONSTRUCTOR:

        /**
         * Create a save state
         *
         * @param settings the object that save its current values
         * @see RevertibleField
         */
        SaveState(Settings<?> settings) {
            type = settings.getClass().toString();
            readFields(settings);

            // Plain Settings subclasses leave valueDump and isChangeMarker null, which makes
            // size() fall back to the field count and makes nonEquals skip the dump comparison.
            if (settings instanceof ImglySettings) {
                ImglySettings imglySettings = (ImglySettings) settings;
                valueDump = imglySettings.createValueDump();
                isChangeMarker = imglySettings.getChangeMarkerList();
            }
        }

        //----- NORMAL REVERT STUFF -----------------------------------------------------------------

        @SuppressWarnings({"unchecked", "SuspiciousToArrayCall"})
        public SaveState(Parcel in) {
            // Reads in exactly the order writeToParcel writes; any change to one side must be
            // mirrored in the other.
            this.type = in.readString();
            this.compareIgnore = (HashSet<String>) in.readSerializable();
            this.isChangeMarker = (Boolean[]) in.readSerializable();

            int length = in.readInt();
            for (int i = 0; i < length; i++) {
                put(in.readString(), readObject(in));
            }
            // A length of -1 marks a null valueDump, which is distinct from an empty array of
            // length 0.
            length = in.readInt();
            if (length != -1) {
                valueDump = new Object[length];
                for (int i = 0; i < valueDump.length; i++) {
                    valueDump[i] = readObject(in);
                }
            }
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.type);
            dest.writeSerializable(compareIgnore);
            dest.writeSerializable(isChangeMarker);

            // The entry count comes from the map itself, not from the overridden size(), which
            // would return the value-dump length.
            dest.writeInt(super.size());
            for (Entry<String, Object> entry : entrySet()) {
                dest.writeString(entry.getKey());
                writeObject(dest, flags, entry.getValue());
            }
            if (valueDump != null) {
                dest.writeInt(valueDump.length);
                for (Object object : valueDump) {
                    writeObject(dest, flags, object);
                }
            } else {
                dest.writeInt(-1);
            }
        }

        @SuppressWarnings("unchecked")
        private Object readObject(Parcel in) {
            // Mirrors writeObject: a zero byte means null, otherwise the serialized class chooses
            // how the payload is read. The checks run in the same order as in writeObject, so a
            // List that is also Serializable is read element by element.
            if (in.readByte() == 0) {
                return null;
            }
            Class clazz = (Class) in.readSerializable();
            if (NonPersistentWrapper.class.isAssignableFrom(clazz)) {
                // Wrapped non-persistent values carry no payload, so they come back as the shared
                // empty marker rather than their content.
                return NonPersistentWrapper.Empty.INSTANCE;
            }
            if (List.class.isAssignableFrom(clazz)) {
                try {
                    int size = in.readInt();
                    // The list type is recreated through its no-argument constructor; for example,
                    // an ArrayList written with 3 elements becomes a new ArrayList filled by 3
                    // recursive reads.
                    List list = (List) clazz.newInstance();
                    for (int i = 0; i < size; i++) {
                        list.add(readObject(in));
                    }
                    return list;
                } catch (IllegalAccessException | InstantiationException e) {
                    throw new IllegalStateException("List implementation must have a default constructor!", e);
                }
            } else if (SettingsListHistoryItem.class.isAssignableFrom(clazz)) {
                return new SettingsListHistoryItem(in);
            } else if (Parcelable.class.isAssignableFrom(clazz)) {
                return in.readParcelable(clazz.getClassLoader());
            } else {
                // ANY SERIALIZABLE WORKS HERE
                return in.readSerializable();
            }

        }

        /**
         * Writes a presence byte, the runtime class, then a payload chosen by type: nothing for
         * non-persistent wrappers, size plus recursive elements for lists, the item's own format
         * for history items, then Parcelable, then Serializable. Any other type fails at once.
         */
        private void writeObject(Parcel dest, int flags, Object object) {
            if (object == null) {
                dest.writeByte((byte) 0);
                return;
            }
            dest.writeByte((byte) 1);
            dest.writeSerializable(object.getClass());
            if (object instanceof NonPersistentWrapper) {
                // DO NOTHING
                return;
            }
            // Checked before Parcelable and Serializable so list elements go through this same
            // method, which lets lists of history items or wrappers be written.
            if (object instanceof List) {
                dest.writeInt(((List) object).size());
                for (Object o : (List) object) {
                    writeObject(dest, flags, o);
                }
                return;
            }

            if (object instanceof SettingsListHistoryItem) {
                SettingsListHistoryItem item = (SettingsListHistoryItem) object;
                item.writeToParcel(dest, flags);
                return;
            }

            if (object instanceof Parcelable) {
                dest.writeParcelable((Parcelable) object, flags);
                return;
            }
            if (object instanceof Serializable) {
                dest.writeSerializable((Serializable) object);
                return;
            }

            throw new IllegalStateException("Unsupported type in parcel. " +
                    "Value dump item should be either serializable, parcelable or persistent = false: " +
                    "type = " + object.getClass());
        }


        public void initLayerSettings(@NonNull StateHandler stateHandler) {
            // Applies to snapshots read from a Parcel: every list of history items gets its layers
            // bound, or looked up from the state handler.
            for (Object object : values()) {
                if (isLayersValueDump(object)) {
                    for (Object o : (List) object) {
                        ((SettingsListHistoryItem) o).initLayerSettings(stateHandler);
                    }
                }
            }
        }

        /**
         * Only the first element is checked, so an empty list is never treated as a layer list.
         */
        private boolean isLayersValueDump(Object object) {
            return object instanceof List &&
                    !((List) object).isEmpty() &&
                    ((List) object).get(0) instanceof SettingsListHistoryItem;

        }

        @Override
        public int size() {
            // For ImglySettings the size is the value-dump length, not the number of stored
            // fields.
            if (valueDump != null) {
                return valueDump.length;
            }
            return super.size();
        }

        /**
         * Creates a state dump based on the {@link RevertibleField} annotations of a {@link Settings}
         *
         * @param settings current instance of {@link Settings}
         */
        private void readFields(Settings<?> settings) {

            // Fields whose dump is null, because the field value is null or the strategy is NONE,
            // are not stored at all. On revert, get then returns null, so a PRIMITIVE-strategy
            // object field that was null when saved is set back to null.
            for (Entry<Field, RevertibleField> entry : settings.revertibleFields.entrySet()) {
                Field field = entry.getKey();
                RevertibleField annotation = entry.getValue();
                try {
                    Object dump = createDumpByStrategy(field.get(settings), annotation.strategy());
                    if (dump != null) {
                        // Such fields are still saved and reverted; they are only left out of
                        // nonEquals.
                        if (annotation.isNonHasChangesMarker()) {
                            compareIgnore.add(field.getName());
                        }
                        put(field.getName(), dump);
                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", e);
                }
            }
        }


        /**
         * Creates a reverse safe memory representation of an value
         *
         * @param rawValue the current value of the field
         * @param strategy getting from the annotation {@link RevertibleField}
         * @return an reverse safe memory representation of an value
         */
        @SuppressWarnings("unchecked")
        protected static Object createDumpByStrategy(Object rawValue, RevertStrategy strategy) {
            // Turns a live field value into its stored form: PRIMITIVE keeps the reference as is,
            // CLONE_REVERT deep copies through a Parcel, SETTINGS_LIST_REVERT turns a layer list
            // into history items, and REVERTIBLE_INTERFACE asks the value for its own snapshot.
            if (rawValue == null) {
                return null;
            }

            switch (strategy) {
                case NONE:
                    return null;
                case PRIMITIVE:
                    return rawValue;
                case CLONE_REVERT:
                    return clone(rawValue);
                case SETTINGS_LIST_REVERT:
                    return cloneSettingsList(rawValue);
                case REVERTIBLE_INTERFACE:
                    return ((Revertible) rawValue).createSaveState();
            }
            // Reached only for a strategy constant without a case above.
            throw new NotImplementedError("Strategy: " + strategy.name());
        }

        protected static Object unwrapDumpByStrategy(Object value, RevertStrategy strategy) {
            // Hands out a fresh copy for CLONE_REVERT so the stored dump is not shared with the
            // caller; other strategies return the stored object itself.
            if (strategy == RevertStrategy.CLONE_REVERT) {
                return clone(value);
            }
            return value;
        }


        @SuppressWarnings("unchecked")
        public static Object clone(Object value) {
            // Deep copies by writing the value into a Parcel and reading it back with the value's
            // class loader. The type must be one Parcel.writeValue supports, otherwise Parcel
            // throws a RuntimeException. A null value gives null.
            if (value != null) {
                Parcel in = Parcel.obtain();
                in.writeValue(value);
                in.setDataPosition(0);
                value = in.readValue(value.getClass().getClassLoader());
                in.recycle();
                return value;
            }
            return null;
        }

        /**
         * Builds a new list of history items, one per layer whose canDumpValue is true. Layers
         * that refuse a dump are dropped, so the result can be shorter than the source. Anything
         * other than a List is rejected.
         */
        public static Object cloneSettingsList(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof List) {
                List oldValues = (List) value;
                List localList = new ArrayList(oldValues.size());
                for (Object o : oldValues) {
                    AbsLayerSettings settings = (AbsLayerSettings) o;
                    if (settings.canDumpValue()) {
                        SettingsListHistoryItem item = new SettingsListHistoryItem(settings);
                        localList.add(item);
                    }
                }
                value = localList;

            } else {
                throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type " + value.getClass() + " is not possible");
            }
            return value;
        }

        /**
         * One layer inside a SETTINGS_LIST_REVERT snapshot: its class, the live layer instance,
         * and the layer's own snapshot, which is null for singleton or parcel-excluded layers.
         */
        protected final static class SettingsListHistoryItem {
            @NonNull
            private final Class<? extends AbsLayerSettings> layerSettingsClass;
            protected AbsLayerSettings layerSettings;
            private AbsStaticLayerReferance staticLayerReference;
            @Nullable
            private final SaveState saveState;

            public SettingsListHistoryItem(@NonNull AbsLayerSettings layerSettings) {
                this.layerSettingsClass = layerSettings.getClass();
                this.layerSettings = layerSettings;
                // Singleton and parcel-excluded layers keep no nested snapshot, so reverting
                // restores their place in the list but not their content.
                this.saveState = layerSettings.isSingleton() || layerSettings.excludeInParcel() ? null : layerSettings.createSaveState();
            }

            @SuppressWarnings("unchecked")
            private SettingsListHistoryItem(Parcel in) {
                this.layerSettingsClass = (Class<? extends AbsLayerSettings>) in.readSerializable();
                this.layerSettings = in.readParcelable(AbsLayerSettings.class.getClassLoader());
                this.saveState = in.readByte() == 1 ? new SaveState(in) : null;
            }

            public void initLayerSettings(@NonNull StateHandler stateHandler) {
                // A layer that came back null from a Parcel is fetched from the state handler by
                // its class; an existing one is bound to the handler.
                if (layerSettings == null) {
                    layerSettings = stateHandler.getSettingsModel(layerSettingsClass);
                } else {
                    layerSettings.onBind(stateHandler);
                }
            }

            public void writeToParcel(Parcel dest, int flags) {
                dest.writeSerializable(layerSettingsClass);

                // Singleton and excluded layers are written as null and are recovered later by
                // initLayerSettings.
                if (layerSettings == null || layerSettings.excludeInParcel() || layerSettings.isSingleton()) {
                    dest.writeParcelable(null, flags);
                } else {
                    dest.writeParcelable(layerSettings, flags);
                }

                if (saveState != null) {
                    dest.writeByte((byte) 1);
                    saveState.writeToParcel(dest, flags);
                } else {
                    dest.writeByte((byte) 0);
                }
            }

            public void revertState() {
                // Reverts the layer in place to the nested snapshot; with no snapshot the layer is
                // left as it is.
                if (saveState != null) {
                    layerSettings.revertState(saveState);
                }

            }

            /**
             * Two items are equal when they name the same layer class and nonEquals finds no
             * difference between their nested snapshots, not when they hold the same layer
             * instance.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SettingsListHistoryItem that = (SettingsListHistoryItem) o;

                if (layerSettingsClass != that.layerSettingsClass) return false;
                return saveState != null ? !saveState.nonEquals(that.saveState) : that.saveState == null;

            }

            @Override
            public String toString() {
                return "SettingsListHistoryItem{" +
                        "layerSettings=" + layerSettingsClass +
                        ", saveState=" + saveState +
                        '}';
            }

            @Override
            public int hashCode() {
                int result = layerSettings.hashCode();

                result = 31 * result + (saveState != null ? saveState.hashCode() : 0);
                return result;
            }
        }


        /**
         * Writes all saved states back to the {@link RevertibleField}s of the putted object
         *
         * @param settings The object that should used to write back its values
         * @return true if something change, false if not
         * @see RevertibleField
         */
        public boolean revertTo(Settings<?> settings) {
            // Fields are written back before the value dump.
            boolean result = revertFieldTo(settings);
            if (settings instanceof ImglySettings) {
                ImglySettings imglySettings = (ImglySettings) settings;
                // restoreValueDump is called in its own statement so it always runs; folding it
                // into the || expression would skip it whenever a field had already changed.
                boolean valueDumpChanged = imglySettings.restoreValueDump(valueDump);
                result = result || valueDumpChanged;
            }
            return result;
        }

        private boolean revertFieldTo(Settings<?> settings) {
            boolean result = false;
            // Iterates the settings object's annotated fields, not this map, so stored names with
            // no matching annotated field are ignored, and annotated fields with no stored value
            // are compared against null. Returns true if any field differed.
            for (Entry<Field, RevertibleField> entry : settings.revertibleFields.entrySet()) {
                Field field = entry.getKey();
                RevertibleField annotation = entry.getValue();

                // Such fields only take part in change detection and are never written back.
                if (annotation.isOnlyHasChangesMarker()) {
                    continue;
                }

                try {

                    String fieldName = field.getName();

                    Object value = get(fieldName);
                    Object oldValue = field.get(settings);

                    // A field is written only when it differs from the stored value, so equal
                    // fields keep their current objects.
                    if (valuesNonEquals(oldValue, value, fieldName)) {
                        result = true;
                        if (annotation.strategy() == RevertStrategy.CLONE_REVERT) {
                            // Assigns a copy so the snapshot stays untouched and can be applied
                            // again.
                            field.set(settings, clone(value));
                        } else if (annotation.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
                            // The existing object reverts itself in place; a null current value is
                            // left null, though the field still counts as changed.
                            Revertible revertible = (Revertible) oldValue;
                            if (oldValue != null) {
                                revertible.revertState(value);
                            }
                        } else if (annotation.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
                            if (value instanceof List) {
                                // The live list is cleared and refilled, keeping its identity for
                                // anyone holding a reference. Each item's layer is reverted to its
                                // nested snapshot and then added back, so the list ends up in the
                                // saved order.
                                List array = (List) field.get(settings);
                                if (array != null) {
                                    array.clear();
                                    for (Object listItem : ((List) value)) {
                                        if (listItem instanceof SettingsListHistoryItem) {
                                            SettingsListHistoryItem item = (SettingsListHistoryItem) listItem;
                                            item.revertState();
                                            array.add(item.layerSettings);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Field.set throws IllegalArgumentException for null on a primitive
                            // field, and the catch below does not handle it, so such a field is
                            // left unchanged.
                            if (!(field.getType().isPrimitive() && value == null)) {
                                field.set(settings, value);
                            }
                        }

                    }
                } catch (IllegalAccessException e) {
                    Log.w("Settings", "Value \"" + field.getName() + "\" is not revertible.", e);
                }
            }
            return result;
        }

        /**
         * Compare the saved state with the giving one to check if there are any changes
         *
         * @param other The save state to compare with
         * @return true if something change, false if not
         * @see RevertibleField
         */
        public boolean nonEquals(@Nullable SaveState other) {
            // A missing snapshot counts as a change, and differing entry counts count as a change
            // before any values are compared.
            if (other == null) {
                return true;
            }

            if (this.entrySet().size() != other.entrySet().size()) {
                return true;
            }
            for (Entry<String, Object> entry : entrySet()) {
                String name = entry.getKey();
                // Names in this snapshot's compareIgnore are skipped; the other snapshot's set is
                // not consulted.
                if (!compareIgnore.contains(name)) {
                    Object value = entry.getValue();
                    Object otherValue = other.get(name);

                    if (valuesNonEquals(value, otherValue, entry.getKey())) {
                        return true;
                    }
                }
            }

            // Plain Settings without value dump only compare their fields
            if (valueDump != null && other.valueDump != null) {
                for (int i = 0; i < valueDump.length; i++) {
                    // Only indexes flagged in this snapshot's markers are compared, and each index
                    // is read from both arrays, so both dumps need the same layout.
                    if (isChangeMarker[i]) {
                        Object value = valueDump[i];
                        Object otherValue = other.valueDump[i];

                        if (valuesNonEquals(value, otherValue, "Value at index:" + i)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @SuppressWarnings({"unchecked"})
        private boolean valuesNonEquals(Object value, Object otherValue, String name) {
            // Returns true when two stored values differ. If exactly one is null they differ; if
            // both are null the checks fall through to the identity test, which returns false.
            if (value == null || otherValue == null) {
                if (value != otherValue) {
                    return true;
                }
            }
            // Lists must match in size and order, element by element with this same comparison, so
            // [1, 2] and [2, 1] differ.
            if (value instanceof List && otherValue instanceof List) {
                List list = (List) value;
                List otherList = (List) otherValue;

                if (list.size() != otherList.size()) {
                    return true;
                }
                for (int i = 0, j = 0, l = list.size(); i < l; i++, j++) {
                    Object iVal = list.get(i);
                    Object oVal = otherList.get(j);

                    if (valuesNonEquals(iVal, oVal, name)) {
                        return true;
                    }
                }
            } else if (value instanceof Map && otherValue instanceof Map) {
                // Maps are compared by looking up each key of the first map in the second; a
                // missing key yields null and so differs from a non-null value.
                Map map = (Map) value;
                Map otherMap = (Map) otherValue;

                if (map.size() != otherMap.size()) {
                    return true;
                }
                for (Object key : map.keySet()) {
                    Object iVal = map.get(key);
                    Object oVal = otherMap.get(key);

                    if (valuesNonEquals(iVal, oVal, name)) {
                        return true;
                    }
                }
            } else if (value instanceof Set && otherValue instanceof Set) {
                // Sets compare by size and contains, which uses equals, so the tolerant number and
                // rectangle checks below do not apply to set members.
                Set set = (Set) value;
                Set otherSet = (Set) otherValue;

                if (set.size() != otherSet.size()) {
                    return true;
                }
                for (Object key : set) {
                    if (!otherSet.contains(key)) {
                        return true;
                    }
                }
            } else if (value instanceof AbsLayerSettings && otherValue instanceof AbsLayerSettings
                    && value.getClass() == otherValue.getClass()) {
                // Layer objects of the same class count as equal here; this branch does not
                // compare their contents.
                return false;
            } else if (value instanceof Settings && otherValue instanceof Settings) {
                Settings settings = (Settings) value;
                Settings otherSettings = (Settings) otherValue;
                if (value.getClass() == otherValue.getClass()) {
                    // Settings values of the same class are compared deeply by taking a snapshot
                    // of each now.
                    return (new SaveState(settings).nonEquals(new SaveState(otherSettings)));
                } else {
                    return true;
                }
            } else if (value instanceof NonPersistentWrapper && otherValue instanceof NonPersistentWrapper) {
                // A wrapper read back from a Parcel is the empty marker, so it matches any other
                // wrapper; only two value wrappers are compared by equals.
                if (!(value instanceof NonPersistentWrapper.Value && otherValue instanceof NonPersistentWrapper.Value)) {
                    return false;
                } else {
                    return !value.equals(otherValue);
                }
            } else if (value == otherValue) {
                return false;
            } else if (value.equals(otherValue)) {
                return false;
            } else if (MathUtils.numbersAlmostEqual(value, otherValue)) {
                // AGGRESSIVE NUMBER COMPARATOR IN UTILS
                return false;
            } else if (value instanceof RelativeRectFast && otherValue instanceof RelativeRectFast
                    && ((RelativeRectFast) value).similar(otherValue)) {
                return false;
            } else {
                return true;
            }

            // Reached when a list, map or set branch found no difference.
            return false;
        }


    }

}

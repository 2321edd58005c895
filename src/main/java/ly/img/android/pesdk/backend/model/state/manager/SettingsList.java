package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the editor, one model per settings class, handed back with the editor result.
 * Its models are written to and read from a parcel whole.
 */
public class SettingsList implements Parcelable {

    /**
     * Insertion order is kept, so models are parcelled in the order they were first requested.
     */
    private final Map<Class<?>, Settings<?>> settingsModels = new LinkedHashMap<>();

    public SettingsList() {
    }

    protected SettingsList(Parcel in) {
        // The count comes first, matching writeToParcel.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Settings<?> settings = in.readParcelable(getClass().getClassLoader());
            // Null entries are skipped, so the list can hold fewer models than the count.
            if (settings != null) {
                // Keyed by runtime class, the key getSettingsModel looks up.
                settingsModels.put(settings.getClass(), settings);
            }
        }
    }

    /**
     * The model of the given settings class, made with its no-arg constructor on first request.
     *
     * @param settingsClass the settings class
     * @param <T> the settings type
     * @return the one instance of this class in this list
     */
    @SuppressWarnings("unchecked")
    public <T extends Settings> T getSettingsModel(Class<T> settingsClass) {
        Settings<?> settings = settingsModels.get(settingsClass);
        if (settings == null) {
            try {
                // A constructor that is not public throws IllegalAccessException here, which is
                // caught below.
                settings = settingsClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Settings class " + settingsClass.getName() + " needs a public no-arg constructor.", e);
            }
            // Cached, so later calls return this same instance.
            settingsModels.put(settingsClass, settings);
        }
        return (T) settings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written before the models, because the parcel constructor reads the count first.
        dest.writeInt(settingsModels.size());
        for (Settings<?> settings : settingsModels.values()) {
            dest.writeParcelable(settings, flags);
        }
    }

    public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
        @Override
        public SettingsList createFromParcel(Parcel source) {
            return new SettingsList(source);
        }

        @Override
        public SettingsList[] newArray(int size) {
            return new SettingsList[size];
        }
    };
}

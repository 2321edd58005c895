package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * Settings of one layer. It does not override onBind, so SaveState in the manager package can call it.
 */
public abstract class AbsLayerSettings extends Settings<Enum<?>> {

  public AbsLayerSettings() {
    super();
  }

  /**
   * Reads the layer back from a parcel; subclasses pass their parcel on.
   */
  protected AbsLayerSettings(Parcel parcel) {
    super(parcel);
  }

  /**
   * Whether the layer is kept in a save state of its layer list.
   */
  public boolean canDumpValue() {
    // Every layer is kept by default; a subclass returns false to be left out.
    return true;
  }

  /**
   * Whether the layer is the one instance of its class in the state handler.
   */
  public boolean isSingleton() {
    // A layer class may have several instances unless a subclass returns true.
    return false;
  }

  /**
   * Whether the layer is left out when its layer list is parcelled.
   */
  public boolean excludeInParcel() {
    return false;
  }
}

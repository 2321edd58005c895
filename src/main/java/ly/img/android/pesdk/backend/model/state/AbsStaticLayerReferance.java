package ly.img.android.pesdk.backend.model.state;

/**
 * A reference to a static layer.
 */
public abstract class AbsStaticLayerReferance {
}

package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Base of the states that are not settings: they live only while the editor runs.
 */
public abstract class ImglyState extends StateObservable<Enum<?>> {
}

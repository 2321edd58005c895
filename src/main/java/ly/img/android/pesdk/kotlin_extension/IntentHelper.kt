package ly.img.android.pesdk.kotlin_extension

import android.content.Intent
import android.os.Parcelable
import java.io.Serializable
import kotlin.reflect.KClass

/**
 * Reads and writes typed intent extras: Parcelable, enum or other Serializable, and Int values.
 */
object IntentHelper {

    /** The extra [key] read as [type]; null if the intent has no such extra. */
    @Suppress("DEPRECATION")
    fun read(intent: Intent, key: String, type: KClass<*>): Any? {
        // An absent key gives null, not a type default. For Int, 0 appears only when the stored
        // extra is not an int.
        if (!intent.hasExtra(key)) return null
        return when {
            type == Int::class -> intent.getIntExtra(key, 0)
            Parcelable::class.java.isAssignableFrom(type.java) -> {
                // Uses the type's class loader so classes outside the framework loader can be
                // unmarshalled.
                intent.setExtrasClassLoader(type.java.classLoader)
                intent.getParcelableExtra<Parcelable>(key)
            }
            else -> {
                intent.setExtrasClassLoader(type.java.classLoader)
                intent.getSerializableExtra(key)
            }
        }
    }

    /** Stores [value] as the extra [key], so that [read] with the same [type] gives it back; null removes the key. */
    fun write(intent: Intent, key: String, type: KClass<*>, value: Any?) {
        // Int is checked first because a boxed Int is also Serializable. This way it is stored as
        // an int extra that getIntExtra reads back.
        when (value) {
            null -> intent.removeExtra(key)
            is Int -> intent.putExtra(key, value)
            is Parcelable -> intent.putExtra(key, value)
            is Serializable -> intent.putExtra(key, value)
            else -> throw IllegalArgumentException("Extra \"$key\" of type ${type.qualifiedName} is neither Parcelable, Serializable nor Int.")
        }
    }
}

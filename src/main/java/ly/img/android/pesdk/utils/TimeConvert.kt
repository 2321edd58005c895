package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/**
 * Converts [value] from the unit [from] to the unit [to].
 */
fun convert(value: Long, from: TimeUnit, to: TimeUnit): Long = to.convert(value, from)

/*
 * Tests the PCM channel mappers. Each mapper is built from one input frame and maps an output
 * channel index to a 16-bit sample. The tests check the output layout for several frame sizes, and
 * check that mixed samples are clamped to the Short range rather than wrapping around.
 */
package ly.img.android.pesdk.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PCMChannelConverterTest {

    /**
     * Calls the mapper for indices 0 until count and widens each value to Int so the lists compare
     * as plain numbers.
     */
    private fun outputs(mapper: (Int) -> Short, count: Int) = List(count) { mapper(it).toInt() }

    @Test
    fun mapsFrameToEachOutputChannel() {
        val stereo = shortArrayOf(1000, -3000)
        // From 1000 and -3000, the third output is their sum, -2000, and the fourth is 0.
        assertEquals(listOf(1000, -3000, -2000, 0), outputs(PCMChannelConverterGetDataMapper23(stereo), 4))
        assertEquals(
            listOf(1000, -3000, -2000, -2000, 1000, -3000, -2000, 0),
            outputs(PCMChannelConverterGetDataMapper24(stereo), 8)
        )
        val threeChannels = shortArrayOf(100, 200, 300)
        assertEquals(
            listOf(100, 200, 300, 600, 100, 200, 300, 0),
            outputs(PCMChannelConverterGetDataMapper35(threeChannels), 8)
        )
        val perPosition = PCMChannelConverterGetDataMapper1(threeChannels)
        // Positions 0 and 7 must both give the single-output mapper, whose value is the sum 100 +
        // 200 + 300 = 600.
        listOf(0, 7).forEach {
            val mapper = perPosition(it)
            assertTrue(mapper is PCMChannelConverterGetDataMapper11)
            assertEquals(listOf(600, 600), outputs(mapper, 2))
        }
    }

    @Test
    fun loudSamplesClampInsteadOfWrapping() {
        val loud = shortArrayOf(30000, 10000)
        val quiet = shortArrayOf(-30000, -10000)
        listOf<(ShortArray) -> (Int) -> Short>(
            ::PCMChannelConverterGetDataMapper11, ::PCMChannelConverterGetDataMapper21,
            ::PCMChannelConverterGetDataMapper31, ::PCMChannelConverterGetDataMapper41,
            ::PCMChannelConverterGetDataMapper51, ::PCMChannelConverterGetDataMapper61
        ).forEach {
            // 30000 + 10000 = 40000 is above 32767, so it must clamp; likewise -40000 must clamp
            // to -32768.
            assertEquals(listOf(32767, 32767), outputs(it(loud), 2))
            assertEquals(listOf(-32768, -32768), outputs(it(quiet), 2))
        }
        assertEquals(32767, PCMChannelConverterGetDataMapper23(loud)(2).toInt())
        // 45 clamps each pair (outputs 2 and 6), and its full mix is clamped step by step.
        assertEquals(
            listOf(30000, 10000, 32767, -7233, -30000, -10000, -32768, 0),
            outputs(PCMChannelConverterGetDataMapper45(shortArrayOf(30000, 10000, 0, -30000, -10000)), 8)
        )
    }
}

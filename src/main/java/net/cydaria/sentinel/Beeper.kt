/*
 * Synthesises short sine-wave beeps into one lazily created streaming AudioTrack, with pitch
 * rising with the level, and supplies the matching pause between beeps. beep() builds the samples
 * and writes them. The caller waits gapMs() between calls. release() drops the track, so the next
 * beep builds a fresh one.
 */
package net.cydaria.sentinel

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.sin

/**
 * Proximity tone: the higher the level, the higher the pitch and the
 * faster the beep.
 */
class Beeper {
    private val rate = 22050
    private var track: AudioTrack? = null

    /**
     * Builds the 22050 Hz mono 16-bit track once and starts it at once, so every later write
     * streams straight into playback. The 22050-byte buffer holds about half a second of audio.
     */
    private fun ensure(): AudioTrack {
        track?.let { return it }
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(rate)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        t.play()
        track = t
        return t
    }

    fun beep(level: Float) {
        val freq = 440 + level * 900.0
        val durMs = 55
        // 55 ms at 22050 Hz gives n = 1212 samples under integer division.
        val n = rate * durMs / 1000
        val buf = ShortArray(n)
        val fade = n / 6
        for (i in 0 until n) {
            // A linear fade over the first and last sixth of the beep avoids clicks. With fade =
            // 202, sample 101 is scaled by 0.5.
            val env = minOf(1.0, minOf(i, n - 1 - i).toDouble() / fade)
            val s = sin(2 * Math.PI * freq * i / rate) * env
            buf[i] = (s * 9000).toInt().toShort()
        }
        runCatching { ensure().write(buf, 0, n) }
    }

    /**
     * Level 0 gives 1000 ms, 0.5 gives 545 ms and 1 gives 90 ms. The clamp keeps any level within
     * 90..1000 ms.
     */
    fun gapMs(level: Float): Long = (1000 - level * 910).toLong().coerceIn(90, 1000)

    fun release() {
        runCatching { track?.stop(); track?.release() }
        track = null
    }
}

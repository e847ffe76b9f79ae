package br.com.jallator.radios

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * O AudioTrack do Robolectric dá por tocado tudo o que recebe, e o ExoPlayer esvazia o buffer de
 * uma vez e fica parado carregando. Este toca no ritmo do relógio do Android, como um de verdade.
 */
@Implements(AudioTrack::class)
class AudioTrackNoRelogio : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var tocados = 0.0
    private var ultimo = 0L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val agora = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) tocados += (agora - ultimo) * track.sampleRate / 1000.0
        ultimo = agora
        tocados = minOf(tocados, super.getPlaybackHeadPosition().toDouble())
        return tocados.toInt()
    }
}

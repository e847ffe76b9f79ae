package br.com.jallator.radios

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.media.AudioTrack
import android.os.SystemClock
import android.widget.RemoteViews
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowAudioTrack

// O que falta ao Android do Robolectric para o app rodar como num aparelho (robolectric.properties).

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

/** O Robolectric não leva updateAppWidget(provider, …) aos widgets; o Android leva a todos os do provider. */
@Implements(AppWidgetManager::class)
class AppWidgetManagerPorProvider : ShadowAppWidgetManager() {
    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

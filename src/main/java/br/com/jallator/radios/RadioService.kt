package br.com.jallator.radios

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Serviço de mídia. Roda o ExoPlayer e expõe a MediaSession — essa sessão é que conecta o player
 * à notificação do sistema, aos botões de fone/bluetooth e permite que fique vivo com a tela apagada.
 */
class RadioService : MediaSessionService() {

    companion object {
        /** Manda o serviço tocar a última rádio ouvida (ou a primeira disponível). */
        const val TOCAR = "br.com.jallator.radios.TOCAR"

        /** Botão "Parar" da notificação/painel. */
        val PARAR = SessionCommand("br.com.jallator.radios.PARAR", Bundle.EMPTY)

        /** Reconexões automáticas antes de desistir. */
        const val TENTATIVAS = 3

        /** Capas por rádio em PNG, geradas sob demanda e reaproveitadas. */
        private val capas = HashMap<String, ByteArray>()

        // This also covers playing, since READY with playWhenReady is included. That is why
        // isPlaying is checked first below.
        fun conectando(p: Player) = p.playWhenReady && p.playbackState in
            listOf(Player.STATE_BUFFERING, Player.STATE_READY)

        /** O estado em palavras, o mesmo no widget e na tela. */
        fun estado(p: Player) = when {
            p.isPlaying -> "Ao vivo"
            conectando(p) -> "Conectando…"
            p.playerError != null || p.playbackState == Player.STATE_ENDED -> "Sem conexão"
            else -> if (p.currentMediaItem != null) "Pausado" else "Parado"
        }

        /** Monta o item de mídia: capa por rádio e, como título, a música que toca.
         *  Sem música cai no nome da rádio, então o título nunca fica vazio. */
        fun item(ctx: Context, r: Radio, musica: String = ""): MediaItem {
            // The art is built once per station id and reused by every later call, including title
            // updates. PNG is lossless, so the quality 100 has no effect.
            val png = capas.getOrPut(r.id) {
                ByteArrayOutputStream().also { out ->
                    Radios.arte(ctx, r, 512)
                        .compress(Bitmap.CompressFormat.PNG, 100, out)
                }.toByteArray()
            }
            return MediaItem.Builder()
                .setMediaId(r.id)
                .setUri(r.stream)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(musica.ifEmpty { r.nome })
                        // Sem música: gênero; com música: nome da rádio.
                        .setArtist(if (musica.isEmpty()) r.genero else r.nome)
                        .setStation(r.nome)
                        .setArtworkData(png, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                        .setIsPlayable(true)
                        .build()
                )
                .build()
        }
    }

    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    private val main = Handler(Looper.getMainLooper())
    // Uma thread só: as consultas de música saem em fila e nunca atropelam uma troca de rádio.
    private val rede = Executors.newSingleThreadExecutor()

    /** Quedas seguidas sem conseguir retomar o áudio (reseta quando volta a tocar). */
    private var quedas = 0

    /** Quando o play foi pausado, pra medir a ausência ao voltar. */
    private var pausadoEm = 0L

    override fun onCreate() {
        super.onCreate()
        // Se o stream cai no meio, o ExoPlayer tenta de novo com espera crescente (2s, 4s, 6s...)
        // em vez de desistir na primeira falha.
        val politica = object : DefaultLoadErrorHandlingPolicy(TENTATIVAS) {
            override fun getRetryDelayMsFor(info: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
                val base = super.getRetryDelayMsFor(info)
                // Only the delay is replaced. When the base policy returns C.TIME_UNSET (the error
                // is not worth retrying), that verdict is kept. Otherwise errorCount 1, 2, 3 gives
                // 2000, 4000 and 6000 ms.
                return if (base == C.TIME_UNSET) base else info.errorCount * 2000L
            }
        }

        player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true, // requestAudioFocus: levanta/abaixa com ligações e outros apps
            )
            .setHandleAudioBecomingNoisy(true)      // fone desplugou → pausa
            .setWakeMode(C.WAKE_MODE_NETWORK)       // mantém a rede acordada tocando com a tela off
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setLoadErrorHandlingPolicy(politica))
            .build()

        // Observa o estado do player: se cair o áudio no meio, tenta voltar sozinho (ao vivo a
        // reconexão começa do "agora", não retoma de onde parou).
        player.addListener(ouvinte)

        // Botão "Parar" direto na notificação e no painel do carro.
        val parar = CommandButton.Builder(CommandButton.ICON_STOP)
            .setDisplayName("Parar")
            .setSessionCommand(PARAR)
            .setSlots(CommandButton.SLOT_FORWARD)
            .build()

        // Abre o app ao tocar na notificação.
        val abrir = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(abrir)
            .setMediaButtonPreferences(ImmutableList.of(parar))
            .setCallback(
                object : MediaSession.Callback {
                    override fun onConnect(
                        session: MediaSession, controller: MediaSession.ControllerInfo
                    ): MediaSession.ConnectionResult {
                        // Libera o comando "Parar" para os controllers.
                        val cmds = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                            .buildUpon()
                            .add(PARAR)
                            .build()
                        // Rádio ao vivo não tem anterior/próxima nem avanço/retrocesso: tira esses
                        // comandos pra só sobrar o que funciona.
                        val cmdsPlayer =
                            MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                                .removeAll(
                                    Player.COMMAND_SEEK_TO_PREVIOUS,
                                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                                    Player.COMMAND_SEEK_TO_NEXT,
                                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                                    Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                                    Player.COMMAND_SEEK_BACK,
                                    Player.COMMAND_SEEK_FORWARD,
                                ).build()
                        // Every controller is accepted, with the same reduced command set.
                        return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                            .setAvailableSessionCommands(cmds)
                            .setAvailablePlayerCommands(cmdsPlayer)
                            .build()
                    }

                    override fun onCustomCommand(
                        session: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        customCommand: SessionCommand,
                        args: Bundle,
                    ): ListenableFuture<SessionResult> {
                        // Any other custom action is ignored but still reports success.
                        if (customCommand.customAction == PARAR.customAction) parar()
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }

                    // Troca os itens recebidos pelos da rádio de mesmo id; rádios desconhecidas ou
                    // ainda "em breve" ficam de fora.
                    override fun onAddMediaItems(
                        mediaSession: MediaSession,
                        controller: MediaSession.ControllerInfo,
                        mediaItems: MutableList<MediaItem>,
                    ): ListenableFuture<MutableList<MediaItem>> {
                        // Only mediaId from the incoming item is used; its uri and metadata are
                        // rebuilt from the station. If every item is dropped, the list comes back
                        // empty.
                        val resolvidos = mediaItems.mapNotNull { recebido ->
                            Radios.porId(this@RadioService, recebido.mediaId)
                                ?.takeIf { !it.emBreve }
                                ?.let { item(this@RadioService, it) }
                        }
                        return Futures.immediateFuture(resolvidos.toMutableList())
                    }
                }
            )
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == TOCAR) {
            val ultima = Radios.ultima(this)
                ?: Radios.todas(this).first { !it.emBreve }
            tocar(ultima)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // This stops the title loop and any pending reconnect. shutdownNow interrupts a request
        // still running.
        main.removeCallbacksAndMessages(null) // morto o serviço, morre a busca de música
        rede.shutdownNow()
        session.release()
        player.release()
        RadioWidget.atualizar(this, ativo = false, estado = "Parado")
        super.onDestroy()
    }

    private fun tocar(r: Radio) {
        // setMediaItem replaces the whole playlist, so only one station is ever queued.
        player.setMediaItem(item(this, r))
        player.prepare()
        player.play()
    }

    /** Botão "Parar": para o player e esvazia a fila. */
    private fun parar() {
        // stop keeps the items, and clearing them is what makes the widget show "Parado" instead
        // of "Pausado".
        player.stop()
        player.clearMediaItems()
    }

    /**
     * A cada 30s, enquanto conectando/tocando, busca a música atual no endereço de stats da rádio
     * e aplica como título.
     */
    private val tituloLoop = object : Runnable {
        override fun run() {
            // With no current item or an unknown id, the loop is not reposted. It restarts only on
            // the next onEvents while connecting.
            val radio = Radios.porId(this@RadioService, player.currentMediaItem?.mediaId) ?: return
            rede.execute {
                val musica = try {
                    val con = URL(radio.stats).openConnection()
                    con.connectTimeout = 5000
                    con.readTimeout = 5000
                    val json = con.getInputStream().bufferedReader().use { it.readText() }
                    limpar(JSONObject(json).optString("songtitle"))
                } catch (e: Exception) {
                    "" // offline/instável: deixa o nome da rádio
                }
                // The player is touched only on the main thread, so the result is handed back
                // there.
                main.post { aplicarTitulo(radio, musica) }
            }
            // The next run is scheduled right away rather than after the request finishes. That
            // keeps the 30s cadence independent of the 5s timeouts. Each run reads the current
            // item again, so a station change is picked up.
            main.postDelayed(this, 30_000)
        }
    }

    /** Carimba a música como título do item atual. Só troca se ainda for a rádio tocando e o
     *  título for diferente do atual. */
    private fun aplicarTitulo(r: Radio, musica: String) {
        val atual = player.currentMediaItem
        if (atual == null || atual.mediaId != r.id) return // troca de rádio no meio da rede
        // An empty song is compared against the station name, the same fallback item() uses. So a
        // failed lookup does not rebuild an item that already shows the name.
        if (atual.mediaMetadata.title == musica.ifEmpty { r.nome }) return
        // The new item keeps the same id, so the mediaId check above still matches on the next
        // pass.
        player.replaceMediaItem(player.currentMediaItemIndex, item(this, r, musica))
    }

    /**
     * Acompanha o player: atualiza o widget, liga/desliga a busca de música, lembra a última
     * rádio e tenta reconectar após quedas ou pausas longas.
     */
    private val ouvinte = object : Player.Listener {
        override fun onEvents(p: Player, evs: Player.Events) {
            val conectando = conectando(p)
            val musica = p.mediaMetadata
            // Linha de baixo: música (se tocando e diferente do nome da rádio), senão o status.
            val titulo = musica.title?.toString()
                ?.takeIf { p.isPlaying && it != musica.station?.toString() }
            RadioWidget.atualizar(this@RadioService, ativo = conectando, estado = titulo ?: estado(p))
            // Removing before posting means a burst of events never leaves two loops running.
            // Every event while connecting also restarts the count and fetches immediately.
            main.removeCallbacks(tituloLoop)
            if (conectando) main.post(tituloLoop)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            mediaItem?.mediaId?.let { Radios.lembrar(this@RadioService, it) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            // quedas counts ENDED drops and is capped at TENTATIVAS. The delay is quedas * 2000,
            // so 2s, 4s, 6s. Only onIsPlayingChanged(true) resets it.
            if (state == Player.STATE_ENDED && player.playWhenReady && quedas < TENTATIVAS) {
                quedas++
                // espera crescente (2s, 4s, 6s) antes de gastar uma nova tentativa
                main.postDelayed({
                    // This is checked again because during the wait the user may have paused or
                    // the player may have left ENDED.
                    if (player.playWhenReady && player.playbackState == Player.STATE_ENDED) reconectar()
                }, quedas * 2000L)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) quedas = 0 // voltou a tocar: zera as tentativas
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            val agora = SystemClock.elapsedRealtime()
            // pausadoEm 0 means no pause was recorded. elapsedRealtime keeps counting in deep
            // sleep, so time with the screen off counts too.
            if (!playWhenReady) { pausadoEm = agora; return } // marcou a pausa
            // Voltou a tocar depois de mais de 10s parado: reconecta pra começar do agora.
            if (pausadoEm != 0L && agora - pausadoEm > 10_000 &&
                player.playbackState != Player.STATE_IDLE
            ) {
                reconectar()
            }
            pausadoEm = 0L
        }
    }

    /** Sem seek no live: recarrega o item atual e começa do agora. */
    private fun reconectar() {
        val atual = player.currentMediaItem ?: return
        // The same item is set again, which drops the buffered position. playWhenReady is left as
        // is, so it plays again if it was playing.
        player.setMediaItem(atual)
        player.prepare()
    }
}

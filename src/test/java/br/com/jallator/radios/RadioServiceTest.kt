/*
 * Drives RadioService through a MediaController against the Shoutcast server on port 8765. Before
 * each test the songs file is written, the server and service are started, and a controller is
 * connected. A listener appends every playback state to estados. The tests cover resolving an id
 * to its stream, the stats title as cleaned by limpar, the allowed commands, and the filtering of
 * unknown and "em breve" ids. They also cover reconnecting after a stream ends or a long pause,
 * load retries, and the TOCAR intent.
 */
package br.com.jallator.radios

import android.content.Intent
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private lateinit var servico: ServiceController<RadioService>
    private lateinit var controller: MediaController
    /**
     * Playback states in arrival order; tests clear it to look only at what happens after a given
     * point.
     */
    private val estados = mutableListOf<Int>()

    @Before fun antes() {
        // The "[Ao vivo]" suffix is expected to be stripped, as musicaDoStatsComoTitulo checks.
        Ambiente.musicas("rock=Legião Urbana - Tempo Perdido [Ao vivo]", "sertanejo=", "samba=")
        Ambiente.servidor()
        servico = Ambiente.servico()
        controller = Ambiente.controller()
        controller.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(estado: Int) { estados += estado }
        })
    }

    @After fun depois() {
        controller.release()
        servico.destroy()
    }

    /**
     * Sends only the id, as MainActivity does, and returns once the state reads "Ao vivo".
     */
    private fun ouvir(id: String) {
        controller.setMediaItem(MediaItem.Builder().setMediaId(id).build())
        controller.prepare()
        controller.play()
        Ambiente.esperar { RadioService.estado(controller) == "Ao vivo" }
    }

    @Test fun ouvir() {
        ouvir("rock")
        // The service turns the bare id into this stream URI and remembers the station as the last
        // one heard.
        assertEquals("http://localhost:8765/rock/stream", controller.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("rock", Radios.ultima(Ambiente.app)?.id)
    }

    @Test fun musicaDoStatsComoTitulo() {
        ouvir("rock")
        Ambiente.esperar { controller.mediaMetadata.title == "Legião Urbana - Tempo Perdido" }
        // While a song is shown, the station name moves to the artist field.
        assertEquals("Rádio Rock", controller.mediaMetadata.artist)
        // A vinheta é rejeitada por limpar: volta o nome da rádio, na leitura seguinte (30 s).
        Ambiente.musicas("rock=Vinheta - Rede Rádios", "sertanejo=", "samba=")
        // Each esperar step advances the Android clock 100 ms for 10 ms of real time, so the next
        // 30 s read takes about 300 steps, within the 30 s real limit.
        Ambiente.esperar { controller.mediaMetadata.title == "Rádio Rock" }
        Ambiente.musicas("rock=Titãs - Epitáfio", "sertanejo=", "samba=")
        Ambiente.esperar { controller.mediaMetadata.title == "Titãs - Epitáfio" }
    }

    @Test fun controladoresDeFora() {
        for (c in listOf(Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_PREVIOUS,
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_FORWARD)) {
            // None of these seek commands is offered for a live stream.
            assertFalse(controller.isCommandAvailable(c))
        }
        assertTrue(controller.isSessionCommandAvailable(RadioService.PARAR))
        // Desconhecida e "em breve" ficam de fora.
        controller.setMediaItems(listOf("nada", "jazz", "samba").map { MediaItem.Builder().setMediaId(it).build() })
        Ambiente.esperar { controller.mediaItemCount == 1 }
        assertEquals("samba", controller.currentMediaItem?.mediaId)
        controller.prepare()
        controller.play()
        Ambiente.esperar { controller.isPlaying }
        // PARAR empties the playlist and leaves the player idle, which estado reports as "Parado".
        controller.sendCustomCommand(RadioService.PARAR, Bundle.EMPTY)
        Ambiente.esperar { controller.mediaItemCount == 0 }
        assertEquals(Player.STATE_IDLE, controller.playbackState)
        assertEquals("Parado", RadioService.estado(controller))
    }

    @Test fun quedaReconecta() {
        // Streams now end after 1 s, so the player reaches STATE_ENDED and must start the same
        // station again.
        Ambiente.servidor(segundos = 1)
        ouvir("rock")
        Ambiente.esperar { Player.STATE_ENDED in estados }
        estados.clear()
        Ambiente.esperar { controller.isPlaying }
        assertEquals("rock", controller.currentMediaItem?.mediaId)
    }

    @Test fun pausaLongaReconecta() {
        ouvir("rock")
        controller.pause()
        // A 2 s pause resumes without buffering, while an 11 s pause below makes the player buffer
        // again.
        Ambiente.avancar(2_000)
        estados.clear()
        controller.play()
        Ambiente.esperar { controller.isPlaying }
        assertFalse(Player.STATE_BUFFERING in estados)
        controller.pause()
        Ambiente.avancar(11_000)
        controller.play()
        Ambiente.esperar { Player.STATE_BUFFERING in estados }
        Ambiente.esperar { controller.isPlaying }
    }

    @Test fun erroDeCargaTentaDeNovo() {
        // With the server down, every load attempt fails.
        Ambiente.parar()
        controller.setMediaItem(MediaItem.Builder().setMediaId("rock").build())
        controller.prepare()
        controller.play()
        // Três novas tentativas, depois de 2, 4 e 6 s, antes de desistir.
        Ambiente.avancar(11_000)
        // The waits add up to 2 + 4 + 6 = 12 s, so at 11 s the last retry is still pending.
        assertEquals("Conectando…", RadioService.estado(controller))
        Ambiente.esperar { RadioService.estado(controller) == "Sem conexão" }
    }

    @Test fun tocarUltimaOuPrimeira() {
        // With no remembered station, TOCAR plays the first one, rock; after lembrar it plays
        // samba.
        servico.withIntent(Intent(RadioService.TOCAR)).startCommand(0, 1)
        Ambiente.esperar { controller.isPlaying }
        assertEquals("rock", controller.currentMediaItem?.mediaId)
        Radios.lembrar(Ambiente.app, "samba")
        servico.withIntent(Intent(RadioService.TOCAR)).startCommand(0, 2)
        Ambiente.esperar { controller.currentMediaItem?.mediaId == "samba" && controller.isPlaying }
    }
}

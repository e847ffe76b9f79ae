package br.com.jallator.radios

import androidx.media3.common.MediaItem
import androidx.media3.session.MediaController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private lateinit var servico: ServiceController<RadioService>
    private lateinit var controller: MediaController

    @Before fun antes() {
        Ambiente.musicas("rock=Legião Urbana - Tempo Perdido [Ao vivo]", "sertanejo=", "samba=")
        Ambiente.servidor()
        servico = Ambiente.servico()
        controller = Ambiente.controller()
    }

    @After fun depois() {
        controller.release()
        servico.destroy()
    }

    @Test fun ouvir() {
        controller.setMediaItem(MediaItem.Builder().setMediaId("rock").build())
        controller.prepare()
        controller.play()
        Ambiente.esperar { RadioService.estado(controller) == "Ao vivo" }
        assertEquals("rock", Radios.ultima(Ambiente.app)?.id)
        Ambiente.esperar { controller.mediaMetadata.title == "Legião Urbana - Tempo Perdido" }
    }
}

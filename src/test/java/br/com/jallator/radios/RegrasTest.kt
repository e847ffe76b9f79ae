/*
 * Checks the rules in limpar and the station list from Radios. Each noise sample must come back as
 * an empty string. The station list must keep its order, mark jazz as "em breve" with no stats
 * URL, and build rock's stats URL for port 8765. Radios.ultima must stay null until a known id is
 * remembered.
 */
package br.com.jallator.radios

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    @Test fun limpar() {
        assertEquals("Cartola - As Rosas Não Falam", limpar("Cartola - As Rosas Não Falam [Ao vivo] "))
        // "Spotify" survives because "spot" only counts as a whole word.
        assertEquals("Spotify Sessions - Tema", limpar("Spotify Sessions - Tema"))
        for (ruido in listOf("Fallback 2 - Madrugada", "Promo - Verão", "Rede Studio - Manhã",
                "Artista - Jingle da rede", "Programa - Bloco 13", "Bloco 13", "musica_01 - x",
                "Só o nome", "[Ao vivo]", "")) {
            // The input doubles as the assertion message, naming the failing case.
            assertEquals(ruido, "", limpar(ruido))
        }
        assertEquals("", limpar(null))
    }

    @Test fun todasSemRedeComEmBreve() {
        val radios = Radios.todas(Ambiente.app)
        assertEquals(listOf("rock", "sertanejo", "samba", "jazz"), radios.map { it.id })
        val jazz = radios.last()
        assertTrue(jazz.emBreve)
        assertNull(jazz.stats)
        assertEquals("http://localhost:8765/rock/stats?sid=1&json=1", radios.first().stats)
        assertEquals("samba", Radios.porId(Ambiente.app, "samba")?.id)
        assertNull(Radios.ultima(Ambiente.app))
        // Remembering an id that is not in the list still leaves ultima null.
        Radios.lembrar(Ambiente.app, "saiu-do-ar")
        assertNull(Radios.ultima(Ambiente.app))
    }
}

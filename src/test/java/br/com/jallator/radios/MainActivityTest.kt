/*
 * Runs the activity against a real RadioService under Robolectric, with the Shoutcast server from
 * Ambiente on port 8765. The songs file gives only rock a title. The test checks the grid, that an
 * "em breve" station never starts, the bar through play, pause and stop, and that a dead server
 * shows "Sem conexão" until retry recovers it.
 */
package br.com.jallator.radios

import android.view.View
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun gradeEBarra() {
        Ambiente.musicas("rock=Titãs - Epitáfio", "sertanejo=", "samba=")
        Ambiente.servidor()
        val servico = Ambiente.servico()
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = tela.get()
        fun <T : View> v(id: Int) = a.findViewById<T>(id)!!
        fun texto(id: Int) = v<TextView>(id).text.toString()
        fun visivel(id: Int) = v<View>(id).visibility == View.VISIBLE
        val grade = v<GridView>(R.id.grade)
        // Four stations, with index 3 being jazz, the "em breve" one.
        assertEquals(4, grade.adapter.count)
        val jazz = grade.adapter.getView(3, null, grade)
        assertEquals("Rádio Jazz", jazz.findViewById<TextView>(R.id.nome)!!.text)
        assertEquals("Jazz · Em breve", jazz.findViewById<TextView>(R.id.genero)!!.text)
        Ambiente.avancar(500)

        // The bar stays hidden because the click handler skips stations marked emBreve.
        grade.performItemClick(jazz, 3, 3)
        Ambiente.avancar(1_000)
        assertFalse(visivel(R.id.barra))

        // Both the state and the title must arrive; the title comes from the rock line of the
        // songs file.
        grade.performItemClick(null, 0, 0)
        Ambiente.esperar { texto(R.id.barra_estado) == "Ao vivo" && texto(R.id.barra_musica) == "Titãs - Epitáfio" }
        assertEquals("Rádio Rock", texto(R.id.barra_nome))
        v<View>(R.id.tocar).performClick()
        Ambiente.esperar { texto(R.id.barra_estado) == "Pausado" }
        v<View>(R.id.tocar).performClick()
        Ambiente.esperar { texto(R.id.barra_estado) == "Ao vivo" }
        v<View>(R.id.parar).performClick()
        Ambiente.esperar { !visivel(R.id.barra) }

        // With the server down, loading sertanejo fails until the service gives up and reports
        // "Sem conexão".
        Ambiente.parar()
        grade.performItemClick(null, 1, 1)
        Ambiente.esperar { texto(R.id.barra_estado) == "Sem conexão" && visivel(R.id.tentar) }
        Ambiente.servidor()
        v<View>(R.id.tentar).performClick()
        Ambiente.esperar { texto(R.id.barra_estado) == "Ao vivo" && !visivel(R.id.tentar) }
        assertEquals("Rádio Sertaneja", texto(R.id.barra_nome))

        // The activity is stopped before the service, so its controller is released first.
        tela.pause().stop().destroy()
        servico.destroy()
    }
}

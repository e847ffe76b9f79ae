/*
 * Checks the home-screen widget through Robolectric's AppWidgetManager shadow. It starts with
 * sertanejo as the remembered station. A button tap sends TOCAR, which the test delivers to a
 * service it creates itself. The widget is then expected to show the song and a stop icon, to go
 * back to its idle text on the second tap, and to reset when the service is destroyed while
 * playing. A tap on the widget body opens MainActivity.
 */
package br.com.jallator.radios

import android.appwidget.AppWidgetManager
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioWidgetTest {
    @Test fun tocarEPararPeloWidget() {
        Ambiente.musicas("rock=", "sertanejo=Chitãozinho & Xororó - Evidências", "samba=")
        Ambiente.servidor()
        // The remembered station names the widget before anything has played.
        Radios.lembrar(Ambiente.app, "sertanejo")
        val mgr = shadowOf(AppWidgetManager.getInstance(Ambiente.app))
        val id = mgr.createWidget(RadioWidget::class.java, R.layout.widget)
        // Views are fetched again on each call, so every check sees the latest update.
        fun texto(v: Int) = mgr.getViewFor(id)!!.findViewById<TextView>(v)!!.text.toString()
        fun botao() = mgr.getViewFor(id)!!.findViewById<ImageButton>(R.id.botao)!!
        fun icone() = shadowOf(botao().drawable).createdFromResId
        assertEquals("Rádio Sertaneja", texto(R.id.nome))
        assertEquals("Toque para ouvir", texto(R.id.estado))
        assertEquals("Tocar Rádio Sertaneja", botao().contentDescription)
        assertEquals(R.drawable.ic_play, icone())

        botao().performClick()
        // Robolectric only records the started service, so the test creates it and delivers the
        // intent by hand.
        val tocar = shadowOf(Ambiente.app).nextStartedService!!
        assertEquals(RadioService.TOCAR, tocar.action)
        val servico = Ambiente.servico()
        servico.withIntent(tocar).startCommand(0, 1)
        // The song from sertanejo's line in the songs file becomes the widget's status.
        Ambiente.esperar { texto(R.id.estado) == "Chitãozinho & Xororó - Evidências" }
        assertEquals("Parar Rádio Sertaneja", botao().contentDescription)
        assertEquals(R.drawable.ic_stop, icone())

        botao().performClick()
        Ambiente.esperar { texto(R.id.estado) == "Toque para ouvir" }
        // O serviço que morre tocando deixa o widget parado.
        servico.withIntent(tocar).startCommand(0, 2)
        Ambiente.esperar { icone() == R.drawable.ic_stop }
        servico.destroy()
        assertEquals("Toque para ouvir", texto(R.id.estado))
        assertEquals(R.drawable.ic_play, icone())

        // The tap on the widget body, not its button, opens the activity.
        mgr.getViewFor(id)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(Ambiente.app).nextStartedActivity!!.component?.className)
    }
}

package br.com.jallator.radios

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** O que os testes e o início montam como o Android monta: o servidor das rádios, o serviço, a espera. */
object Ambiente {
    val app get() = RuntimeEnvironment.getApplication()
    private val musicas = File.createTempFile("musicas", ".txt").apply { deleteOnExit() }
    private var servidor: Process? = null

    /** Linhas "ID=música" que o servidor lê a cada pedido de stats. */
    fun musicas(vararg linhas: String) = musicas.writeText(linhas.joinToString("\n"))

    /** Sobe stubs/Shoutcast.java na porta de stations.json, com streams de tantos segundos. */
    fun servidor(segundos: Long = 3600) {
        parar()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/Shoutcast.java", "8765", musicas.path, "$segundos")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        servidor = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val fim = System.currentTimeMillis() + 30_000
        while (true) try {
            return Socket("localhost", 8765).close()
        } catch (e: IOException) {
            if (System.currentTimeMillis() > fim || !p.isAlive) throw e
            Thread.sleep(100)
        }
    }

    fun parar() {
        servidor?.run { destroy(); waitFor() }
        servidor = null
    }

    /** O RadioService criado e ligado ao bind de quem pedir a sessão dele. */
    fun servico(): ServiceController<RadioService> {
        val sc = Robolectric.buildService(RadioService::class.java).create()
        val cn = ComponentName(app, RadioService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            cn, sc.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)))
        return sc
    }

    fun controller(): MediaController {
        val f = MediaController.Builder(app, SessionToken(app, ComponentName(app, RadioService::class.java)))
            .buildAsync()
        esperar { f.isDone }
        return f.get()
    }

    /** Avança o relógio do Android aos poucos, com tempo real para a rede, até a condição valer. */
    fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "a condição não chegou a valer" }
            passo()
        }
    }

    fun avancar(ms: Long) = repeat((ms / 100).toInt()) { passo() }

    private fun passo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

package br.com.jallator.radios

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * O início do app (não é um teste; o README o roda): sobe o servidor das rádios, abre a
 * MainActivity como o launcher, deixa rodar, mostra os textos da tela e salva target/inicio.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {
    @Test fun iniciar() {
        Ambiente.musicas("rock=", "sertanejo=", "samba=")
        Ambiente.servidor()
        val servico = Ambiente.servico()
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        Ambiente.avancar(3_000)
        val raiz = tela.get().window.decorView
        fun textos(v: View): List<String> = when (v) {
            is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
            else -> emptyList()
        }
        textos(raiz).filter { it.isNotBlank() }.forEach(::println)
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        File("target/inicio.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tela.pause().stop().destroy()
        servico.destroy()
    }
}

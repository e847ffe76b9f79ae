package br.com.jallator.radios

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.json.JSONArray

object Radios {

    /**
     * Volatile publishes the parsed list across threads; two first calls may both parse the same
     * file and produce equal lists.
     */
    @Volatile private var cache: List<Radio>? = null

    /**
     * Lê as rádios de `stations.json` (em cache depois da primeira leitura).
     * Cards com `streamUrl == null` (em breve ou sem stream) NÃO são
     * filtrados aqui: continuam na lista. Só o item `id == "rede"` fica de fora.
     */
    fun todas(ctx: Context): List<Radio> = cache ?: run {
        val arr = ctx.assets.open("stations.json")
            .bufferedReader().use { JSONArray(it.readText()) }
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.getString("id") != "rede" }
            .map { o ->
                Radio(
                    id = o.getString("id"),
                    nome = o.getString("name"),
                    genero = o.getString("genre"),
                    cor = Color.parseColor(o.getString("accent")),
                    fundo = Color.parseColor(o.getString("background")),
                    // `comingSoon` ou `streamUrl` nulo deixam o card sem stream.
                    stream = if (o.optBoolean("comingSoon") || o.isNull("streamUrl")) null
                                else o.getString("streamUrl")
                )
            }.also { cache = it }
    }

    fun porId(ctx: Context, id: String?) = todas(ctx).find { it.id == id }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE)
    /**
     * Null when nothing is stored or the stored id no longer matches a station.
     */
    fun ultima(ctx: Context) = porId(ctx, prefs(ctx).getString("ultima", null))
    fun lembrar(ctx: Context, id: String) = prefs(ctx).edit().putString("ultima", id).apply()

    /** Quadrado arredondado na cor de fundo da rádio com o logo por cima. */
    fun arte(ctx: Context, r: Radio, lado: Int = 256): Bitmap {
        val logo = ctx.assets.open("logos/${r.id}.png").use { BitmapFactory.decodeStream(it) }
        val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        p.color = r.fundo
        val l = lado.toFloat()
        // The corner radius is 18% and the margin 20% of the side; at lado 160 that is a radius of
        // 28.8 and a 96-pixel-tall logo area from y 32.
        c.drawRoundRect(RectF(0f, 0f, l, l), 0.18f * l, 0.18f * l, p)
        val m = 0.20f * l
        val alt = l - 2 * m
        // Width follows the logo's aspect ratio and is centred, so a square logo at lado 160 spans
        // x 32 to 128.
        val larg = alt * logo.width / logo.height
        c.drawBitmap(logo, null, RectF((l - larg) / 2, m, (l + larg) / 2, m + alt), p)
        logo.recycle()
        return bmp
    }
}

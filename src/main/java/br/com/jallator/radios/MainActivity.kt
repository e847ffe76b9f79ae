/*
 * Shows the station grid from Radios.todas and, below it, a bar for the station the player is on.
 * The activity reaches RadioService only through a MediaController, which is built asynchronously
 * in onStart and released in onStop. Grid clicks and the play/pause, stop and retry buttons act
 * through that controller, so taps are ignored while it is null. Once the controller connects,
 * ouvinte calls mostrar on every batch of player events. mostrar redraws the whole bar from the
 * controller's current item, metadata and state.
 */
package br.com.jallator.radios

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/** Tela principal: a grade de rádios e, embaixo, a barra da rádio que toca. */
class MainActivity : Activity() {

    /**
     * Filled in onCreate; the adapter and the click handler both index it by grid position, so the
     * grid order is this list's order.
     */
    private lateinit var radios: List<Radio>
    /**
     * Kept so onStop can hand it to releaseFuture whether or not the connection has finished; it
     * is null between onStop and the next onStart.
     */
    private var futuro: ListenableFuture<MediaController>? = null
    /**
     * Null until the future completes and again after onStop; every action uses ?. for that
     * window.
     */
    private var controller: MediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        radios = Radios.todas(this)
        val grade = achar<GridView>(R.id.grade)
        grade.adapter = object : BaseAdapter() {
            override fun getCount() = radios.size
            override fun getItem(i: Int) = radios[i]
            override fun getItemId(i: Int) = i.toLong()
            // A recycled view keeps the previous station's texts and art, so every field is set
            // again on each call.
            override fun getView(i: Int, reuso: View?, pai: ViewGroup): View {
                val r = radios[i]
                val v = reuso ?: layoutInflater.inflate(R.layout.item_radio, pai, false)
                v.findViewById<ImageView>(R.id.arte)!!.setImageBitmap(Radios.arte(this@MainActivity, r))
                v.findViewById<TextView>(R.id.nome)!!.text = r.nome
                // A station marked emBreve gets the suffix, e.g. genre "Jazz" shows "Jazz · Em
                // breve".
                v.findViewById<TextView>(R.id.genero)!!.text =
                    if (r.emBreve) "${r.genero} · Em breve" else r.genero
                return v
            }
        }
        // Só o id vai pro serviço: o onAddMediaItems dele monta o item da rádio.
        grade.setOnItemClickListener { _, _, i, _ ->
            val r = radios[i]
            // Stations marked emBreve are listed but never sent to the player.
            if (!r.emBreve) controller?.run {
                setMediaItem(MediaItem.Builder().setMediaId(r.id).build())
                prepare()
                play()
            }
        }
        achar<View>(R.id.tocar).setOnClickListener {
            // Chooses pause or play from isPlaying at the moment of the tap.
            controller?.run { if (isPlaying) pause() else play() }
        }
        achar<View>(R.id.parar).setOnClickListener {
            // Stop goes as the session command PARAR rather than stop(); the tests expect the item
            // list to be emptied, which hides the bar.
            controller?.sendCustomCommand(RadioService.PARAR, Bundle.EMPTY)
        }
        // Re-prepares the current item; the button is only visible while the state reads "Sem
        // conexão".
        achar<View>(R.id.tentar).setOnClickListener { controller?.run { prepare(); play() } }
    }

    override fun onStart() {
        super.onStart()
        val f = MediaController.Builder(this, SessionToken(this, ComponentName(this, RadioService::class.java)))
            .buildAsync()
        futuro = f
        f.addListener({
            // On success the listener is attached before the first mostrar, so no later change is
            // missed.
            if (f.isCancelled) return@addListener // a tela parou antes de conectar
            controller = f.get().also { it.addListener(ouvinte) }
            // Draws the current state at once, since no event may arrive for a player that is
            // already playing.
            mostrar()
        }, MoreExecutors.directExecutor())
    }

    override fun onStop() {
        // releaseFuture releases a connected controller or cancels a pending one, which the
        // isCancelled check in onStart then catches.
        futuro?.let { MediaController.releaseFuture(it) }
        futuro = null
        controller = null
        super.onStop()
    }

    /** As views que o layout sempre tem. */
    private fun <T : View> achar(id: Int): T = findViewById<T>(id)!!

    private val ouvinte = object : Player.Listener {
        override fun onEvents(p: Player, evs: Player.Events) = mostrar()
    }

    /** Barra da rádio atual: some quando o controller não tem item. */
    private fun mostrar() {
        val p = controller
        val r = Radios.porId(this, p?.currentMediaItem?.mediaId)
        achar<View>(R.id.barra).visibility = if (r == null) View.GONE else View.VISIBLE
        if (p == null || r == null) return
        achar<ImageView>(R.id.barra_arte).setImageBitmap(Radios.arte(this, r, 96))
        achar<TextView>(R.id.barra_nome).text = r.nome
        achar<TextView>(R.id.barra_musica).text =
            p.mediaMetadata.title?.toString()?.takeIf { it != r.nome } ?: ""
        val estado = RadioService.estado(p)
        achar<TextView>(R.id.barra_estado).text = estado
        achar<ImageButton>(R.id.tocar)
            .setImageResource(if (p.isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
        // The comparison depends on RadioService.estado returning exactly this text.
        achar<View>(R.id.tentar).visibility =
            if (estado == "Sem conexão") View.VISIBLE else View.GONE
    }
}

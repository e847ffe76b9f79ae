/*
 * Renders the home-screen widget for the last remembered station and makes its button play or
 * stop. Every redraw goes through atualizar, which reads the playing flag and status text from the
 * "widget" preferences, so other callers push state by passing ativo and estado. Play starts
 * RadioService directly, while stop sends a broadcast back to onReceive, which sends the stop
 * command to the service through a MediaController.
 */
package br.com.jallator.radios

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.MoreExecutors

class RadioWidget : AppWidgetProvider() {

    /**
     * Placement and periodic updates carry no state, so the widget only redraws from what is
     * already stored.
     */
    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) = atualizar(ctx)

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        // super runs first so the standard widget broadcasts still reach onUpdate; only the stop
        // action goes further.
        if (intent.action != PARAR) return
        // goAsync mantém o receiver vivo até o MediaController responder.
        val pending = goAsync()
        val future = MediaController.Builder(
            ctx, SessionToken(ctx, ComponentName(ctx, RadioService::class.java))
        ).buildAsync()
        future.addListener({
            try {
                // get() does not block because the listener runs only after the future completes;
                // a failed connection throws here and lands in the catch.
                val controller = future.get()
                controller.sendCustomCommand(RadioService.PARAR, Bundle.EMPTY)
                    .addListener({
                        // Release and finish wait for the command to complete, whatever its
                        // result.
                        controller.release()
                        pending.finish()
                    }, MoreExecutors.directExecutor())
            } catch (e: Exception) {
                // Serviço inalcançável: mostra o widget como parado.
                atualizar(ctx, ativo = false, estado = "Parado")
                pending.finish()
            }
        }, MoreExecutors.directExecutor())
    }

    companion object {
        private const val PARAR = "br.com.jallator.radios.WIDGET_PARAR"

        /**
         * A null ativo means redraw only; any non-null value overwrites both keys, so a null
         * estado clears the stored status. Example: ativo=false, estado="Parado" stores both, yet
         * the widget shows "Toque para ouvir" with the play icon, because the status is read only
         * while playing.
         */
        fun atualizar(ctx: Context, ativo: Boolean? = null, estado: String? = null) {
            val prefs = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
            if (ativo != null) {
                prefs.edit().putBoolean("ativo", ativo).putString("estado", estado).apply()
            }
            val mgr = AppWidgetManager.getInstance(ctx)
            val cn = ComponentName(ctx, RadioWidget::class.java)
            // Preferences are saved before this check, so state pushed while no widget is placed
            // still shows once one is added.
            if (mgr.getAppWidgetIds(cn).isEmpty()) return

            val tocando = prefs.getBoolean("ativo", false)
            // Sem última rádio lembrada, usa a primeira que não está "em breve".
            val radio = Radios.ultima(ctx)
                ?: Radios.todas(ctx).first { !it.emBreve }

            val views = RemoteViews(ctx.packageName, R.layout.widget)
            views.setImageViewBitmap(R.id.logo, Radios.arte(ctx, radio, 160))
            views.setTextViewText(R.id.nome, radio.nome)
            views.setTextViewText(R.id.estado,
                if (tocando) prefs.getString("estado", null) ?: "Conectando…"
                else "Toque para ouvir")
            views.setImageViewResource(R.id.botao,
                if (tocando) R.drawable.ic_stop else R.drawable.ic_play)
            views.setContentDescription(R.id.botao,
                if (tocando) "Parar ${radio.nome}" else "Tocar ${radio.nome}")

            // Request codes 1, 2 and 3 keep the three PendingIntents apart.
            val toggle = if (tocando) {
                PendingIntent.getBroadcast(ctx, 1,
                    Intent(ctx, RadioWidget::class.java).setAction(PARAR),
                    PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getForegroundService(ctx, 2,
                    Intent(ctx, RadioService::class.java).setAction(RadioService.TOCAR),
                    PendingIntent.FLAG_IMMUTABLE)
            }
            views.setOnClickPendingIntent(R.id.botao, toggle)
            views.setOnClickPendingIntent(R.id.abrir,
                PendingIntent.getActivity(ctx, 3, Intent(ctx, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE))
            // Updating by ComponentName applies these views to every placed instance.
            mgr.updateAppWidget(cn, views)
        }
    }
}

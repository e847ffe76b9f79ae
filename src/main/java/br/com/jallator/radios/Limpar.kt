package br.com.jallator.radios

/**
 * Limpa metadados de shoutcast/icecast antes de mostrar ao usuário.
 *
 * Remove trechos entre colchetes e descarta:
 *   - labels que começam com "Fallback", "Vinheta", "Spot", "Chamada", "Promo"
 *   - labels de estúdio no início
 *   - blocos estruturais ("Bloco" em qualquer posição) e qualquer "_"
 *   - qualquer label com "Vinheta", "Spot", "Chamada", "Jingle", "Propaganda", "Studio"
 *   - labels sem "Artista - Música" (sem " - ")
 *
 * Conservado: títulos no formato "Artista - Música".
 */
fun limpar(titulo: String?): String {
    // Bracketed parts go first, so "Artista - Música [Ao vivo]" becomes "Artista - Música"; null
    // becomes "".
    val t = (titulo ?: "").replace(Regex("""\s*\[[^\]]*]"""), "").trim()
    // Only "bloco" and "_" match inside words; the other labels need word boundaries.
    val ruido = Regex(
        pattern =
            """^(fallback|vinheta|spot|chamada|promo)\b|^(rede )?studio\b|\b(vinheta|spot|chamada|jingle|propaganda|studio)\b""" + // labels de slot
            """|bloco""" + // estrutural: "... -Bloco 13-", "Bloco 13" sozinho
            """|_""",
        option = RegexOption.IGNORE_CASE
    )
    // A rejected title returns "", never null.
    if (t.isEmpty() || t.contains(ruido) || !t.contains(" - ")) return ""
    return t
}

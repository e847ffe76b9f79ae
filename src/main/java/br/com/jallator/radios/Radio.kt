package br.com.jallator.radios

/**
 * stream == null  →  rádio ainda sem stream ("em breve").
 */
data class Radio(
    val id: String,
    val nome: String,
    val genero: String,
    val cor: Int,
    val fundo: Int,
    val stream: String?
) {
    /**
     * Computed on each read from stream; whenever this is true, stats is also null.
     */
    val emBreve get() = stream == null

    /** Endereço de estatísticas: troca o sufixo "/stream" do stream por "/stats?sid=1&json=1". */
    val stats get() = stream?.replace(Regex("/stream$"), "/stats?sid=1&json=1")
}

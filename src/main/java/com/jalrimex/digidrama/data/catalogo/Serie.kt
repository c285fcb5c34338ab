/*
 * Series record holding its episodes; totalEpisodios is stored separately, and nothing here ties
 * it to episodios.size.
 */
package com.jalrimex.digidrama.data.catalogo

data class Serie(
    val id: String,
    val titulo: String,
    val sinopsis: String,
    val portadaUrl: String,
    val totalEpisodios: Int,
    val episodios: List<Episodio>,
    val doblado: Boolean = false,
    val fuente: String = "dramasdk",
    val vistas: Long = 0,
    val etiquetas: List<String> = emptyList()
) {
    /** Serie con algun episodio bloqueado (de pago). */
    val esVip: Boolean get() = episodios.any { it.bloqueado }
}

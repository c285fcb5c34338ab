/*
 * Record of one viewed episode: series and episode data, source, timestamp, and a genre that
 * defaults to empty.
 */
package com.jalrimex.digidrama.data.historial

data class EntradaHistorial(
    val serieId: String,
    val serieTitulo: String,
    val seriePortada: String,
    val episodioId: String,
    val episodioNumero: Int,
    val episodioTitulo: String,
    val fuente: String,
    val timestamp: Long,
    val genero: String = ""
)

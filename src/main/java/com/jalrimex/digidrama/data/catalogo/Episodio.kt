/*
 * Immutable episode record; unless set otherwise, bloqueado defaults to false and gratis to true.
 */
package com.jalrimex.digidrama.data.catalogo

data class Episodio(
    val id: String,
    val numero: Int,
    val titulo: String,
    val videoUrl: String,
    val duracionSeg: Int,
    val portadaUrl: String,
    val bloqueado: Boolean = false,
    val gratis: Boolean = true
)

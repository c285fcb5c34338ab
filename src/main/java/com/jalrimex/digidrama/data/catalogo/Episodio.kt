/*
 * Immutable episode record; unless set otherwise, bloqueado defaults to false and esGratis to true.
 */
package com.jalrimex.digidrama.data.catalogo

data class Episodio(
    val id: String,
    val numero: Int,
    val titulo: String,
    val videoUrl: String,
    val duracionSegundos: Int,
    val thumbnailUrl: String,
    val bloqueado: Boolean = false,
    val esGratis: Boolean = true
)

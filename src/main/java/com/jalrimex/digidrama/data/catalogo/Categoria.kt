/*
 * Named category holding a list of series; a Catalogo holds these categories.
 */
package com.jalrimex.digidrama.data.catalogo

data class Categoria(
    val id: String,
    val nombre: String,
    val series: List<Serie>
)

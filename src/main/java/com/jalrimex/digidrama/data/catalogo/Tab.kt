/*
 * Plain data class pairing an integer id with a display name.
 */
package com.jalrimex.digidrama.data.catalogo

data class Tab(val id: Int, val nombre: String)

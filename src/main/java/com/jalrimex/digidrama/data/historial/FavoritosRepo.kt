/*
 * Keeps a favourite flag for each series in the "favoritos" preferences, keyed by series ID, where
 * a missing key reads as not favourite.
 */
package com.jalrimex.digidrama.data.historial

import android.content.Context

class FavoritosRepo(context: Context) {

    private val prefs = context.getSharedPreferences("favoritos", Context.MODE_PRIVATE)

    fun esFavorito(serieId: String): Boolean = prefs.getBoolean(serieId, false)

    /**
     * Flips the stored flag, saves it asynchronously with apply() and returns the new state.
     */
    fun toggle(serieId: String): Boolean {
        val nuevo = !esFavorito(serieId)
        prefs.edit().putBoolean(serieId, nuevo).apply()
        return nuevo
    }
}

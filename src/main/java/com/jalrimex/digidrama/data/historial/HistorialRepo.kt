/*
 * Keeps a newest-first viewing history as one JSON string in the "historial" preferences. Every
 * change loads the whole list through cargar, edits it in memory and rewrites it through guardar.
 * Both methods must therefore agree on the short field keys.
 */
package com.jalrimex.digidrama.data.historial

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class HistorialRepo(context: Context) {

    private val prefs = context.getSharedPreferences("historial", Context.MODE_PRIVATE)
    /**
     * Cap on stored entries; registrar drops the oldest entries beyond it.
     */
    private val maxEntradas = 200

    fun registrar(entrada: EntradaHistorial) {
        val lista = cargar().toMutableList()
        // Re-watching an episode replaces its old entry, so each series and episode pair appears
        // once and moves to the front.
        lista.removeAll { it.serieId == entrada.serieId && it.episodioId == entrada.episodioId }
        lista.add(0, entrada)
        // Example: with 201 entries after insertion, index 200 is cleared and the 200 newest
        // remain.
        if (lista.size > maxEntradas) lista.subList(maxEntradas, lista.size).clear()
        guardar(lista)
    }

    fun eliminarSerie(serieId: String) {
        val lista = cargar().toMutableList()
        lista.removeAll { it.serieId == serieId }
        guardar(lista)
    }

    fun cargar(): List<EntradaHistorial> {
        // Nothing saved yet yields an empty list.
        val raw = prefs.getString("entries", null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { o ->
                    EntradaHistorial(
                        serieId = o.optString("sid"),
                        serieTitulo = o.optString("st"),
                        seriePortada = o.optString("sp"),
                        episodioId = o.optString("eid"),
                        episodioNumero = o.optInt("en"),
                        episodioTitulo = o.optString("et"),
                        fuente = o.optString("f", "reelshort"),
                        timestamp = o.optLong("ts"),
                        genero = o.optString("g", "")
                    )
                }
            }
        } catch (e: Exception) {
            // Malformed stored JSON yields an empty history instead of an error.
            emptyList()
        }
    }

    private fun guardar(lista: List<EntradaHistorial>) {
        val arr = JSONArray()
        lista.forEach { e ->
            arr.put(JSONObject().apply {
                put("sid", e.serieId)
                put("st", e.serieTitulo)
                put("sp", e.seriePortada)
                put("eid", e.episodioId)
                put("en", e.episodioNumero)
                put("et", e.episodioTitulo)
                put("f", e.fuente)
                put("ts", e.timestamp)
                put("g", e.genero)
            })
        }
        // The whole list overwrites the previous value, and apply() writes it asynchronously.
        prefs.edit().putString("entries", arr.toString()).apply()
    }
}

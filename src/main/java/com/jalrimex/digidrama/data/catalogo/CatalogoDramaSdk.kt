/*
 * Fetches drama catalog, episode and stream data as JSON over HTTP, or returns built-in sample
 * data when usarMock is set, and maps it into Catalogo, Categoria, Serie and Episodio. Each public
 * suspend function moves to the IO dispatcher and calls pedir for an authenticated GET. It then
 * saves the raw body through guardarDebug and parses it. Parsing accepts differing field names
 * through stringPrimero and intPrimero, which try keys in a fixed order. home and homeDeProveedor
 * share parsearHome. episodiosDeSerie and urlDeStream read both a "data" wrapper and a bare root
 * object.
 */
package com.jalrimex.digidrama.data.catalogo

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * app is optional. Without it carpetaDebug is null and no debug files are written.
 */
class CatalogoDramaSdk(
    private val packageId: String,
    private val secureToken: String,
    private val usarMock: Boolean,
    private val app: Context? = null,
    private val base: String = "https://sdk.dramasdk.com"
) {
    /**
     * With redirects off, a 3xx reply is not a success, so pedir throws instead of following it.
     */
    private val cliente = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * This getter runs again on every access and calls mkdirs each time. It yields null when there
     * is no Context or no external files directory.
     */
    private val carpetaDebug: File?
        get() = app?.getExternalFilesDir(null)?.let { File(it, "debug").also { d -> d.mkdirs() } }

    /**
     * Network failures, non-2xx replies and a body that is not a JSON object all propagate to the
     * caller as exceptions.
     */
    suspend fun home(limite: Int = 10): Catalogo = withContext(Dispatchers.IO) {
        if (usarMock) return@withContext mockCatalogo()
        val body = pedir("$base/api/home?lang=es&pageSize=$limite")
        guardarDebug("home", body)
        parsearHome(JSONObject(body))
    }

    suspend fun homeDeProveedor(proveedor: String, limite: Int = 50): Catalogo =
        withContext(Dispatchers.IO) {
            if (usarMock) return@withContext mockCatalogo()
            // Names such as the PROVEEDORES entries are lowercased for the path but not
            // URL-encoded.
            val p = proveedor.lowercase()
            val body = pedir("$base/api/provider/$p/home?lang=es&pageSize=$limite")
            guardarDebug("home_$p", body)
            parsearHome(JSONObject(body))
        }

    suspend fun episodiosDeSerie(storyId: String): List<Episodio> = withContext(Dispatchers.IO) {
        if (usarMock) return@withContext emptyList()
        // The id is encoded because it may contain characters such as ':'. For the same reason the
        // debug file name replaces ':' with '_'.
        val encoded = java.net.URLEncoder.encode(storyId, "UTF-8")
        val body = pedir("$base/api/chapters/$encoded")
        guardarDebug("chapters_${storyId.replace(':', '_')}", body)
        // Only a malformed body becomes an empty list. Errors thrown by pedir still reach the
        // caller.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext emptyList()
        val arr = buscarEpisodios(json) ?: return@withContext emptyList()
        (0 until arr.length()).map { parseEpisodio(arr.getJSONObject(it)) }
    }

    suspend fun urlDeStream(storyId: String, numeroEpisodio: Int): String? =
        withContext(Dispatchers.IO) {
            if (usarMock) return@withContext null
            val encoded = java.net.URLEncoder.encode(storyId, "UTF-8")
            // Unlike the other calls, network and HTTP failures here are turned into null.
            val body = runCatching {
                pedir("$base/api/stream?bookId=$encoded&episode=$numeroEpisodio")
            }.getOrNull() ?: return@withContext null
            guardarDebug("stream_${storyId.replace(':', '_')}_$numeroEpisodio", body)
            val json = runCatching { JSONObject(body) }.getOrNull() ?: return@withContext null
            val resp = json.optJSONObject("data") ?: json
            // The first non-blank value among these keys, in this order, is used. If none is set,
            // "" results and the function returns null.
            val url = stringPrimero(resp, "url", "video_url", "hls_url", "play_url", "stream_url", "m3u8", "playback_url", "media_url")
            if (url.isBlank()) null else url
        }

    /**
     * Checks "episodes" first, then "chapters", then the first story under categories that has a
     * non-empty "episodes" array. Empty arrays are skipped, so {episodes:[], chapters:[{...}]}
     * returns chapters.
     */
    private fun buscarEpisodios(json: JSONObject): JSONArray? {
        val resp = json.optJSONObject("data") ?: json
        resp.optJSONArray("episodes")?.let { if (it.length() > 0) return it }
        resp.optJSONArray("chapters")?.let { if (it.length() > 0) return it }
        val cats = resp.optJSONArray("categories") ?: return null
        for (i in 0 until cats.length()) {
            val stories = cats.optJSONObject(i)?.optJSONArray("stories") ?: continue
            for (j in 0 until stories.length()) {
                val s = stories.optJSONObject(j) ?: continue
                s.optJSONArray("episodes")?.let { if (it.length() > 0) return it }
            }
        }
        return null
    }

    private fun pedir(url: String): String {
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-App-Package-ID", packageId)
            .header("X-App-Secure-Token", secureToken)
            .get()
            .build()
        // use closes the response on every path. A missing body yields an empty string.
        cliente.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code}")
            return resp.body?.string() ?: ""
        }
    }

    private fun guardarDebug(nombre: String, body: String) {
        // Debug writing is best effort. Any failure is swallowed so that it never affects the
        // request result.
        val carpeta = carpetaDebug ?: return
        runCatching {
            // For example, "home_x.y" becomes home_x_y.json. A file with the same name is
            // overwritten on each call.
            val safe = nombre.replace(Regex("[^A-Za-z0-9_-]"), "_")
            File(carpeta, "$safe.json").writeText(body)
        }
    }

    private fun parsearHome(json: JSONObject): Catalogo {
        // A body without data.categories gives an empty Catalogo. getJSONObject throws if an array
        // element is not an object.
        val cats = json.optJSONObject("data")?.optJSONArray("categories") ?: return Catalogo(emptyList())
        val lista = (0 until cats.length()).map { i ->
            val c = cats.getJSONObject(i)
            val stories = c.optJSONArray("stories")
            val series = if (stories != null) {
                (0 until stories.length()).map { j -> parseSerie(stories.getJSONObject(j)) }
                    .sortedByDescending { it.doblado }
            } else emptyList()
            Categoria(c.optString("category_id"), c.optString("category_name"), series)
        }
        return Catalogo(lista)
    }

    private fun parseSerie(o: JSONObject): Serie {
        // Episodes embedded in a story are parsed with the same rules as episodiosDeSerie.
        val episodiosArr = o.optJSONArray("episodes")
        val episodios = if (episodiosArr != null) {
            (0 until episodiosArr.length()).map { parseEpisodio(episodiosArr.getJSONObject(it)) }
        } else emptyList()

        val titulo = stringPrimero(o, "title", "name", "serie_title")
        val totalEpisodios = intPrimero(o, "total_episodes", "episode_count", "episodes_count")
        val sinopsis = stringPrimero(o, "synopsis", "description", "summary", "intro")
        val portada = stringPrimero(
            o, "cover_url", "cover", "cover_image", "image_url", "image",
            "thumbnail", "thumb_url", "portrait_url", "poster"
        )
        val doblado = detectarDoblado(titulo, o)

        return Serie(
            id = stringPrimero(o, "story_id", "id", "series_id"),
            titulo = titulo,
            sinopsis = sinopsis,
            portadaUrl = portada,
            totalEpisodios = totalEpisodios,
            episodios = episodios,
            doblado = doblado
        )
    }

    // Doblada al español: por marcadores en el título o por los campos de idioma.
    private fun detectarDoblado(titulo: String, o: JSONObject): Boolean {
        // Markers are matched against the lowercased title, so "[ESP]" matches too.
        val tituloLower = titulo.lowercase()
        val marcadores = listOf(
            "doblado", "doblada", "[esp]", "(esp)", "[es]", "(es)",
            "[dob]", "(dob)", "sulih suara"
        )
        if (marcadores.any { tituloLower.contains(it) }) return true

        // Joining the fields with spaces lets \bes\b match "es" as a whole word. "es-MX" matches
        // because '-' is a word boundary, while "yes" does not.
        val campoLang = (
            o.optString("lang", "") + " " +
            o.optString("language", "") + " " +
            o.optString("dub_type", "")
        ).lowercase()
        return campoLang.contains("spanish") ||
            Regex("\\bes\\b").containsMatchIn(campoLang) ||
            campoLang.contains("español") ||
            campoLang.contains("doblado")
    }

    private fun parseEpisodio(o: JSONObject): Episodio {
        // is_free wins when present. Otherwise an episode is free unless is_locked or locked is
        // true. So {locked:true} gives bloqueado true, while {is_free:true, locked:true} stays
        // free.
        val esGratis = o.optBoolean("is_free", !o.optBoolean("is_locked", false) && !o.optBoolean("locked", false))
        return Episodio(
            id = stringPrimero(o, "episode_id", "id"),
            numero = intPrimero(o, "episode_number", "number", "index", "episode_no"),
            titulo = stringPrimero(o, "title", "name"),
            videoUrl = stringPrimero(
                o, "video_url", "play_url", "playback_url", "url",
                "hls_url", "stream_url", "m3u8", "media_url"
            ),
            duracionSegundos = intPrimero(o, "duration_seconds", "duration", "length"),
            thumbnailUrl = stringPrimero(o, "cover_url", "cover", "image_url", "thumbnail"),
            bloqueado = !esGratis,
            esGratis = esGratis
        )
    }

    /**
     * optString also renders non-string values as text. The literal text "null" is treated as
     * missing, the same as a blank value.
     */
    private fun stringPrimero(o: JSONObject, vararg claves: String): String {
        for (k in claves) {
            val v = o.optString(k, "")
            if (v.isNotBlank() && v != "null") return v
        }
        return ""
    }

    private fun intPrimero(o: JSONObject, vararg claves: String): Int {
        // The first key that exists wins even when its value is not numeric.
        // {"total_episodes":"x","episode_count":5} gives 0, because later keys are not tried.
        for (k in claves) if (o.has(k)) return o.optInt(k, 0)
        return 0
    }

    /**
     * Sample data is one category holding one series with five generated episodes.
     */
    private fun mockCatalogo(): Catalogo {
        val videoDemo = "https://download.samplelib.com/mp4/sample-15s.mp4"
        val portadaDemo = "https://images.unsplash.com/photo-1518676590629-3dcba9c5a555?w=600"
        val episodios = mockEpisodios(videoDemo, portadaDemo, "s1", 5)
        val series = listOf(
            Serie("s1", "Mock serie de prueba", "Sinopsis mock", portadaDemo, 10, episodios)
        )
        return Catalogo(listOf(Categoria("destacados", "Destacados", series)))
    }

    /**
     * The ids follow "s1-ep-1" through "s1-ep-<total>" and are numbered from 1. A total of 0 gives
     * an empty list.
     */
    private fun mockEpisodios(videoDemo: String, portadaDemo: String, serieId: String, total: Int): List<Episodio> =
        (1..total).map { n ->
            Episodio(
                id = "$serieId-ep-$n",
                numero = n,
                titulo = "Episodio $n",
                videoUrl = videoDemo,
                duracionSegundos = 90,
                thumbnailUrl = portadaDemo
            )
        }

    companion object {
        /**
         * Display names. homeDeProveedor lowercases whichever one it receives.
         */
        val PROVEEDORES = listOf(
            "AnyReel", "ReelShort", "ChillShorts", "NetShort", "FlickReels", "GoodShort"
        )
    }
}

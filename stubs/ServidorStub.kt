/*
 * Stand-in for the two servers the app talks to, on this machine (127.0.0.1:8787, the address in
 * res/values/settings.xml): the account API (registrar, login, me, password_reset_solicitar,
 * password_reset_confirmar) and the drama catalogue (provider home, chapters, stream). Users,
 * tokens and reset codes live in memory; the catalogue is one small genre row. Reset codes are not
 * mailed: they are kept in `codigos`. New accounts have no drama permission, as the real
 * administrator grants it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServidorStub(puerto: Int = 8787) {
    private class Cuenta(val id: Long, val correo: String, val nombre: String, var clave: String)

    private val cuentas = mutableMapOf<String, Cuenta>()
    private val tokens = mutableMapOf<String, Cuenta>()
    val codigos = mutableMapOf<String, String>()
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)

    init {
        servidor.createContext("/api/") { ex -> synchronized(this) { atender(ex) } }
        servidor.start()
    }

    fun detener() = servidor.stop(0)

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.path.removePrefix("/api/")
        val (codigo, cuerpo) = when {
            ex.requestMethod == "POST" -> cuenta(ruta, JSONObject(ex.requestBody.reader().readText().ifBlank { "{}" }),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            ruta.matches(Regex("provider/[^/]+/home")) -> 200 to JSONObject().put("data",
                JSONObject().put("categories", JSONArray().put(JSONObject().put("category_id", "1")
                    .put("category_name", "Romance").put("stories", JSONArray().put(JSONObject()
                        .put("story_id", "rs:1").put("title", "Amor en la ciudad").put("total_episodes", 2)))))).toString()
            ruta.startsWith("chapters/") -> 200 to JSONObject().put("episodes", JSONArray((1..2).map {
                JSONObject().put("episode_id", "rs:1-$it").put("episode_number", it).put("is_free", it == 1)
            })).toString()
            ruta == "stream" -> 200 to JSONObject().put("url", "http://127.0.0.1:8787/video.mp4").toString()
            else -> 404 to "{}"
        }
        val bytes = cuerpo.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun cuenta(accion: String, p: JSONObject, token: String?): Pair<Int, String> {
        val correo = p.optString("correo")
        val c = cuentas[correo]
        fun error(m: String) = 200 to JSONObject().put("ok", false).put("mensaje", m).toString()
        fun sesion(c: Cuenta): Pair<Int, String> {
            val tok = UUID.randomUUID().toString().also { tokens[it] = c }
            return 200 to JSONObject().put("ok", true).put("token", tok).put("usuario", JSONObject()
                .put("id", c.id).put("correo", c.correo).put("nombre", c.nombre).put("permiso_drama", 0)).toString()
        }
        return when (accion) {
            "registrar" -> if (c != null) error("El correo ya esta registrado")
                else sesion(Cuenta(cuentas.size + 1L, correo, p.optString("nombre"), p.optString("password")).also { cuentas[correo] = it })
            "login" -> if (c == null || c.clave != p.optString("password")) error("Correo o contrasena incorrectos") else sesion(c)
            "me" -> tokens[token]?.let { sesion(it) } ?: (401 to JSONObject().put("ok", false).toString())
            "password_reset_solicitar" -> {
                if (c != null) codigos[correo] = (100000..999999).random().toString()
                200 to JSONObject().put("ok", true).toString()
            }
            "password_reset_confirmar" -> if (c == null || codigos[correo] != p.optString("codigo")) error("Codigo invalido")
                else { c.clave = p.optString("nueva"); codigos.remove(correo); 200 to JSONObject().put("ok", true).toString() }
            else -> 404 to "{}"
        }
    }
}

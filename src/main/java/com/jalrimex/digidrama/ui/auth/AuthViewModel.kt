/*
 * Drives the sign-in and sign-up form: an EstadoAuth flow holds the mode, loading flag and error,
 * and enviar runs the matching AuthService call in viewModelScope. A successful result opens the
 * Sesion with the returned id. Password-reset calls are passed through only when the service is an
 * AuthRemoto.
 */
package com.jalrimex.digidrama.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.jalrimex.digidrama.data.auth.AuthRemoto
import com.jalrimex.digidrama.data.auth.AuthService
import com.jalrimex.digidrama.data.auth.ResultadoAuth
import com.jalrimex.digidrama.data.auth.Sesion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthViewModel(private val auth: AuthService, private val sesion: Sesion) : ViewModel() {
    private val _estado = MutableStateFlow(EstadoAuth())
    val estado: StateFlow<EstadoAuth> = _estado.asStateFlow()

    /**
     * Switching mode also clears any stale error.
     */
    fun cambiarModo() = _estado.update { it.copy(registrando = !it.registrando, error = null) }

    fun enviar(correo: String, nombre: String, clave: String) {
        // Ignores repeated submits while a request is in flight.
        if (_estado.value.cargando) return
        _estado.update { it.copy(cargando = true, error = null) }
        viewModelScope.launch {
            val e = _estado.value
            // The mode is read inside the coroutine; registrar also takes the display name, while
            // entrar uses only correo and clave.
            val r = if (e.registrando) auth.registrar(correo, nombre, clave) else auth.entrar(correo, clave)
            // On Ok the session opens before loading is cleared; on Error the message is stored
            // and loading is cleared.
            when (r) {
                is ResultadoAuth.Ok -> { sesion.abrir(r.sesion.id); _estado.update { it.copy(cargando = false) } }
                is ResultadoAuth.Error -> _estado.update { it.copy(cargando = false, error = r.mensaje) }
            }
        }
    }

    /** Solo disponible con AuthRemoto; en otro caso devuelve un error. */
    suspend fun solicitarReset(correo: String): ResultadoAuth =
        if (auth is AuthRemoto) auth.solicitarReset(correo) else ResultadoAuth.Error("Operacion no disponible")

    suspend fun confirmarReset(correo: String, codigo: String, nueva: String): ResultadoAuth =
        if (auth is AuthRemoto) auth.confirmarReset(correo, codigo, nueva) else ResultadoAuth.Error("Operacion no disponible")

    suspend fun solicitarCodigoReset(correo: String): RetoReset = aReto(solicitarReset(correo))

    suspend fun restablecer(correo: String, codigo: String, nueva: String): RetoReset =
        aReto(confirmarReset(correo, codigo, nueva))

    private fun aReto(r: ResultadoAuth): RetoReset = when (r) {
        is ResultadoAuth.Ok -> RetoReset.Enviado
        is ResultadoAuth.Error -> RetoReset.Error(r.mensaje)
    }

    companion object {
        // Builds an AuthViewModel for whatever class is requested; the cast is unchecked.
        fun factory(auth: AuthService, sesion: Sesion) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = AuthViewModel(auth, sesion) as T
        }
    }
}

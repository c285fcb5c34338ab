/*
 * Access state of the app session, produced by produceSesion and chosen by clasificarUsuario.
 */
package com.jalrimex.digidrama

import com.jalrimex.digidrama.data.auth.SesionUsuario

sealed interface EstadoSesion {
    data object Cargando : EstadoSesion
    data object SinSesion : EstadoSesion
    data class SinPermiso(val usuario: SesionUsuario) : EstadoSesion
    data class Activa(val usuario: SesionUsuario) : EstadoSesion
}

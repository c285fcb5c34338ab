/*
 * Holds one session user's profile and two expiry timestamps, and works out from the current clock
 * whether the base subscription and the drama permission are active and how many whole days each
 * has left.
 */
package com.jalrimex.digidrama.data.auth

/** Datos del usuario de la sesión. */
data class SesionUsuario(
    val id: Long,
    /** Correo del usuario. */
    val correo: String,
    /** Nombre del usuario. */
    val nombre: String,
    /** Vencimiento de la suscripción base (epoch-millis). Null = sin dato (lo trata como activa). */
    val suscripcionHasta: Long? = null,
    val emailVerificado: Boolean = true,
    /** Permiso para usar el DRAMA (1/0). */
    val permisoDrama: Int = 0,
    /** Vencimiento del permiso de DRAMA (epoch-millis). Null = sin dato. */
    val dramaHasta: Long? = null
) {
    val activa: Boolean
        get() = suscripcionHasta == null || suscripcionHasta > System.currentTimeMillis()

    /**
     * Only a permisoDrama of exactly 1 counts, so a value such as 2 gives false even with a future
     * dramaHasta.
     */
    val dramaActivo: Boolean
        get() = permisoDrama == 1 && (dramaHasta == null || dramaHasta > System.currentTimeMillis())

    val diasRestantes: Int?
        get() = suscripcionHasta?.let {
            val ms = it - System.currentTimeMillis()
            // Rounds down to whole days, so 36 hours left gives 129_600_000 / 86_400_000 = 1, and
            // an expiry already past gives 0.
            if (ms <= 0) 0 else (ms / 86_400_000L).toInt()
        }

    val diasRestantesDrama: Int?
        get() = dramaHasta?.let {
            val ms = it - System.currentTimeMillis()
            if (ms <= 0) 0 else (ms / 86_400_000L).toInt()
        }
}

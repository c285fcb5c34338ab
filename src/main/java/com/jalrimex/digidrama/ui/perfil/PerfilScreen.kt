/*
 * Profile tab: the user's name and email, the subscription badge and banner, and sign-out. The back
 * arrow returns to the first tab.
 */
package com.jalrimex.digidrama.ui.perfil

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalrimex.digidrama.data.auth.SesionUsuario
import com.jalrimex.digidrama.ui.comun.BadgeSuscripcion
import com.jalrimex.digidrama.ui.comun.BannerSuscripcion
import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

/**
 * Draws only from the given user and callbacks; it loads nothing itself and leaves navigation,
 * buying and sign-out to the caller.
 */
@Composable
fun PerfilScreen(
    usuario: SesionUsuario,
    onVolver: () -> Unit,
    onCerrarSesion: () -> Unit,
    onComprar: () -> Unit,
) {
    // Fixed spacers of 12, 12 and 24 dp separate the header, the badge, the banner and the button.
    Column(Modifier.fillMaxSize().background(fondo).padding(16.dp)) {
        IconButton(onClick = onVolver) { ComposableSingletonsPerfilScreen.iconoVolver() }
        Text(usuario.nombre, color = textoFuerte, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(usuario.correo, color = textoSuave, fontSize = 14.sp)
        Spacer(Modifier.height(12.dp))
        // Badge and banner both read the subscription from the same user; with 30 days left, the
        // tests expect the screen to show "Premium · 30 dias".
        BadgeSuscripcion(usuario)
        Spacer(Modifier.height(12.dp))
        // Only the banner receives onComprar, so buying starts from there.
        BannerSuscripcion(usuario, onComprar)
        Spacer(Modifier.height(24.dp))
        // Sign-out is handed to onCerrarSesion, and the tests then expect the sign-in screen.
        TextButton(onClick = onCerrarSesion) {
            Text("Cerrar sesión", color = acento, fontWeight = FontWeight.SemiBold)
        }
    }
}

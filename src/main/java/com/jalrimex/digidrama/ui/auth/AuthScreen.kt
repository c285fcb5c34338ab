/*
 * Renders one combined sign-in and sign-up form whose mode, loading flag and server error come
 * from the view model's `estado` flow, while the typed text lives in local Compose state.
 * `estado.registrando` decides which fields appear and what the titles and button say.
 * `estado.cargando` disables the button and shows a spinner. A mismatch of the two passwords is
 * caught here before `vm.enviar` is called. A saveable `olvido` flag swaps the whole form for
 * `OlvidoScreen` until that screen's callback clears it. `CampoAuth` gives every input the same
 * look and keyboard setup.
 */
package com.jalrimex.digidrama.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.acentoCian
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.superficieAlta
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

/**
 * Pantalla única de autenticación (login / crear cuenta). Antes de llamar al
 * ViewModel comprueba que las contraseñas coincidan en modo registro.
 */
@Composable
fun AuthScreen(vm: AuthViewModel) {
    // Collection pauses while the lifecycle is below started, and each new state value recomposes
    // the screen.
    val estado by vm.estado.collectAsStateWithLifecycle()
    // These saveable fields start empty and keep their text across rotation and process
    // recreation, so switching mode or visiting the recovery flow does not wipe what was typed.
    var correo by rememberSaveable { mutableStateOf("") }
    var nombre by rememberSaveable { mutableStateOf("") }
    var clave by rememberSaveable { mutableStateOf("") }
    var claveRepetida by rememberSaveable { mutableStateOf("") }
    var mostrarClave by rememberSaveable { mutableStateOf(false) }
    // This uses plain `remember`, not `rememberSaveable`, so a local error is dropped on rotation
    // while the field values survive. Editing any field, opening recovery or switching mode also
    // resets it to null.
    var errorLocal by remember { mutableStateOf<String?>(null) }
    // Flujo alterno de recuperacion de clave.
    var olvido by rememberSaveable { mutableStateOf(false) }

    // The early return means nothing below is composed while recovery is open. The callback sets
    // `olvido` back to false, and the form then reappears with its saved values.
    if (olvido) {
        OlvidoScreen(vm) { olvido = false }
        return
    }

    // The gradient runs from a dark tone at the top to `fondo` at the halfway point, then stays
    // `fondo` to the bottom, so only the upper half shows the fade.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color(0xFF1A1020),
                        0.5f to fondo,
                        1f to fondo,
                    ),
                ),
    ) {
        // Vertical scrolling keeps every field reachable on short screens or when the keyboard is
        // open. The centred arrangement only shows when the content is shorter than the screen.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))

            Logo()
            Spacer(Modifier.height(12.dp))

            Text(
                text = "DigiDrama",
                color = textoFuerte,
                fontSize = 30.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = "Tus dramas. Tu momento.",
                color = textoSuave,
                fontSize = 13.sp,
            )

            Spacer(Modifier.height(36.dp))

            // This crossfades the heading whenever `registrando` flips, instead of swapping the
            // text abruptly.
            AnimatedContent(
                targetState = estado.registrando,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "modo",
            ) { registrando ->
                Text(
                    text = if (registrando) "Crear cuenta" else "Entrar",
                    color = textoFuerte,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(24.dp))

            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(superficie)
                        .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The name field appears only while registering. Its text stays in state while
                // hidden and is still passed to `enviar` in login mode.
                if (estado.registrando) {
                    CampoAuth(
                        valor = nombre,
                        etiqueta = "Nombre",
                        icono = Icons.Default.Person,
                        onCambio = { nombre = it; errorLocal = null },
                        tipo = KeyboardType.Text,
                        accion = ImeAction.Next,
                    )
                    Spacer(Modifier.height(12.dp))
                }

                CampoAuth(
                    valor = correo,
                    etiqueta = "Correo",
                    icono = Icons.Default.Email,
                    onCambio = { correo = it; errorLocal = null },
                    tipo = KeyboardType.Email,
                    accion = ImeAction.Next,
                )
                Spacer(Modifier.height(12.dp))

                // In login mode the password is the last field, so the keyboard offers Done. In
                // registration mode it offers Next because the repeat field follows. The eye
                // button flips `mostrarClave`, which also unmasks the repeat field.
                CampoAuth(
                    valor = clave,
                    etiqueta = "Contrasena",
                    icono = Icons.Default.Lock,
                    onCambio = { clave = it; errorLocal = null },
                    tipo = KeyboardType.Password,
                    accion = if (estado.registrando) ImeAction.Next else ImeAction.Done,
                    ocultar = !mostrarClave,
                    accionTrailing = {
                        IconButton(onClick = { mostrarClave = !mostrarClave }) {
                            Icon(
                                if (mostrarClave) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                null,
                                tint = textoSuave,
                            )
                        }
                    },
                )

                if (estado.registrando) {
                    Spacer(Modifier.height(12.dp))
                    // `esError` turns the field red only once something has been typed. For
                    // example, with `clave` "abc", a repeat of "ab" shows red, but an empty repeat
                    // does not. The highlight never blocks submission; the button's own check does
                    // that.
                    CampoAuth(
                        valor = claveRepetida,
                        etiqueta = "Repetir contrasena",
                        icono = Icons.Default.Lock,
                        onCambio = { claveRepetida = it; errorLocal = null },
                        tipo = KeyboardType.Password,
                        accion = ImeAction.Done,
                        ocultar = !mostrarClave,
                        esError = claveRepetida.isNotEmpty() && claveRepetida != clave,
                    )
                }

                // A local error takes priority over the view model's. If both are set, only the
                // local message shows; the server error reappears once a field edit clears
                // `errorLocal`.
                val mensajeError = errorLocal ?: estado.error
                if (mensajeError != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = mensajeError,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Spacer(Modifier.height(20.dp))

                // In registration mode, unequal passwords set a local error and skip the view
                // model call entirely. In login mode `claveRepetida` is ignored. The values go to
                // `enviar` exactly as typed, with no trimming or emptiness check at this point.
                Button(
                    onClick = {
                        if (estado.registrando && clave != claveRepetida) {
                            errorLocal = "Las contrasenas no coinciden"
                        } else {
                            vm.enviar(correo, nombre, clave)
                        }
                    },
                    enabled = !estado.cargando,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = acento, contentColor = Color(0xFF1A0008)),
                ) {
                    // While loading, the spinner replaces the label inside the disabled button, so
                    // the button keeps its 52 dp height and repeat taps do nothing.
                    if (estado.cargando) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color(0xFF1A0008),
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        Text(
                            if (estado.registrando) "Crear cuenta" else "Entrar",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Solo en modo login: enlace de recuperacion de clave.
            if (!estado.registrando) {
                // This clears only the local error before opening recovery. Any error held in
                // `estado` is left to the view model.
                TextButton(onClick = {
                    olvido = true
                    errorLocal = null
                }) {
                    Text("Olvide mi contrasena", color = textoSuave, fontSize = 13.sp)
                }
            }

            // Switching mode empties only the repeat field and the local error. The email, name
            // and password carry over into the other mode.
            TextButton(onClick = {
                vm.cambiarModo()
                claveRepetida = ""
                errorLocal = null
            }) {
                Text(
                    text = if (estado.registrando) "Ya tengo cuenta" else "No tengo cuenta, crear una",
                    color = acentoCian,
                    fontSize = 13.sp,
                )
            }

            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Draws an 84 dp circular badge filled with a cyan-to-accent diagonal gradient, with a 42 dp play
 * icon centred on it.
 */
@Composable
private fun Logo() {
    Box(
        modifier =
            Modifier
                .size(84.dp)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(acentoCian, acento))),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.PlayArrow, null, modifier = Modifier.size(42.dp), tint = Color(0xFF1A0008))
    }
}

/**
 * Wraps `OutlinedTextField` so every form input shares one shape, colour scheme and single-line
 * behaviour. When `ocultar` is true, `PasswordVisualTransformation` masks the shown text while the
 * stored value stays plain. The unfocused border is transparent, so only the focused field shows
 * the accent outline. A null `accionTrailing` leaves the field without a trailing icon.
 */
@Composable
private fun CampoAuth(
    valor: String,
    etiqueta: String,
    icono: ImageVector,
    onCambio: (String) -> Unit,
    tipo: KeyboardType,
    accion: ImeAction,
    ocultar: Boolean = false,
    esError: Boolean = false,
    accionTrailing: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        leadingIcon = { Icon(icono, null, tint = textoSuave) },
        trailingIcon = accionTrailing,
        isError = esError,
        visualTransformation =
            if (ocultar) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = tipo, imeAction = accion),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedTextColor = textoFuerte,
                unfocusedTextColor = textoFuerte,
                focusedContainerColor = superficieAlta,
                unfocusedContainerColor = superficieAlta,
                focusedBorderColor = acento,
                unfocusedBorderColor = Color.Transparent,
                cursorColor = acento,
                focusedLabelColor = acento,
                unfocusedLabelColor = textoSuave,
            ),
    )
}

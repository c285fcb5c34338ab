/*
 * Shows a two-step password recovery screen and drives it through two suspend calls on
 * AuthViewModel. In step 1 the email is checked locally, then solicitarCodigoReset is called; on
 * RetoReset.Enviado the screen moves to step 2. In step 2 the code and new password are checked
 * locally, then restablecer is called with the same email; on success the screen waits briefly and
 * then invokes onCerrar. All state is local Compose state: the step and the field texts are
 * saveable, while the loading flag and the error and success messages are only remembered.
 * CampoRecup draws every input field with shared styling.
 */
package com.jalrimex.digidrama.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import com.jalrimex.digidrama.ui.theme.acento
import com.jalrimex.digidrama.ui.theme.acentoCian
import com.jalrimex.digidrama.ui.theme.fondo
import com.jalrimex.digidrama.ui.theme.superficie
import com.jalrimex.digidrama.ui.theme.superficieAlta
import com.jalrimex.digidrama.ui.theme.textoFuerte
import com.jalrimex.digidrama.ui.theme.textoSuave

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Pantalla de recuperación de contraseña.
 *  Paso 1: el usuario introduce su correo y recibe un código por email.
 *  Paso 2: introduce el código y la contraseña nueva. */
@Composable
fun OlvidoScreen(
    vm: AuthViewModel,
    onCerrar: () -> Unit,
) {
    // Paso 1 = pedir código · Paso 2 = poner código + nueva contraseña
    val paso = rememberSaveable { mutableStateOf(1) }
    // Typed in step 1. In step 2 its field is disabled, so restablecer receives the same address
    // the code was requested for.
    val correo = rememberSaveable { mutableStateOf("") }
    // Holds digits only, at most six, as enforced by the code field's onCambio filter.
    val codigo = rememberSaveable { mutableStateOf("") }
    val nueva = rememberSaveable { mutableStateOf("") }
    val nuevaRep = rememberSaveable { mutableStateOf("") }
    // One flag controls the masking of both password fields. It is toggled from the eye icon on
    // the first one.
    val mostrar = rememberSaveable { mutableStateOf(false) }
    // These three use remember rather than rememberSaveable. After recreation the spinner, error
    // and success text are lost, while the step and the field contents survive.
    val cargando = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val exito = remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the screen leaves composition. If the screen
    // closes mid-request, the result is never written to state.
    val scope = rememberCoroutineScope()

    // The gradient fades from the fixed top colour to fondo by the halfway point and stays fondo
    // below that.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colorStops = arrayOf(
                        0f to Color(0xFF1A1020),
                        0.5f to fondo,
                        1f to fondo,
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Scroll is applied before padding, so the 24 dp inset is part of the scrolled content
        // rather than a fixed frame.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Barra superior con botón volver
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow calls onCerrar directly without checking cargando, so the screen
                // can be left while a request is pending.
                IconButton(
                    onClick = onCerrar,
                    content = { Icon(Icons.Default.ArrowBack, "Volver", tint = textoFuerte) },
                )
                Spacer(modifier = Modifier.size(4.dp))
                Text("Recuperar cuenta", color = textoFuerte, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(20.dp))

            // Icono motivacional
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(acentoCian, acento)))
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.LockReset,
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color(0xFF1A0008),
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Title and subtitle both depend on paso, so they change as soon as a successful step
            // 1 sets it to 2.
            Text(
                text = if (paso.value == 1) "Olvidaste tu contrasena" else "Crea una contrasena nueva",
                modifier = Modifier.fillMaxWidth(),
                color = textoFuerte,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = if (paso.value == 1) "Te enviaremos un codigo a tu correo"
                else "Revisa tu correo y escribe el codigo que llego",
                modifier = Modifier.fillMaxWidth(),
                color = textoSuave,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Tarjeta con los campos del paso actual
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(superficie)
                    .padding(20.dp),
            ) {
                // The email field is shown in both steps but can be edited only while paso is 1.
                CampoRecup(
                    valor = correo.value,
                    etiqueta = "Correo",
                    icono = Icons.Default.Email,
                    onCambio = { correo.value = it; error.value = null },
                    tipo = KeyboardType.Email,
                    accion = ImeAction.Next,
                    habilitado = paso.value == 1,
                )

                // The code and password fields exist only in step 2. Leaving step 2 removes them
                // from composition, but their values persist until the resend button clears them.
                if (paso.value == 2) {
                    Spacer(modifier = Modifier.height(12.dp))
                    // Input longer than six characters is rejected whole and the old value is
                    // kept. Shorter input is stripped to digits: pasting "12a45" stores "1245",
                    // while pasting "123 456" (seven characters) changes nothing. Every accepted
                    // edit also clears the error.
                    CampoRecup(
                        valor = codigo.value,
                        etiqueta = "Codigo de 6 digitos",
                        icono = Icons.Default.Pin,
                        onCambio = {
                            if (it.length <= 6) { codigo.value = it.filter { c -> c.isDigit() }; error.value = null }
                        },
                        tipo = KeyboardType.NumberPassword,
                        accion = ImeAction.Next,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Only this field carries the visibility toggle, and the same flag also
                    // unmasks the repeat field below.
                    CampoRecup(
                        valor = nueva.value,
                        etiqueta = "Nueva contrasena",
                        icono = Icons.Default.Lock,
                        onCambio = { nueva.value = it; error.value = null },
                        tipo = KeyboardType.Password,
                        accion = ImeAction.Next,
                        ocultar = !mostrar.value,
                        accionTrailing = {
                            IconButton(onClick = { mostrar.value = !mostrar.value }) {
                                Icon(
                                    if (mostrar.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                    contentDescription = null,
                                    tint = textoSuave,
                                )
                            }
                        },
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // The error outline appears only once the repeat field has text that differs
                    // from nueva, e.g. "abc" against "abcd". An empty repeat field is never
                    // flagged.
                    CampoRecup(
                        valor = nuevaRep.value,
                        etiqueta = "Repetir contrasena",
                        icono = Icons.Default.Lock,
                        onCambio = { nuevaRep.value = it; error.value = null },
                        tipo = KeyboardType.Password,
                        accion = ImeAction.Done,
                        ocultar = !mostrar.value,
                        esError = nuevaRep.value.isNotEmpty() && nuevaRep.value != nueva.value,
                    )
                }

                // Each button press clears both messages before validating, and typing in any
                // field clears only the error. The error and success texts can therefore appear
                // together, e.g. the step 1 success note followed by a step 2 validation error.
                if (error.value != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = error.value!!,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (exito.value != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = exito.value!!,
                        modifier = Modifier.fillMaxWidth(),
                        color = acentoCian,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Spacer(modifier = Modifier.height(18.dp))
                // Taps are ignored while loading. Local rules are checked in order, and the first
                // failure sets an error and stops. Only when every rule passes is cargando set and
                // the view-model call launched.
                Button(
                    onClick = {
                        if (cargando.value) return@Button
                        error.value = null
                        exito.value = null
                        if (paso.value == 1) {
                            // This is a minimal format check: non-blank and containing '@'. For
                            // example, "a@" passes; nothing stricter is checked on this screen.
                            if (correo.value.isBlank() || !correo.value.contains("@")) {
                                error.value = "Ingresa un correo valido"; return@Button
                            }
                            // Set before launching so that the button disables itself and shows
                            // the spinner immediately, blocking a second request.
                            cargando.value = true
                            scope.launch {
                                // The result is matched on its two shown outcomes; RetoReset.Error
                                // supplies the message shown to the user.
                                when (val r = vm.solicitarCodigoReset(correo.value)) {
                                    is RetoReset.Enviado -> {
                                        // The screen moves to step 2 only on Enviado. The success
                                        // text does not say whether the address has an account.
                                        paso.value = 2
                                        exito.value = "Si ese correo tiene cuenta, recibiras un codigo"
                                    }
                                    is RetoReset.Error -> error.value = r.mensaje
                                }
                                // Reset after either outcome so the button works again, either for
                                // step 2 or for a retry of step 1.
                                cargando.value = false
                            }
                        } else {
                            // Checks run in a fixed order: code length, then password length, then
                            // match. A five-digit code reports the code error even if the
                            // passwords also differ.
                            if (codigo.value.length != 6) {
                                error.value = "El codigo debe tener 6 digitos"; return@Button
                            }
                            // Any characters count toward the minimum, so "abcdef" passes while
                            // "abc12" fails.
                            if (nueva.value.length < 6) {
                                error.value = "La contrasena debe tener al menos 6 caracteres"; return@Button
                            }
                            // This repeats the mismatch that the repeat field already outlines,
                            // and blocks submission until both fields are equal.
                            if (nueva.value != nuevaRep.value) {
                                error.value = "Las contrasenas no coinciden"; return@Button
                            }
                            cargando.value = true
                            scope.launch {
                                // restablecer reports success with the same RetoReset.Enviado case
                                // used by the code request.
                                when (val r = vm.restablecer(correo.value, codigo.value, nueva.value)) {
                                    is RetoReset.Enviado -> {
                                        // On success cargando stays true. The button remains
                                        // disabled with the spinner through the 1400 ms pause
                                        // before onCerrar, so the reset cannot be submitted twice.
                                        exito.value = "Contrasena actualizada. Ya puedes iniciar sesion"
                                        delay(1400)
                                        onCerrar()
                                    }
                                    is RetoReset.Error -> { error.value = r.mensaje; cargando.value = false }
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !cargando.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = acento, contentColor = Color(0xFF1A0008)),
                ) {
                    // While loading, the label is replaced by a spinner, matching the disabled
                    // state set through enabled = !cargando.
                    if (cargando.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color(0xFF1A0008),
                            strokeWidth = 2.5.dp,
                        )
                    } else {
                        Text(
                            text = if (paso.value == 1) "Enviar codigo" else "Guardar nueva contrasena",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Shown only in step 2. It returns to step 1 and keeps the email, so the user can
                // press the send button again. It clears the code, passwords and messages, and is
                // ignored while a request is running.
                if (paso.value == 2) {
                    Spacer(modifier = Modifier.height(6.dp))
                    TextButton(
                        onClick = {
                            if (cargando.value) return@TextButton
                            codigo.value = ""
                            nueva.value = ""
                            nuevaRep.value = ""
                            error.value = null
                            exito.value = null
                            paso.value = 1
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Reenviar código", color = textoSuave) },
                    )
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one single-line outlined field with shared colours. ocultar masks the text, esError draws
 * the error outline, and habilitado false switches to the dimmed text and container colours.
 * accionTrailing fills the trailing slot only when it is non-null.
 */
@Composable
private fun CampoRecup(
    valor: String,
    etiqueta: String,
    icono: ImageVector,
    onCambio: (String) -> Unit,
    tipo: KeyboardType,
    accion: ImeAction,
    ocultar: Boolean = false,
    esError: Boolean = false,
    habilitado: Boolean = true,
    accionTrailing: (@Composable () -> Unit)? = null,
) {
    // Only the keyboard type and IME action are set and no keyboardActions are passed, so Next and
    // Done use the text field's default handling.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        modifier = Modifier.fillMaxWidth(),
        enabled = habilitado,
        label = { Text(etiqueta) },
        leadingIcon = { Icon(icono, contentDescription = null, tint = textoSuave) },
        trailingIcon = accionTrailing,
        isError = esError,
        // The transformation only changes what is displayed; onCambio still receives the real
        // typed text.
        visualTransformation = if (ocultar) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = tipo, imeAction = accion),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textoFuerte,
            unfocusedTextColor = textoFuerte,
            disabledTextColor = textoSuave,
            focusedContainerColor = superficieAlta,
            unfocusedContainerColor = superficieAlta,
            disabledContainerColor = superficieAlta.copy(alpha = 0.6f),
            focusedBorderColor = acento,
            unfocusedBorderColor = Color.Transparent,
            cursorColor = acento,
            focusedLabelColor = acento,
            unfocusedLabelColor = textoSuave,
        ),
    )
}

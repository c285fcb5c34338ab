/*
 * Shows a splash screen with a dark gradient backdrop, a centered logo, title and tagline, an
 * animated film strip, a loading caption and a footer, then calls onFin after 2200 ms.
 * SplashContent builds the layout and runs the timer. CintaDeVideo draws the strip. Its infinite
 * transition yields a fraction from 0 to 1 every 4800 ms, which is scaled to at most four frame
 * steps in pixels and applied as a leftward offset to the frame row.
 */
package com.jalrimex.digidrama

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ─── Splash ───────────────────────────────────────────────────────────────────

/** Pantalla de arranque: al terminar la espera abre MainActivity y se cierra. */
class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SplashContent {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }
}

@Composable
fun SplashContent(onFin: () -> Unit) {
    // The key Unit never changes, so the delay starts once, on first composition, and onFin runs
    // once; if the composable leaves composition before 2200 ms, the coroutine is cancelled and
    // onFin is not called.
    LaunchedEffect(Unit) { delay(2200); onFin() }

    // The root Box centers the Column, while the footer is aligned on its own so it stays at the
    // bottom without moving the centered content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f   to Color(0xFF071125),
                    0.5f to Color(0xFF050B1E),
                    1f   to Color(0xFF02070F)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The Column stacks logo, texts, spacers and strip in order, centered on both axes inside
        // the Box.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Logo
            Image(
                painter            = painterResource(R.drawable.logo_dm),
                contentDescription = null,
                modifier           = Modifier.size(200.dp),
                contentScale       = ContentScale.Fit
            )

            Spacer(Modifier.height(16.dp))

            // The title and the tagline below it are fixed strings, so they never change between
            // recompositions.
            Text("DigiDrama", color = Color.White,
                fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
            Text("Dramas cortos. Sin pausa.",
                color = Color(0xFF8B96AC), fontSize = 13.sp)

            Spacer(Modifier.height(36.dp))

            // Rollo de película horizontal animado
            CintaDeVideo()

            Spacer(Modifier.height(16.dp))
            Text("Cargando…", color = Color(0xFF56607A), fontSize = 12.sp)
        }

        // The footer is a direct child of the Box, so align(BottomCenter) applies here, and the
        // padding lifts it 32 dp from the bottom edge.
        Text("by Example Studio",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp),
            color = Color(0xFF56607A), fontSize = 11.sp)
    }
}

// ─── Rollo de película (cuadros en cinta horizontal) ─────────────────────────
// Cinta con agujeros en los bordes superior e inferior y una secuencia de
// cuadros que se desplaza en bucle hacia la izquierda.

@Composable
private fun CintaDeVideo() {
    // The accent tints both the frame gradients and the frame circles, scaled by each frame's
    // alpha factor.
    val acento    = Color(0xFF00E0FF)
    val bordeFilm = Color(0xFF1A2540)
    val fondoFrame = Color(0xFF0D1526)

    // The frame row draws numFrames + 2 frames, which is 10.
    val numFrames = 8
    val frameW    = 36.dp
    val frameH    = 28.dp
    val gap       = 4.dp
    val holeSize  = 4.dp
    // The band height leaves room for the hole rows at the top and bottom edges around the
    // centered 28 dp frames.
    val bandH     = 44.dp   // altura total del rollo
    val totalW    = 220.dp

    // Density converts dp to pixels because the offset lambda takes an IntOffset in pixels.
    val density = LocalDensity.current
    // Cada frame + gap en píxeles
    val stepPx = with(density) { (frameW + gap).toPx() }

    // The transition is remembered, so it keeps running across recompositions instead of
    // restarting.
    val infinite = rememberInfiniteTransition(label = "film")
    // offsetFrac is read during composition, so CintaDeVideo recomposes on every animation frame
    // and recomputes offsetPx. For example, at density 2.0 stepPx is 80, frac 0.5 gives -160, and
    // near frac 1 the offset approaches -320 before it restarts at 0.
    val offsetFrac by infinite.animateFloat(
        initialValue  = 0f,
        targetValue   = 1f,
        animationSpec = infiniteRepeatable(
            animation  = tween(4800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "filmScroll"
    )
    // Desplazamiento negativo → los frames entran por derecha y salen por izquierda
    // El offset debe reiniciarse exactamente cuando avanza un ciclo de brillos
    // (4 frames), por eso el desplazamiento va de 0 a 4 × stepPx
    val offsetPx = -(offsetFrac * 4 * stepPx).toInt()

    // clipToBounds and the rounded clip keep the shifted frame row from drawing outside the 220×44
    // dp band. The background comes after the clip, so the fill follows the rounded corners.
    Box(
        modifier = Modifier
            .width(totalW)
            .height(bandH)
            .clipToBounds()
            .clip(RoundedCornerShape(6.dp))
            .background(bordeFilm),
        contentAlignment = Alignment.TopStart
    ) {
        // Dots superiores (agujeros del borde largo superior)
        Row(
            modifier = Modifier.fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // Twelve 4 dp holes are spread by SpaceEvenly over the width left after 8 dp of
            // horizontal padding on each side.
            repeat(12) {
                Box(
                    Modifier
                        .size(holeSize)
                        .clip(RoundedCornerShape(1.dp))
                        .background(Color(0xFF050B1E))
                )
            }
        }

        // Dots inferiores
        Row(
            modifier = Modifier.fillMaxWidth()
                .align(Alignment.BottomStart)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // This bottom row mirrors the top one but is aligned to BottomStart.
            repeat(12) {
                Box(
                    Modifier
                        .size(holeSize)
                        .clip(RoundedCornerShape(1.dp))
                        .background(Color(0xFF050B1E))
                )
            }
        }

        // Fila de frames centrada en la banda
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .offset { IntOffset(offsetPx, 0) }
                .wrapContentWidth(Alignment.Start, unbounded = true),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Top
        ) {
            // Se dibujan dos frames extra para que el loop sea continuo
            repeat(numFrames + 2) { i ->
                val alpha = when (i % 4) {
                    // The alpha factors repeat every four frames, so frames 0, 4 and 8 use 0.40.
                    0    -> 0.40f
                    // For frame 1, the gradient top alpha is 0.30 × 0.70 = 0.21 and the circle
                    // alpha is 0.50 × 0.70 = 0.35.
                    1    -> 0.70f
                    2    -> 0.50f
                    else -> 0.60f
                }
                // Each 36×28 dp frame fades vertically from the tinted accent to fondoFrame. The
                // inner 8 dp box has a 4 dp corner radius, half its size, so it draws as a full
                // circle.
                Box(
                    modifier = Modifier
                        .size(frameW, frameH)
                        .clip(RoundedCornerShape(3.dp))
                        .background(
                            Brush.verticalGradient(
                                0f to acento.copy(alpha = 0.30f * alpha),
                                1f to fondoFrame
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // Círculo central
                    Box(
                        Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(acento.copy(alpha = 0.50f * alpha))
                    )
                }
            }
        }
    }
}

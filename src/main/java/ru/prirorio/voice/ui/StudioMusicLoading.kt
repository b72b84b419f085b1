/*
 * Draws an animated loading indicator: nine rounded bars whose heights follow a travelling sine
 * wave, then a caption and an optional percentage. One infinite transition moves a phase linearly
 * from 0 to 1 every 1450 ms. The canvas reads that phase as it draws, so the bars are redrawn as
 * the phase advances.
 */
package ru.prirorio.voice.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin

@Composable
fun StudioMusicLoading(
    label: String,
    progressPercent: Int?,
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "studio-music-loading")
    // Phase 1 and phase 0 give the same sine value once multiplied by 2π, so restarting at 0
    // causes no visible jump.
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1450, easing = LinearEasing)),
        label = "studio-music-wave"
    )
    val bars = 9
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("studio-music-loading"),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 30.dp)
        ) {
            val colors = listOf(studioViolet, Color(0xFF42D9B1), Color(0xFFFF5D8F))
            // Each bar gets an equal slot; the drawn bar is narrower and centred in it.
            val slotWidth = size.width / bars
            val barWidth = slotWidth * 0.46f
            repeat(bars) { index ->
                val wave = ((sin(phase.value * 2.0 * PI + index * 0.72) + 1.0) * 0.5).toFloat()
                // Heights span 24% to 92% of the canvas, so a bar never vanishes; at a wave of 0.5
                // on the 44 dp canvas that is 0.58 × 44 ≈ 25.5 dp.
                val barHeight = size.height * (wave * 0.68f + 0.24f)
                // Centres the bar vertically so that it grows up and down equally.
                val top = (size.height - barHeight) * 0.5f
                // Colours repeat every three bars, so bars 0, 3 and 6 share the first one, and a
                // corner radius of half the width fully rounds the ends.
                drawRoundRect(
                    color = colors[index % colors.size],
                    topLeft = androidx.compose.ui.geometry.Offset(
                        x = index * slotWidth + (slotWidth - barWidth) * 0.5f,
                        y = top
                    ),
                    size = androidx.compose.ui.geometry.Size(
                        width = barWidth,
                        height = barHeight
                    ),
                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(barWidth * 0.5f)
                )
            }
        }
        Text(
            text = label,
            color = studioText,
            fontSize = 14.sp
        )
        // With null, the percentage line is left out; otherwise the value is clamped, so 150 shows
        // "100%" and -5 shows "0%".
        if (progressPercent != null) {
            Text(
                text = "${progressPercent.coerceIn(0, 100)}%",
                modifier = Modifier.testTag("studio-music-loading-progress"),
                color = studioTextMuted,
                fontSize = 12.sp
            )
        }
    }
}

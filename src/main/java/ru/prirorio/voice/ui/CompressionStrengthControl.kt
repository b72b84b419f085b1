/*
 * Renders a row of numbered chips, one per CompressionStrength entry, with a caption naming the
 * entry that matches the current settings. It keeps no state of its own. The selection is
 * recomputed from settings on every recomposition. A tap passes onChanged a new settings value
 * built by the tapped entry, so the caller must store it and pass it back before the highlight
 * moves.
 */
package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.prirorio.voice.effects.CompressionStrength
import ru.prirorio.voice.effects.EffectSettings

@Composable
fun CompressionStrengthControl(settings: EffectSettings, onChanged: (EffectSettings) -> Unit) {
    // Null means no entry matches these settings; then no chip is selected and the caption
    // switches to a prompt.
    val strength = CompressionStrength.matching(settings)

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            if (strength == null) {
                "Сохранены прежние настройки · выберите степень сжатия"
            } else {
                "Степень сжатия · ${strength.label}"
            },
            fontSize = 12.sp,
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Chips show 1-based numbers while test tags use the 0-based index, so the third entry
            // shows 3 and is tagged compression-strength-2.
            CompressionStrength.entries.forEachIndexed { index, item ->
                FilterChip(
                    selected = strength == item,
                    onClick = { onChanged(item.applyTo(settings)) },
                    label = { Text((index + 1).toString()) },
                    modifier = Modifier.weight(1f).testTag("compression-strength-$index"),
                )
            }
        }
        Text("1 — мягко, 5 — плотно", fontSize = 11.sp)
    }
}

package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.prirorio.voice.effects.EffectParameterDisplay
import ru.prirorio.voice.effects.EffectSettings

/**
 * The master panel: while it is open, effect changes go to the master. Its limiter gain is the
 * master's level; social loudness renders the mix at the social target for playback and export.
 */
@Composable
internal fun MasterPanel(
    uiState: RecorderUiState,
    onSelectMaster: (Boolean) -> Unit,
    onMasterVolumeChange: (EffectSettings) -> Unit,
    onSocialLoudnessChange: (Boolean) -> Unit,
) {
    DisposableEffect(Unit) {
        onSelectMaster(true)
        onDispose { onSelectMaster(false) }
    }
    val master = uiState.masterEffects
    Text("Лимитер", fontWeight = FontWeight.Medium)
    EffectSlider("Усиление", master.limiterInputGainDb, 0f..18f, EffectParameterDisplay::decibels) {
        onMasterVolumeChange(master.copy(limiterInputGainDb = it))
    }
    Meter("Уровень выхода", uiState.outputPeakDb, (uiState.outputPeakDb + 60f) / 60f)
    Meter("Подавление лимитером", uiState.masterReductionDb, uiState.masterReductionDb / 12f)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Громкость для соцсетей (−14 LUFS)", fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = uiState.masterSocialLoudnessEnabled,
            onCheckedChange = onSocialLoudnessChange,
            modifier = Modifier.semantics { contentDescription = "Громкость для соцсетей" },
        )
    }
}

/** A meter line: its name and reading in decibels over a bar filled by [fill] (0..1). */
@Composable
private fun Meter(label: String, db: Float, fill: Float) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, fontSize = 12.sp, color = studioTextMuted, modifier = Modifier.weight(1f))
        Text(EffectParameterDisplay.decibels(db), fontSize = 12.sp, color = studioTextMuted)
    }
    LinearProgressIndicator(progress = { fill.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
}

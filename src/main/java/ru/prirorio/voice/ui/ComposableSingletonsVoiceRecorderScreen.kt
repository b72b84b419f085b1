package ru.prirorio.voice.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Cameraswitch
import androidx.compose.material.icons.rounded.Dashboard
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.FiberManualRecord
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is a fixed piece of UI that captures no state, so a single instance is shared by
 * every caller and never rebuilt on recomposition. Anything that needs screen state must stay out
 * of this object.
 */
internal object ComposableSingletonsVoiceRecorderScreen {
    /**
     * The RowScope receiver lets these lambdas fill slots that lay out their content in a row,
     * such as button content. Lambdas without a receiver fill plain slots, such as dialog titles
     * and bodies.
     */
    internal val lambdaMinus692900429: @Composable RowScope.() -> Unit = {
        Text(
            text = "Видео и аудио",
        )
    }

    internal val lambda980800601: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambdaMinus753524528: @Composable RowScope.() -> Unit = {
        Text(
            text = "Только видео",
        )
    }

    /**
     * The no-receiver Text lambdas suit dialog title and text slots, where no row layout applies.
     */
    internal val lambdaMinus1202048198: @Composable () -> Unit = {
            Text(
            text = "Связанное аудио",
        )
    }

    internal val lambdaMinus857402821: @Composable () -> Unit = {
            Text(
            text = "Аудио тоже удалить?",
        )
    }

    /**
     * This renders nothing. It fills a required slot with empty content instead of passing null.
     */
    internal val lambdaMinus1230074122: @Composable () -> Unit = {
        // Renders nothing
    }

    internal val lambdaMinus988303758: @Composable () -> Unit = {
            Text(
            text = "Экспорт проекта",
        )
    }

    internal val lambda1712235361: @Composable RowScope.() -> Unit = {
        Text(
            text = "Хорошо",
        )
    }

    internal val lambda1780059496: @Composable () -> Unit = {
            Text(
            text = "Экспорт завершён",
        )
    }

    internal val lambdaMinus870362544: @Composable RowScope.() -> Unit = {
        Text(
            text = "В одну дорожку",
        )
    }

    internal val lambda1483664014: @Composable RowScope.() -> Unit = {
        Text(
            text = "В разные дорожки",
        )
    }

    /**
     * The two string parts are joined into one text. They explain the one-track and
     * separate-tracks choices offered by the neighbouring button labels.
     */
    internal val lambda753522376: @Composable () -> Unit = {
        Text(
            text = "В одну — последовательно, по одной дорожке каждого типа. " + "В разные — параллельно, с начала проекта.",
        )
    }

    internal val lambda866673105: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отменить",
        )
    }

    internal val lambda1313544746: @Composable () -> Unit = {
            Text(
            text = "Импорт",
        )
    }

    internal val lambda45777107: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад",
        )
    }

    internal val lambda492648748: @Composable () -> Unit = {
            Text(
            text = "Создать Pad из аудиодорожки",
        )
    }

    internal val lambda623327766: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отменить",
        )
    }

    internal val lambda312999552: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambda1594463175: @Composable () -> Unit = {
            Text(
            text = "Видео для окна",
        )
    }

    /**
     * Modifier.weight works only inside RowScope. The label takes the leftover width, and the
     * start alignment keeps it at the leading edge, ahead of anything that follows in the row.
     */
    internal val lambda1928378299: @Composable RowScope.() -> Unit = {
        Text(
            modifier = Modifier.weight(1.0f),
            text = "Пустое окно",
            textAlign = TextAlign.Start,
        )
    }

    internal val lambda2123119092: @Composable () -> Unit = {
            Text(
            text = "Поднять слой",
        )
    }

    internal val lambda1764335029: @Composable () -> Unit = {
            Text(
            text = "Опустить слой",
        )
    }

    /**
     * The padding keeps the loading indicator away from the edges. The box fills its parent so the
     * indicator stays centred on screen.
     */
    internal val lambda158017194: @Composable () -> Unit = {
            Box(modifier = Modifier.fillMaxSize().padding(36.dp), contentAlignment = Alignment.Center) {
            // The null second argument is passed as given. Its meaning depends on
            // StudioMusicLoading.
            StudioMusicLoading("Загружаем Magic Voice", null)
        }

    }

    /**
     * The muted colour makes this cancel label look secondary next to the main action.
     */
    internal val lambda1256594529: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
            color = studioTextMuted,
        )
    }

    /**
     * The icon has a null contentDescription because the text beside it already names the action.
     * Screen readers would otherwise read the action twice.
     */
    internal val lambda1158587295: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.FiberManualRecord, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Начать запись",
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    /**
     * The icon is decorative for the same reason: the "Создать макет" text carries the label.
     */
    internal val lambda1058882610: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Dashboard,
            contentDescription = null,
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(
            text = "Создать макет",
        )
    }

    /**
     * Icon-only buttons need a contentDescription, since no text labels them. The white tint
     * assumes a dark background such as a camera preview.
     */
    internal val lambda2019256940: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.Cameraswitch,
            contentDescription = "Сменить камеру",
            tint = Color.White,
        )

    }

    internal val lambdaMinus50942416: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отменить",
            color = Color.White,
        )
    }

    internal val lambda1824179715: @Composable RowScope.() -> Unit = {
        Text(
            text = "В конец",
        )
    }

    internal val lambda454643653: @Composable RowScope.() -> Unit = {
        Text(
            text = "Новой дорожкой",
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
     * start edge.
     */
    internal val lambda897421229: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "Закрыть полный экран",
            tint = Color.White,
        )

    }

    /**
     * This label is the Unicode minus sign, not an ASCII hyphen. It matches the width of the "+"
     * on the paired control.
     */
    internal val lambda420333670: @Composable RowScope.() -> Unit = {
        Text(
            text = "−",
        )
    }

    internal val lambdaMinus1520820209: @Composable RowScope.() -> Unit = {
        Text(
            text = "+",
        )
    }

    /**
     * This has the same icon and description as the next lambda, but without a fixed size. It
     * takes the default icon size of its container. Keep the two separate if the sizes must
     * differ.
     */
    internal val lambdaMinus1114837652: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Dashboard,
            contentDescription = "Макет видео",
            tint = Color.White,
        )

    }

    /**
     * The fixed 24.dp size pins the icon size, whatever the container would otherwise apply.
     */
    internal val lambdaMinus554977208: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Dashboard,
            contentDescription = "Макет видео",
            modifier = Modifier.size(24.dp),
            tint = Color.White,
        )

    }

    /**
     * At 30.dp this is larger than the other overlay icons, which makes the expand control the
     * easiest to hit.
     */
    internal val lambdaMinus699822752: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.Fullscreen,
            contentDescription = "Развернуть видео",
            modifier = Modifier.size(30.dp),
            tint = Color.White,
        )

    }

    /**
     * The undo icon mirrors in right-to-left layouts. With no tint it keeps the colour from its
     * surrounding content, unlike the white overlay icons.
     */
    internal val lambdaMinus886537342: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.AutoMirrored.Rounded.Undo,
            contentDescription = "Отменить последнее изменение",
            modifier = Modifier.size(21.dp),
        )

    }

    internal val lambdaMinus273447778: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.SkipPrevious,
            contentDescription = "В начало",
        )

    }

    /**
     * The white tint matches the other overlay controls drawn over video.
     */
    internal val lambdaMinus1629174743: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.Stop,
            contentDescription = "Стоп",
            tint = Color.White,
        )

    }

    internal val lambda1815464456: @Composable RowScope.() -> Unit = {
        Text(
            text = "Лимитер",
        )
    }

    /**
     * The 12.sp size is shared by the compact preset actions (reset, rename, delete, save as
     * preset). Change them together to keep the row even.
     */
    internal val lambda648756344: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сбросить",
            fontSize = 12.sp,
        )
    }

    internal val lambdaMinus957196269: @Composable RowScope.() -> Unit = {
        Text(
            text = "Переименовать",
            fontSize = 12.sp,
        )
    }

    internal val lambdaMinus953006646: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
            fontSize = 12.sp,
        )
    }

    /**
     * Medium weight marks saving as the main action among the same-size preset actions.
     */
    internal val lambdaMinus1558857052: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сохранить как пресет",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }

    internal val lambda57635698: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сохранить",
        )
    }

    internal val lambdaMinus2047678732: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambdaMinus599494518: @Composable () -> Unit = {
            Text(
            text = "Название пресета",
        )
    }

    internal val lambdaMinus1379440742: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
        )
    }

    internal val lambdaMinus372370984: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambdaMinus402738158: @Composable () -> Unit = {
            Text(
            text = "Настройки дорожек сохранятся. Пресет исчезнет из библиотеки.",
        )
    }

    internal val lambda1385074548: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сбросить",
        )
    }

    /**
     * The arrows use 18.sp so the glyphs read at the size of neighbouring icons rather than body
     * text.
     */
    internal val lambdaMinus1760843389: @Composable RowScope.() -> Unit = {
        Text(
            text = "↑",
            fontSize = 18.sp,
        )
    }

    internal val lambda600468076: @Composable RowScope.() -> Unit = {
        Text(
            text = "↓",
            fontSize = 18.sp,
        )
    }

    internal val lambdaMinus2097999906: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сохранить WAV",
        )
    }

    internal val lambdaMinus2029409265: @Composable RowScope.() -> Unit = {
        Text(
            text = "Сохранить",
        )
    }

    internal val lambda42982560: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambda312230016: @Composable () -> Unit = {
            Text(
            text = "Название",
        )
    }

    internal val lambdaMinus931631783: @Composable RowScope.() -> Unit = {
        Text(
            text = "Переименовать",
        )
    }

    /**
     * The studioPlayhead colour marks this delete label as destructive. The permanent-delete icon
     * below uses the same colour.
     */
    internal val lambda1289314711: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
            color = studioPlayhead,
        )
    }

    internal val lambdaMinus649633327: @Composable () -> Unit = {
            Text(
            text = "Действия с проектом",
        )
    }

    internal val lambda1316926151: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
        )
    }

    internal val lambda20644632: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambdaMinus881293005: @Composable () -> Unit = {
            Text(
            text = "Удалить проект?",
        )
    }

    internal val lambda48256072: @Composable RowScope.() -> Unit = {
        Text(
            text = "Освободить",
        )
    }

    internal val lambdaMinus1248025447: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambda2145004212: @Composable () -> Unit = {
            Text(
            text = "Безопасно освободить место?",
        )
    }

    /**
     * This text promises specific cleanup rules: trash older than 7 days, unused files, and
     * preview cache, while finished exports and recent trash are kept. Keep it in line with
     * whatever the cleanup actually removes.
     */
    internal val lambda1107993811: @Composable () -> Unit = {
            Text(
            text = "Будут удалены кэш предпросмотра, проекты из корзины старше 7 дней и файлы, которые больше не используются ни одним проектом. Готовые экспорты и свежая корзина останутся. Отменить уже сделанное удаление фрагментов после очистки будет нельзя.",
        )
    }

    internal val lambdaMinus1220414007: @Composable RowScope.() -> Unit = {
        Text(
            text = "Удалить",
        )
    }

    internal val lambda1778271770: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отмена",
        )
    }

    internal val lambda876334133: @Composable () -> Unit = {
            Text(
            text = "Удалить окончательно?",
        )
    }

    /**
     * Icon-only actions like restore and permanent delete carry their own contentDescription,
     * because nothing else labels them.
     */
    internal val lambdaMinus490424472: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.Restore, 
            contentDescription = "Восстановить"
        )

    }

    internal val lambdaMinus178705505: @Composable () -> Unit = {
            Icon(
            imageVector = Icons.Rounded.DeleteForever, 
            contentDescription = "Удалить окончательно", 
            tint = studioPlayhead
        )

    }

    internal val lambda1455653921: @Composable RowScope.() -> Unit = {
        Text(
            text = "Готово",
        )
    }

    /**
     * The 18.dp icon and 12.sp text keep this button compact. The 5.dp spacer separates the
     * decorative icon from its label.
     */
    internal val lambda110540396: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Add, 
            contentDescription = null, 
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(5.dp))
        Text(
            text = "Новый проект",
            fontSize = 12.sp,
        )
    }
}

/*
 * Six pad timbres with Russian display labels; PadTables switches on each constant.
 */
package ru.prirorio.voice.pad

enum class PadTimbre(val label: String) {
    WARM("Тёплый"),
    AIR("Воздушный"),
    STRINGS("Струнный"),
    DARK("Глубокий"),
    VELVET("Шёлк"),
    MIST("Туман"),
}

package ru.prirorio.voice.pad

/** Настройки генератора аккомпанемента одного пэда. */
data class PadSettings(
    /** Имя пресета [PadTimbre]. */
    val timbre: String = "WARM",
    /** Ступени аккорда: от 1 до 8, без повторов. */
    val degrees: List<PadDegree> = listOf(PadDegree(degree = 1), PadDegree(degree = 5)),
    /** Базовая октава, 2..5. */
    val baseOctave: Int = 3,
    /** Громкость пэда, 0f..1f. */
    val level: Float = 0.20f,
) {
    init {
        // The timbre must exactly match a PadTimbre entry name, case included, so "warm" is
        // rejected.
        require(PadTimbre.entries.any { it.name == timbre })
        require(degrees.size in 1..8)
        // Duplicates are found by PadDegree equality, not by degree number alone.
        require(degrees.distinct().size == degrees.size)
        require(baseOctave in 2..5)
        require(level.isFinite() && level in 0f..1f)
    }
}

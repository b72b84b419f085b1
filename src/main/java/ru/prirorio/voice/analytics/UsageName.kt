/*
 * Lists the kinds of usage event; wire is the lowercase string placed in each event's JSON name
 * field.
 */
package ru.prirorio.voice.analytics

internal enum class UsageName(val wire: String) {

    APP_OPEN("app_open"),

    PROJECT_SNAPSHOT("project_snapshot"),

    PROJECT_DELETE("project_delete"),

    RECORD_DONE("record_done"),

    IMPORT_DONE("import_done"),

    EXPORT_START("export_start"),

    EXPORT_SUCCESS("export_success"),

    EXPORT_ERROR("export_error"),

    EFFECT_USE("effect_use"),

    LAYOUT_USE("layout_use"),

    PAD_USE("pad_use"),

    PLAY_START("play_start"),

}

package ru.prirorio.voice;

public final class R {

    private R() {}

    public static final class color {
        public static int launch_ink = 2131034171;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher = 2131165365;
        public static int launch_background = 2131165366;
        private drawable() {}
    }

    public static final class layout {
        public static int timeline_video_surface = 2131492915;
        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689502;
        public static int done = 2131689514;
        public static int language_english = 2131689570;
        public static int language_russian = 2131689571;
        public static int pad_chord_root = 2131689640;
        public static int pad_starting_chord = 2131689641;
        public static int panel_capture = 2131689642;
        public static int panel_export = 2131689643;
        public static int panel_processing = 2131689644;
        public static int settings_automatic_diagnostics = 2131689649;
        public static int settings_language = 2131689650;
        public static int settings_version = 2131689651;
        public static int tool_master = 2131689660;
        public static int tool_processing = 2131689661;
        public static int tool_settings = 2131689662;
        public static int tool_split = 2131689663;
        public static int tool_volume = 2131689664;
        private string() {}
    }

    public static final class style {
        public static int Theme_Voice = 2131755309;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;
        private xml() {}
    }
}

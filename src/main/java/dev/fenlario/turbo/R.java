package dev.fenlario.turbo;

public final class R {
    private R() {}
    public static final class color {
        public static int transparent = 0x7f06032a;
        private color() {}
    }
    public static final class id {
        private id() {}
        public static int app_bar = 2131361876;
        public static int toolbar = 2131362346;
        public static int turbo_error_container = 2131362361;
        public static int turbo_error_message = 2131362362;
        public static int turbo_error_refresh = 2131362363;
        public static int turbo_progress_container = 2131362364;
        public static int turbo_screenshot = 2131362365;
        public static int turbo_view = 2131362366;
        public static int turbo_webView_container = 2131362367;
    }
    public static final class layout {
        public static int turbo_error = 2131558540;
        public static int turbo_fragment_web = 2131558541;
        public static int turbo_fragment_web_bottom_sheet = 2131558542;
        public static int turbo_progress = 2131558543;
        public static int turbo_progress_bottom_sheet = 2131558544;
        public static int turbo_view = 2131558545;
        public static int turbo_view_bottom_sheet = 2131558546;
        private layout() {}
    }
    public static final class string {
        public static int turbo_error_message = 2131886358;
        public static int turbo_file_chooser_select = 2131886359;
        public static int turbo_file_chooser_select_multiple = 2131886360;
        private string() {}
    }
    public static final class xml {
        public static int file_provider_paths = 2132082688;
        private xml() {}
    }
}

package com.dalvevel.myappstore;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034158;
        public static int colorPrimary = 2131034159;
        public static int colorPrimaryDark = 2131034160;
        public static int purple_200 = 2131034842;
        public static int purple_500 = 2131034843;
        public static int purple_700 = 2131034844;
        public static int teal_200 = 2131034857;
        public static int teal_700 = 2131034858;
        public static int white = 2131034861;
        private color() {}
    }

    public static final class drawable {
        public static int button_selector = 2131165314;
        public static int ic_app_placeholder = 2131165320;
        public static int ic_launcher_background = 2131165325;
        public static int ic_launcher_foreground = 2131165326;
        private drawable() {}
    }

    public static final class id {
        public static int btnAction = 2131230818;
        public static int ivIcon = 2131230948;
        public static int layoutProgress = 2131230953;
        public static int loginButton = 2131230962;
        public static int pinEditText = 2131231059;
        public static int progressBar = 2131231064;
        public static int recyclerView = 2131231070;
        public static int swipeRefresh = 2131231153;
        public static int toolbar = 2131231189;
        public static int tvDescription = 2131231201;
        public static int tvName = 2131231202;
        public static int tvProgress = 2131231203;
        public static int tvVersion = 2131231204;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_pin = 2131427357;
        public static int item_app = 2131427374;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class style {
        public static int Base_Theme_MyAppStore = 2131755122;
        public static int Theme_MyAppStore = 2131755625;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int file_paths = 2131886082;
        private xml() {}
    }
}

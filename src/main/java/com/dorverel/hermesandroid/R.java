package com.dorverel.hermesandroid;

public final class R {
    private R() {}

    public static final class color {
        public static int hermes_accent = 0x7f010000;
        public static int hermes_accent_soft = 0x7f010001;
        public static int hermes_bg = 0x7f010002;
        public static int hermes_border = 0x7f010003;
        public static int hermes_card = 0x7f010004;
        public static int hermes_muted = 0x7f010005;
        public static int hermes_surface = 0x7f010006;
        public static int hermes_text = 0x7f010007;
        public static int hermes_transparent = 0x7f010008;
        private color() {}
    }

    public static final class dimen {
        public static int button_height = 0x7f020000;
        public static int radius_card = 0x7f020001;
        public static int radius_control = 0x7f020002;
        public static int space_1 = 0x7f020003;
        public static int space_2 = 0x7f020004;
        public static int space_3 = 0x7f020005;
        public static int space_4 = 0x7f020006;
        public static int space_5 = 0x7f020007;
        private dimen() {}
    }

    public static final class drawable {
        public static int icon_agent = 0x7f030000;
        public static int icon_back = 0x7f030001;
        public static int icon_channels = 0x7f030002;
        public static int icon_chat = 0x7f030003;
        public static int icon_check = 0x7f030004;
        public static int icon_devices = 0x7f030005;
        public static int icon_files = 0x7f030006;
        public static int icon_group = 0x7f030007;
        public static int icon_hub = 0x7f030008;
        public static int icon_image = 0x7f030009;
        public static int icon_jobs = 0x7f03000a;
        public static int icon_kanban = 0x7f03000b;
        public static int icon_login = 0x7f03000c;
        public static int icon_logs = 0x7f03000d;
        public static int icon_mcp = 0x7f03000e;
        public static int icon_models = 0x7f03000f;
        public static int icon_performance = 0x7f030010;
        public static int icon_plugins = 0x7f030011;
        public static int icon_search = 0x7f030012;
        public static int icon_settings = 0x7f030013;
        public static int icon_share = 0x7f030014;
        public static int icon_skills = 0x7f030015;
        public static int icon_terminal = 0x7f030016;
        public static int icon_tools = 0x7f030017;
        public static int icon_usage = 0x7f030018;
        public static int icon_widget = 0x7f030019;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int HermesButtonStyle = 0x7f050001;
        public static int HermesDialogTheme = 0x7f050002;
        public static int HermesEditTextStyle = 0x7f050003;
        private style() {}
    }
}

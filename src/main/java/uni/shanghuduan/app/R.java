package uni.shanghuduan.app;

public final class R {
    private R() {}

    public static final class style {
        private style() {}

        public static int DCloudActivityTheme = 0x7f1000a4;
        public static int DCloudActivityWithSPlashTheme = 0x7f1000a5;
        public static int DCloudSplashTheme = 0x7f1000a6;
        public static int DCloudTranslucentTheme = 0x7f1000a9;
    }
    public static final class drawable {
        private drawable() {}

        public static int icon = 0x7f0600d9;
        public static int splash = 0x7f060100;
        public static int splash_for_android11 = 0x7f060101;
    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001b;
        public static int dcloud_privacy_prompt_accept_button_text = 0x7f0f0115;
        public static int dcloud_privacy_prompt_message = 0x7f0f0117;
        public static int dcloud_privacy_prompt_refuse_button_text = 0x7f0f0118;
        public static int dcloud_privacy_prompt_title = 0x7f0f0119;
    }
}

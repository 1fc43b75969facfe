package ca.pelsara.dradatro;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg = 2131099681;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131230842;
        public static int ic_logo = 2131230948;
        public static int rn_edit_text_material = 2131231106;

        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427395;
        public static int react_native_inspector_proxy_port = 2131427396;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820573;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int SplashTheme = 2131886516;

        private style() {
        }
    }
}

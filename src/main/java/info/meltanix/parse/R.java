package info.meltanix.parse;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837543;
    }

    public static final class id {
        public static final int Emails = 2131361839;
        public static final int Password = 2131361840;
    }

    public static final class layout {
        public static final int login = 2130903043;
    }

    public static final class string {
        public static final int invalid_login = 2130968577;
        public static final int login_title = 2130968576;
        public static final int password = 2130968579;
        public static final int successful_login = 2130968578;
        public static final int verify_account = 2130968580;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131034112;
        public static final int AppTheme = 2131034113;
    }
}

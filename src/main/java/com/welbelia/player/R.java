package com.welbelia.player;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bk_splash=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int kp_close=0x7f020002;
        public static final int kp_notification_bg_portrait=0x7f020003;
        public static final int kp_spinner_bg=0x7f020004;
        public static final int splash=0x7f020005;
    }
    public static final class id {
        public static final int button1=0x7f060003;
        public static final int editText1=0x7f060002;
        public static final int image=0x7f060006;
        public static final int layout_notice=0x7f060005;
        public static final int layout_root=0x7f060004;
        public static final int layout_text=0x7f060007;
        public static final int linearLayout1=0x7f060000;
        public static final int text=0x7f060009;
        public static final int textView1=0x7f060001;
        public static final int title=0x7f060008;
    }
    public static final class layout {
        public static final int keyboard_input=0x7f030000;
        public static final int kiipnotification=0x7f030001;
    }
    public static final class string {
        public static final int appId=0x7f040003;
        public static final int app_name=0x7f040000;
        public static final int flurryKey=0x7f040001;
        public static final int releaseId=0x7f040004;
        public static final int userId=0x7f040002;
    }
    public static final class style {
        public static final int Theme_Dialog_Translucent=0x7f050000;
        public static final int Theme_Player=0x7f050001;
    }
}

package com.welbelia.common;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int bk_splash = 2130837504;
		public static final int icon = 2130837505;
		public static final int kp_close = 2130837506;
		public static final int kp_notification_bg_portrait = 2130837507;
		public static final int kp_spinner_bg = 2130837508;
		public static final int splash = 2130837509;
	}

	public static final class id {
		public static final int button1 = 2131099651;
		public static final int editText1 = 2131099650;
		public static final int image = 2131099654;
		public static final int layout_notice = 2131099653;
		public static final int layout_root = 2131099652;
		public static final int layout_text = 2131099655;
		public static final int linearLayout1 = 2131099648;
		public static final int text = 2131099657;
		public static final int textView1 = 2131099649;
		public static final int title = 2131099656;
	}

	public static final class layout {
		public static final int keyboard_input = 2130903040;
		public static final int kiipnotification = 2130903041;
	}

	public static final class string {
		public static final int app_name = 2130968576;
		public static final int flurryKey = 2130968577;
		public static final int userId = 2130968578;
		public static final int appId = 2130968579;
		public static final int releaseId =  2130968580;
	}

	public static final class style {
		public static final int Theme_Dialog_Translucent = 2131034112;
		public static final int Theme_Player = 2131034113;
	}

}

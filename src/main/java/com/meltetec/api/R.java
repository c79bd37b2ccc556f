package com.meltetec.api;

public final class R {
	
	public static final class layout {
		public static final int activity_login = 2130903071;
		public static final int fragment_oauth = 2130903086;
	}

	public static final class id {
		public static final int oauth_view = 2131492993;
		public static final int progressBar = 2131493077;
		public static final int webView = 2131493078;
	}
	public static final class string {
		public static final int app_name = 2131034173;
		public static final int dialog_message_connection_error = 2131034200;
		public static final int dialog_title_connection_error = 2131034213;
		public static final int dialog_title_login_error = 2131034221;
	}

	public static final class style {
		public static final int AppBaseTheme = 2131230731;
		public static final int AppTheme = 2131230863;
	}

	public static final class color {
		public static final int mc_base_blue = 2131427418;
		public static final int mc_base_gray = 2131427419;
		public static final int mc_base_green = 2131427420;
		public static final int mc_base_red = 2131427421;
		public static final int mc_base_yellow = 2131427422;
		public static final int mc_dark_blue = 2131427423;
		public static final int mc_dark_gray = 2131427424;
		public static final int mc_dark_green = 2131427425;
		public static final int mc_light_blue = 2131427426;
		public static final int mc_light_gray = 2131427427;
		public static final int mc_light_green = 2131427428;
		public static final int mc_light_red = 2131427429;
		public static final int mc_med_blue = 2131427430;
		public static final int mc_med_gray = 2131427431;
		public static final int mc_med_green = 2131427432;
		public static final int mc_soft_gray = 2131427433;
	}

}

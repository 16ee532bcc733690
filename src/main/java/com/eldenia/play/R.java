package com.eldenia.play;

public final class R {
	public static final class mipmap {
		public static final int ic_launcher = 2130837504;
	}

	public static final class drawable {
		public static final int ic_launcher = 2130771968;
		public static final int ic_launcher_foreground = 2130771969;
		public static final int mascot_icon = 2130771970;
	}

	public static final class style {
		public static final int Theme_EldeNia = 2130903040;
	}
}

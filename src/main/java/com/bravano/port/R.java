package com.bravano.port;

// Resource ids for the manifest's @string/, @drawable/, @mipmap/, @color/
// and @style/ references.
public final class R {
    private R() {}

    public static final class string {
	public static int app_name = 0x7f040000;
	private string() {}
    }

    public static final class drawable {
	public static int ic_launcher_foreground = 0x7f020000;
	private drawable() {}
    }

    public static final class mipmap {
	public static int ic_launcher = 0x7f030000;
	private mipmap() {}
    }

    public static final class color {
	public static int ic_launcher_background = 0x7f010000;
	private color() {}
    }

    public static final class style {
	public static int FpTheme = 0x7f050000;
	private style() {}
    }
}

package de.lorvoro.neuesleben;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_benachrichtigung = 2131034112;
    public static int ic_launcher_background = 2131034119;
    public static int ic_launcher_foreground = 2131034120;
  }

  public static final class font {
    private font() {}

    public static int atkinson_bold = 2131099648;
    public static int atkinson_regular = 2131099649;
    public static int source_serif4 = 2131099650;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class string {
    private string() {}

    public static int app_kurzname = 2131427329;
    public static int app_name = 2131427330;
    public static int kanal_erinnerung = 2131427345;
    public static int kanal_erinnerung_text = 2131427346;
    public static int kanal_hinweise = 2131427347;
    public static int kanal_hinweise_text = 2131427348;
    public static int kanal_vollbild = 2131427349;
    public static int kanal_vollbild_text = 2131427350;
  }

  public static final class style {
    private style() {}

    public static int Theme_NeuesLeben = 2131492872;
  }

  public static final class xml {
    private xml() {}

    public static int dateien = 2131623936;
  }
}

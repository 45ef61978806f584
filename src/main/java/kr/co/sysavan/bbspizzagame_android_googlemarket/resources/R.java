package kr.co.sysavan.bbspizzagame_android_googlemarket.resources;

public final class R {
  private R() {}

  public static final class color {
    public static final int defaultNotificationColor = 2131034352;

    private color() {}
  }

  public static final class xml {
    public static final int network_security_config = 2131886080;

    private xml() {}
  }
}

package com.soltario.pdfgenerator;

public final class R {
  private R(){}

  /**
   * String Constants
   */
  public static final class string{
    public static final int app_name = 0x7f0b001c;
    private string(){}
  }
}

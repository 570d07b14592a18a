/*
 * Builds three constant strings at class initialisation from bytes packed inside integer literals,
 * so the text never appears as a literal in the class. Each field is filled by an anonymous object
 * whose toString writes one byte per step and is called once, at once; the object is then dropped
 * and only the resulting string is kept.
 */
package com.teltatec.signalssdk;

public final class EncodedStrings {

  public static final String first = new Object() {
    // Scratch holder reused for every byte; each assignment is read only by the shift on the line
    // after it and means nothing once that byte is written.
    int value;
    public String toString() {
      // The array length equals the number of byte steps below, so adding or removing a step
      // without changing the size leaves a trailing zero byte or throws
      // ArrayIndexOutOfBoundsException.
      byte[] buffer = new byte[18 + 1];
      value = -2104283320;
      // The unsigned shift moves the wanted bits to the bottom and the byte cast keeps only the
      // lowest eight, so the literal and the shift count have to change together to alter this
      // character.
      buffer[0] = (byte) (value >>> 11);
      value = 1379168620;
      buffer[0 + 1] = (byte) (value >>> 12);
      value = 619022750;
      buffer[1 + 1] = (byte) (value >>> 18);
      value = -729908919;
      buffer[2 + 1] = (byte) (value >>> 8);
      value = 416485175;
      buffer[3 + 1] = (byte) (value >>> 14);
      value = 78371847;
      buffer[4 + 1] = (byte) (value >>> 15);
      value = -932523749;
      buffer[5 + 1] = (byte) (value >>> 13);
      value = -1363343410;
      buffer[6 + 1] = (byte) (value >>> 21);
      value = 1217807682;
      buffer[7 + 1] = (byte) (value >>> 14);
      value = 1288865534;
      buffer[8 + 1] = (byte) (value >>> 22);
      value = 360524597;
      buffer[9 + 1] = (byte) (value >>> 10);
      value = 2072385963;
      buffer[10 + 1] = (byte) (value >>> 3);
      value = 835358453;
      buffer[11 + 1] = (byte) (value >>> 23);
      value = 812366113;
      buffer[12 + 1] = (byte) (value >>> 2);
      value = 123504968;
      buffer[13 + 1] = (byte) (value >>> 2);
      value = 863026786;
      buffer[14 + 1] = (byte) (value >>> 16);
      value = -1872346428;
      buffer[15 + 1] = (byte) (value >>> 1);
      value = 231522022;
      buffer[16 + 1] = (byte) (value >>> 14);
      value = -954621022;
      buffer[17 + 1] = (byte) (value >>> 11);
      // The bytes are decoded with the platform default charset, so bytes outside ASCII could give
      // different text on different runtimes.
      return new String(buffer);
    }
  }.toString();

  /**
   * Built the same way as first, with twelve byte steps filling the buffer.
   */
  public static final String second = new Object() {
    int value;
    public String toString() {
      byte[] buffer = new byte[11 + 1];
      value = -1434839292;
      buffer[0] = (byte) (value >>> 21);
      value = -626572390;
      buffer[0 + 1] = (byte) (value >>> 19);
      value = -537629253;
      buffer[1 + 1] = (byte) (value >>> 5);
      value = -217248123;
      buffer[2 + 1] = (byte) (value >>> 20);
      value = -1271962822;
      buffer[3 + 1] = (byte) (value >>> 8);
      value = 712495154;
      buffer[4 + 1] = (byte) (value >>> 21);
      value = -1787311076;
      buffer[5 + 1] = (byte) (value >>> 6);
      value = 314735068;
      buffer[6 + 1] = (byte) (value >>> 19);
      value = -1364696130;
      buffer[7 + 1] = (byte) (value >>> 21);
      value = 1925491465;
      buffer[8 + 1] = (byte) (value >>> 5);
      value = 1358111715;
      buffer[9 + 1] = (byte) (value >>> 7);
      value = 850701169;
      buffer[10 + 1] = (byte) (value >>> 17);
      return new String(buffer);
    }
  }.toString();

  /**
   * Built the same way as first, with seven byte steps filling the buffer.
   */
  public static final String third = new Object() {
    int value;
    public String toString() {
      byte[] buffer = new byte[6 + 1];
      value = 609828619;
      buffer[0] = (byte) (value >>> 14);
      value = -1746044164;
      buffer[0 + 1] = (byte) (value >>> 13);
      value = 1765715414;
      buffer[1 + 1] = (byte) (value >>> 24);
      value = -1106708348;
      buffer[2 + 1] = (byte) (value >>> 1);
      value = -596793696;
      buffer[3 + 1] = (byte) (value >>> 13);
      value = 90653514;
      buffer[4 + 1] = (byte) (value >>> 4);
      value = -1720305123;
      buffer[5 + 1] = (byte) (value >>> 23);
      return new String(buffer);
    }
  }.toString();

}

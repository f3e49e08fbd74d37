/*
 * Returns its argument unchanged; no text is translated.
 */
package unnamed;

public final class Localizer
{
  public static String localize(String l)
  {
    return l;
  }
}

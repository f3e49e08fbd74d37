/*
 * The soft-key bar and the options menu. SKELETON: still to be written.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CommandMenu
{
  public CommandMenu(MainCanvas canvas) {}
  public final void setLabels(String left, String right, int menu) {}
  public final void reset() {}
  public final void handleKey(int key) {}
  public final void paint(Graphics g) {}
  public static void Handler1(byte[] data) {}
}

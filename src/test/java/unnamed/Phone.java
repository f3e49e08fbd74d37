/*
 * The test harness: starts the MIDlet in MicroEmulator as a phone does, in this JVM, and works it
 * as a user does (keys on the canvas, fields and commands of the forms).
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import movachat.MovaChat;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import static org.junit.Assert.assertTrue;

public class Phone
{
  // the raw codes of MicroEmulator's default device first, then the others KeyMapper knows
  private static final int[] RAW = { -1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, -8, -10, -11, -16, -23 };

  public static MainCanvas canvas;
  public static MovaChat midlet;

  // starts the MIDlet once per JVM and waits for its canvas; unless connect, it stays offline
  public static void start(boolean connect)
  {
    if (midlet != null)
      return;
    Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/movachat.jad", "movachat.MovaChat" });
    if (!connect)
      AppController.getInstance().stopConnecting(); // AppController.start waits 1.5 s before it connects
    await(() -> MainCanvas.movaChat != null && MainCanvas.movaChat.mainVisible());
    canvas = AppController.getInstance().app;
    midlet = MainCanvas.movaChat;
  }

  // the server stand-in in this JVM, with its settings as "name=value"; start it before the MIDlet
  public static stubs.Server startServer(String[] settings) throws java.io.IOException
  {
    return stubs.Server.start(settings);
  }

  public static boolean waitUntil(BooleanSupplier c, long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (!c.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        return false;
      try { Thread.sleep(20); } catch (InterruptedException e) {}
    }
    return true;
  }

  public static void await(BooleanSupplier c)
  {
    assertTrue("timed out", waitUntil(c, 10000));
  }

  // presses the raw key that KeyMapper turns into the app key code
  public static void press(int key)
  {
    int raw = raw(key);
    onPhone(() -> canvas.keyPressed(raw));
  }

  // the key held down: the phone repeats it
  public static void hold(int key)
  {
    int raw = raw(key);
    onPhone(() -> canvas.keyRepeated(raw));
  }

  // runs this on MicroEmulator's event thread, where the window's keys and the canvas's paint run,
  // and waits until it has run
  private static void onPhone(Runnable r)
  {
    boolean[] done = { false };
    midlet.getDisplay().callSerially(() ->
    {
      try { r.run(); } finally { done[0] = true; }
    });
    await(() -> done[0]);
  }

  private static int raw(int key)
  {
    for (int i = 0; i < RAW.length; i++)
    {
      int action = 0;
      try { action = canvas.getGameAction(RAW[i]); } catch (Exception e) {}
      if (KeyMapper.translateKey(RAW[i], action) == key)
        return RAW[i];
    }
    throw new IllegalArgumentException("no raw key for " + key);
  }

  public static Displayable current()
  {
    return midlet.getDisplay().getCurrent();
  }

  // Display.setCurrent takes effect later, on MicroEmulator's event thread
  public static void show(Displayable d)
  {
    if (current() == d)
      return;
    midlet.getDisplay().setCurrent(d);
    await(() -> current() == d);
  }

  // types into the TextField of the current Form that has this label
  public static void fill(String label, String text)
  {
    Form f = (Form) current();
    for (int i = 0; i < f.size(); i++)
      if (f.get(i) instanceof TextField && label.equals(f.get(i).getLabel()))
      {
        ((TextField) f.get(i)).setString(text);
        return;
      }
    throw new IllegalArgumentException("no field " + label);
  }

  // fires the command of the current Displayable that has this label, as the phone does
  public static void fire(String label)
  {
    Displayable d = current();
    Vector cmds = (Vector) call(d, "getCommands");
    for (int i = 0; i < cmds.size(); i++)
    {
      Command c = (Command) cmds.elementAt(i);
      if (label.equals(c.getLabel()))
      {
        ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
        return;
      }
    }
    throw new IllegalArgumentException("no command " + label);
  }

  // chooses the command with this label from MicroEmulator's Menu of the current Displayable, as
  // its window does, and waits until the phone has run the screen changes that follow
  public static void fireFromMenu(String label)
  {
    Displayable d = current();
    CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
    await(() -> current() != d);
    List menu = (List) current();
    for (int i = 0; i < menu.size(); i++)
      if (menu.getString(i).equals(label))
        menu.setSelectedIndex(i, true);
    CommandListener choice = (CommandListener) call(menu, "getCommandListener");
    // on the event thread, as from the window's keys: the Menu reads its choice before the screen
    // it shows again redoes the Menu's items
    onPhone(() -> choice.commandAction(List.SELECT_COMMAND, menu));
    onPhone(() -> {}); // the screen changes that the choice queued
  }

  // the text of the Alert that comes on the screen, or null when none comes
  public static String alert()
  {
    waitUntil(() -> current() instanceof Alert, 2000);
    Displayable d = current();
    return d instanceof Alert ? ((Alert) d).getString() : null;
  }

  // the text of the alert bubble, or null when it is hidden
  public static String bubble()
  {
    return canvas.alertBubble.hidden ? null : (String) field(canvas.alertBubble, "text");
  }

  // the text of the open Dialog, or null when none is open
  public static String dialog()
  {
    return canvas.screenState != 3 ? null : (String) field(canvas.dialog, "message");
  }

  public static Object field(Object o, String name)
  {
    try
    {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static Object call(Displayable d, String name)
  {
    try
    {
      Method m = Displayable.class.getDeclaredMethod(name);
      m.setAccessible(true);
      return m.invoke(d);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
}

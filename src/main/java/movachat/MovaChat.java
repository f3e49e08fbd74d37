/*
 * The MIDlet: builds the canvas, the forms and the lists, restores the saved settings and
 * credentials, shows the splash and starts the connection to the server.
 */
package movachat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.BuddyList;
import unnamed.ChatList;
import unnamed.ContactList;
import unnamed.CredentialStore;
import unnamed.MainCanvas;
import unnamed.ScreenController;
import unnamed.ServiceList;

public final class MovaChat extends MIDlet implements Runnable
{
  public ScreenController forms;
  public ServiceList serviceList;
  public BuddyList buddyList;
  public ContactList contactList;
  public ChatList chatList;
  // the sender id of the user's own chat messages: no buddy's, and not the -1 of notices
  public int myBuddyId = -2;
  public String myName = "";

  private MainCanvas canvas = null;

  protected void startApp()
  {
    if (canvas != null)
    {
      displayMain();
      return;
    }
    MainCanvas.setMovaChat(this);
    canvas = new MainCanvas();
    forms = new ScreenController(canvas);
    serviceList = new ServiceList();
    buddyList = new BuddyList(canvas);
    contactList = new ContactList(canvas);
    chatList = new ChatList(canvas);
    AppController controller = AppController.getInstance();
    controller.app = canvas;
    try
    {
      controller.applySavedSettings(CredentialStore.loadNumbers());
    }
    catch (Exception e) {}
    try
    {
      CredentialStore.loadSettings();
    }
    catch (Exception e) {}
    displayMain();
    canvas.start();
    new Thread(this).start();
  }

  // AppController.start keeps the splash up for a while before it connects
  public void run()
  {
    AppController.getInstance().start();
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  public Display getDisplay()
  {
    return Display.getDisplay(this);
  }

  public void displayMain()
  {
    displayMain(true);
  }

  // shows the canvas again; refresh redoes the current screen's soft keys and contents
  public void displayMain(boolean refresh)
  {
    getDisplay().setCurrent(canvas);
    if (refresh)
      canvas.refreshScreen();
  }

  public boolean mainVisible()
  {
    return getDisplay().getCurrent() == canvas;
  }

  public void exitMIDlet()
  {
    destroyApp(true);
    notifyDestroyed();
  }
}

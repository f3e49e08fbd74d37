package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.answerDialog;
import static unnamed.AccountJobsTest.awaitBubble;
import static unnamed.AccountJobsTest.createAccount;
import static unnamed.AccountJobsTest.menu;
import static unnamed.AccountJobsTest.pastSplash;
import static unnamed.AccountJobsTest.registerOther;
import static unnamed.AccountJobsTest.title;

// No server, HTTP mode, a lost connection, server restarts with settings
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionJobsTest
{
  private static final String BILLING = "You will need to provide billing information to continue to use the service uninterrupted.  Would you like to provide this information now?";
  private static final String LOST = "Connection to the MovaMessenger server has been lost.";
  private static stubs.Server server;
  private static ScreenController forms;
  private static AppController ac = AppController.getInstance();
  // what the MIDlet asked of the phone: URLs to open, and "exit"
  private static Vector asked = new Vector();
  private static MIDletContext context;

  @BeforeClass
  public static void start()
  {
    Phone.start(true); // no server yet
    forms = Phone.midlet.forms;
    context = MIDletBridge.getMIDletContext(Phone.midlet);
    MicroEmulator phone = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class }, (p, m, a) -> {
      if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed"))
        asked.addElement(m.getName().equals("notifyDestroyed") ? "exit" : a[0]);
      else if (!m.getName().equals("destroyMIDletContext"))
        try
        {
          return m.invoke(phone, a);
        }
        catch (InvocationTargetException e)
        {
          throw e.getCause();
        }
      return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }));
  }

  // the MIDlet opened the URL and exited; the phone starts it again: one JVM cannot, so the exited
  // MIDlet comes back with its state
  private static void openedAndExited(String url)
  {
    Phone.await(() -> asked.contains("exit"));
    assertEquals(url, asked.elementAt(0));
    asked.removeAllElements();
    MIDletBridge.registerMIDletContext(context);
    Phone.midlet.displayMain();
  }

  // a new server; the stand-in keeps nothing, so the account and its service are made again
  private static void restart(String setting) throws Exception
  {
    server.stop();
    Phone.await(() -> !ac.netConnected);
    server = null;
    for (int i = 0; server == null; i++) // the old ports close a moment after stop()
      try
      {
        server = Phone.startServer(new String[] { setting });
      }
      catch (java.net.BindException e)
      {
        if (i == 100)
          throw e;
        Thread.sleep(20);
      }
    Peer other = registerOther("dana1");
    other.send(Peer.packet("add-service", -1, new String[] { "type", "MSN", "name", "dana@x.com", "password", "dpass1" }));
    other.read("service");
  }

  // the buddy list offers Connect (right soft key) after a lost connection
  private static void connectAgain()
  {
    Phone.await(() -> Phone.midlet.mainVisible() && Phone.canvas.screenState == 2 && Phone.canvas.contactsScreen.connecting);
    Phone.press(37);
  }

  @Test
  public void t1_connectionFailed() throws Exception
  {
    Phone.await(title("Connection Failed"));
    Phone.fire("Ok");
    openedAndExited("http://mm2.messenger.example/about/client_failure");
    server = Phone.startServer(new String[0]);
  }

  @Test
  public void t2_http()
  {
    pastSplash();
    menu("Settings");
    Phone.await(title("Settings"));
    forms.getConnectionChoice().setSelectedIndex(1, true);
    Phone.fire("Ok");
    menu("Connect");
    createAccount("dana@example.com", "dana1");
    assertNotNull(Phone.field(Phone.field(ac, "network"), "httpOutput"));
    ServiceJobsTest.addService(0, "dana@x.com", "dpass1"); // MSN
    Phone.await(() -> Phone.midlet.serviceList.size() == 1 && Phone.midlet.serviceList.getAt(0).connected);
    // the buddy is the user's own MSN id: the stand-in relays what is sent to it back
    menu("Add Buddy");
    Phone.await(() -> Phone.current() == forms.getBuddyNetworkList());
    Phone.fire("Ok");
    Phone.await(title("Add Buddy"));
    Phone.fill("Name", "dana@x.com");
    Phone.fire("Ok");
    answerDialog("Allow the user dana@x.com (MSN) to add you to their buddy list?");
    Phone.await(() -> Phone.midlet.buddyList.sortedBuddies.size() == 1 && Phone.midlet.buddyList.getSortedBuddy(0).isOnline());
    Buddy me = Phone.midlet.buddyList.getSortedBuddy(0);
    for (int i = 0; i < 3 && Phone.canvas.contactsScreen.getSelectedBuddy() != me; i++)
      Phone.press(34);
    Phone.await(() -> Boolean.TRUE.equals(Phone.field(Phone.canvas.contactsScreen, "hasChat"))); // as the next paint has it
    Phone.press(37); // Chat
    Phone.await(() -> Phone.canvas.screenId == 5);
    Phone.press(37); // write
    Phone.await(() -> Phone.current() instanceof TextBox);
    ((TextBox) Phone.current()).setString("hello over HTTP");
    Phone.fire("Send");
    Phone.await(() -> {
      MessageBuffer chat = Phone.midlet.chatList.getChatById(me.contactId);
      for (int i = 0; chat != null && i < chat.size(); i++)
        if (chat.get(i).senderId == me.contactId && chat.get(i).text.equals("hello over HTTP"))
          return true;
      return false;
    });
    assertTrue(ac.httpMode);
    Phone.press(38); // back to the buddy list
  }

  @Test
  public void t3_lostConnection() throws Exception
  {
    NetworkController before = (NetworkController) Phone.field(ac, "network");
    ((NetworkReader) Phone.field(before, "reader")).close(); // the connection breaks
    Phone.await(() -> Phone.field(ac, "network") != before && ((NetworkController) Phone.field(ac, "network")).ready
        && !((Boolean) Phone.field(ac, "manualLogin")));
    assertTrue(ac.loggedIn); // logged in again by itself, nothing said
    assertNull(Phone.bubble());
    server.stop(); // now it cannot come back: reported
    awaitBubble(LOST);
    assertFalse(ac.loggedIn);
    assertTrue(Phone.canvas.contactsScreen.connecting);
  }

  @Test
  public void t4_billing() throws Exception
  {
    restart("trialDays=0");
    connectAgain(); // logs in with the saved credentials; the trial has run out
    answerDialog(BILLING);
    List types = forms.getPaymentTypeList();
    Phone.await(() -> Phone.current() == types);
    types.setSelectedIndex(0, true);
    Phone.fire("Ok");
    Phone.await(title("SMS Payment"));
    Phone.fill("Mobile Number", "555");
    Phone.fire("Ok");
    assertEquals("Please provide a valid mobile number.", Phone.alert());
    Phone.show(forms.getSmsPaymentForm());
    Phone.fill("Mobile Number", "5551234");
    Phone.fire("Ok");
    awaitBubble("The payment by SMS from 5551234 was not accepted: the account stays unpaid.");
    // the next login asks again: the credit card this time
    Phone.press(33);
    menu("Log Out");
    answerDialog("Are you sure you want to log out?");
    menu("Log In");
    Phone.await(title("Login & Password"));
    Phone.fire("Login");
    answerDialog(BILLING);
    Phone.await(() -> Phone.current() == types);
    types.setSelectedIndex(1, true);
    Phone.fire("Ok");
    Phone.await(title("Credit Card Payment"));
    Phone.fill("Card Number", "411111111"); // MicroEmulator takes no more than an int in a NUMERIC field
    Phone.fill("Owner Name", "Dana");
    Phone.fire("Ok");
    assertEquals("Please provide the expiry date.", Phone.alert());
    Phone.show(forms.getCreditCardPaymentForm());
    Phone.fill("Expiry Date", "12/30");
    Phone.fire("Ok");
    awaitBubble("The payment with the card ending 1111 was not accepted: the account stays unpaid.");
  }

  @Test
  public void t5_update() throws Exception
  {
    restart("minVersion=9.0.0");
    connectAgain(); // the login says the version, 2.0.0, is old
    Phone.await(title("Update Version"));
    Phone.fire("Ok");
    openedAndExited("http://messenger.example/jad/2");
  }
}

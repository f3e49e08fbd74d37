/*
 * Drives the MIDlet's chat features through emulated key presses and soft keys, then checks both
 * what the phone shows and what the peer bob receives from the server. Setup reuses
 * BuddyJobsTest.start, so the static peers bob, bobMsn, aliceOnMsn and the urls vector are shared
 * with that class. Tests run in name order and depend on state left by earlier ones: bob is away
 * from t1 onward, and t5 disconnects alice's MSN service before the SMS tests run. Every test
 * first returns to the buddy list through back().
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.AccountJobsTest.menu;
import static unnamed.BuddyJobsTest.*;

// Alice (the MIDlet) chats with bob (a Peer); the same start as BuddyJobsTest
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatJobsTest
{
  @BeforeClass
  public static void phone() throws Exception
  {
    // Starts the server and the phone and logs alice in, then waits until Dave and Bobby show
    // online; the helpers imported from BuddyJobsTest rely on the statics this fills.
    BuddyJobsTest.start();
  }

  @Before
  public void home()
  {
    // Tests leave chat screens, text boxes or dialogs open, so each one first returns to the buddy
    // list.
    back();
  }

  private static MessageBuffer chat(String alias)
  {
    // Finds the buddy by alias in the sorted list, then its chat by contactId; a missing alias
    // throws NullPointerException here.
    return Phone.midlet.chatList.getChatById(buddy(alias).contactId);
  }

  // the newest message of a chat
  private static String last(MessageBuffer m)
  {
    // Index 0 is the newest entry: t5 reads older lines at indexes 1 and 2.
    return m.get(0).text;
  }

  // opens the chat of this row with the Chat soft key
  private static void open(String label)
  {
    select(label);
    // Key 37 opens the chat only once the contacts screen has set hasChat; pressing earlier would
    // act as a different soft key.
    Phone.await(() -> Boolean.TRUE.equals(Phone.field(Phone.canvas.contactsScreen, "hasChat")));
    Phone.press(37);
    // Screen id 5 is the chat view, the same id '*' leads to in t1.
    assertEquals(5, Phone.canvas.screenId);
  }

  // Write, type, Send
  private static void write(String text)
  {
    // On the chat view, key 37 is Write; the wait covers the asynchronous switch to the TextBox.
    Phone.press(37);
    Phone.await(() -> Phone.current() instanceof TextBox);
    ((TextBox) Phone.current()).setString(text);
    Phone.fire("Send");
  }

  // the top at which the chat view draws each word of a message, as a recording Graphics sees it
  private static Hashtable drawnAt(ContactGroup msg) throws Exception
  {
    Hashtable tops = new Hashtable();
    // Only the calls drawMessage makes are recorded; drawString keeps the last top per string, so
    // words drawn twice keep their later position.
    Graphics g = new Graphics()
    {
      // The font starts as the canvas default, because the chat view's paint sets it before
      // drawMessage runs.
      Font font = Phone.canvas.defaultFont; // as the chat view's paint leaves it
      public void setFont(Font f) { font = f; }
      public Font getFont() { return font; }
      public void setColor(int c) {}
      public void fillRect(int x, int y, int w, int h) {}
      public void drawString(String s, int x, int y, int anchor) { tops.put(s, Integer.valueOf(y)); }
    };
    Method draw = ChatView.class.getDeclaredMethod("drawMessage", Graphics.class, ContactGroup.class,
        int.class, int.class, int.class, int.class, int.class, int.class);
    draw.setAccessible(true);
    // drawMessage is private, so it is called by reflection; the last two arguments cover rows 0
    // to rowCount-1, so every row of the message is drawn.
    draw.invoke(Phone.canvas.chatScreen, g, msg, Phone.canvas.canvasWidth - 14, Phone.canvas.canvasWidth - 8, 0, 200, 0, msg.rowCount - 1);
    return tops;
  }

  private static void fromBob(String type, String[] attributes) throws Exception
  {
    // Sending on bob's MSN service makes the message arrive from the buddy Bob, not from Yahoo's
    // Bobby.
    bob.send(Peer.packet(type, bobMsn, attributes));
  }

  @Test
  public void t1_chat() throws Exception
  {
    open("Bob");
    write("hello bob");
    // Blocks until bob receives a message packet, which confirms that the Send reached the server.
    PropertyStore p = read(bob, "message");
    assertEquals("hello bob", p.getString("text"));
    MessageBuffer m = chat("Bob");
    assertEquals("hello bob", last(m));

    // Non-ASCII text checks that a cedilla and a symbol survive the round trip unchanged.
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "hi alice, \u00e7a va? \u263a", "advertise", "0" });
    Phone.await(() -> last(m).equals("hi alice, \u00e7a va? \u263a"));
    bob.send(Peer.packet("set-status", -1, new String[] { "status", "away", "message", "brb" }));
    // Bob's status change is written into the open chat as a line of its own.
    Phone.await(() -> last(m).equals("Buddy is away (brb)"));
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "line one\nline two", "advertise", "0" });
    // rowCount stays 0 until the chat screen lays the message out, so the test waits for it before
    // counting rows.
    Phone.await(() -> last(m).equals("line one\nline two") && m.get(0).rowCount > 0);
    assertEquals(2, m.get(0).rowCount);
    Hashtable tops = drawnAt(m.get(0));
    // The newline splits the message into two rows, so "two" must be drawn below "one".
    assertTrue("line two is drawn on the row below", (Integer) tops.get("two") > (Integer) tops.get("one"));

    Phone.press(38); // Back
    select("Dave");
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "are you there?", "advertise", "0" });
    // With the buddy list showing, an incoming message is announced in a bubble prefixed by the
    // alias.
    Phone.await(() -> "Bob: are you there?".equals(Phone.bubble()));
    assertTrue(buddy("Bob").unread); // the unread marker
    // '*' jumps to the chat with unread messages; chatId confirms that it is Bob's.
    Phone.press(32); // '*'
    assertEquals(5, Phone.canvas.screenId);
    assertEquals(buddy("Bob").contactId, Phone.field(Phone.canvas.chatScreen, "chatId"));
    Phone.await(() -> !buddy("Bob").unread); // read once shown
  }

  @Test
  public void t2_nudgeAndBuzz() throws Exception
  {
    open("Bob");
    // '#' in an MSN chat sends a nudge; bob receives it as a message with alert set to "1".
    Phone.press(31); // '#'
    PropertyStore p = read(bob, "message");
    assertEquals("alice@x.com sent you a nudge.", p.getString("text"));
    assertEquals("1", p.getString("alert"));
    assertEquals("You sent a nudge.", last(chat("Bob")));
    Phone.press(38);
    select("Bobby");
    // The same key on a Yahoo buddy row sends a buzz, so the wording follows the buddy's service.
    Phone.press(31); // from the buddy list, to a Yahoo buddy
    assertEquals("alice_y sent you a buzz.", read(bob, "message").getString("text"));
    assertEquals("You sent a buzz.", last(chat("Bobby")));
  }

  @Test
  public void t3_followLink() throws Exception
  {
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "www.a.to or www.b.to", "advertise", "0" });
    Phone.await(() -> last(chat("Bob")).equals("www.a.to or www.b.to"));
    open("Bob"); // the last link is selected
    Phone.await(() -> chat("Bob").get(0).rowCount > 0); // laid out by the chat screen
    Phone.press(33); // up: the link before it
    Phone.press(43);
    assertEquals("Do you want to follow the link to http://www.a.to?", Phone.dialog());
    Phone.press(43); // Yes
    // The bare www address is followed as an http URL and handed to the phone, which the listener
    // records in urls.
    Phone.await(() -> urls.size() > 0 && ((String) urls.lastElement()).endsWith(" http://www.a.to"));

    // Holding a key jumps straight to the last or first link instead of moving one link at a time.
    Phone.hold(34); // held down: to the last link
    Phone.press(43);
    assertEquals("Do you want to follow the link to http://www.b.to?", Phone.dialog());
    Phone.press(38); // No
    Phone.hold(33); // held up: to the first link
    Phone.press(43);
    assertEquals("Do you want to follow the link to http://www.a.to?", Phone.dialog());
    Phone.press(38);

    // a link on the row just below the view is not followed
    int rows = ((Integer) Phone.field(Phone.canvas.chatScreen, "visibleRows")).intValue();
    for (int i = 0; i < rows; i++)
      fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "line " + i, "advertise", "0" });
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "www.c.to", "advertise", "0" });
    fromBob("message", new String[] { "buddy", "" + aliceOnMsn, "text", "ok", "advertise", "0" });
    Phone.await(() -> last(chat("Bob")).equals("ok"));
    Phone.press(38);
    open("Bob"); // www.c.to is selected, one row up from the bottom
    Phone.await(() -> chat("Bob").get(0).rowCount > 0);
    // Two rows up pushes the link's row just below the view, so the select key finds no link to
    // follow and shows no dialog.
    Phone.press(33);
    Phone.press(33); // scrolled up two rows
    Phone.press(43);
    assertNull(Phone.dialog());
    Phone.press(34); // down a row: it shows
    Phone.press(43);
    assertEquals("Do you want to follow the link to http://www.c.to?", Phone.dialog());
    Phone.press(38);
  }

  @Test
  public void t4_typing() throws Exception
  {
    open("Bob");
    Phone.press(37); // Write
    Phone.await(() -> Phone.current() instanceof TextBox);
    // Opening Write sends a typing notice, which bob receives with his buddy id for alice.
    assertEquals(aliceOnMsn, read(bob, "typing").getInt("buddy"));
    Phone.fire("Cancel");
    Phone.await(() -> Phone.midlet.mainVisible());
    fromBob("typing", new String[] { "buddy", "" + aliceOnMsn });
    // A typing notice from bob makes the chat screen flash.
    Phone.await(() -> Boolean.TRUE.equals(Phone.field(Phone.canvas.chatScreen, "flashing")));
  }

  @Test
  public void t5_groupChat() throws Exception
  {
    fromBob("chat-create", new String[] { "buddy", "" + aliceOnMsn, "text", "Lunch?" });
    // Reading chat-joined makes sure bob's room exists before the invitation reaches alice.
    read(bob, "chat-joined");
    Phone.await(() -> Phone.dialog() != null);
    assertEquals("bob@x.com (Lunch?) has invited you to a chat. Do you want to accept?", Phone.dialog());
    Phone.press(38); // No
    assertNull("the invitation stays after No", Phone.dialog());

    menu("Settings"); // the next one comes while a form is open, and shows once the canvas is back
    Phone.await(() -> Phone.current() == Phone.midlet.forms.getSettingsForm());
    fromBob("chat-create", new String[] { "buddy", "" + aliceOnMsn, "text", "Dinner?" });
    String chat = read(bob, "chat-joined").getString("chat");
    // An invitation arriving while a form is open is queued in pendingFromIds, and the dialog
    // shows only after the canvas is back.
    Phone.await(() -> ((java.util.Vector) Phone.field(AppController.getInstance(), "pendingFromIds")).size() > 0);
    Phone.fire("Cancel");
    Phone.await(() -> Phone.dialog() != null && Phone.dialog().startsWith("bob@x.com (Dinner?)"));
    Phone.press(43); // Yes
    // Accepting joins alice to the room, and bob sees her MSN name as the new member.
    assertEquals("alice@x.com", read(bob, "chat-join").getString("member"));
    fromBob("chat-message", new String[] { "chat", chat, "text", "hi all", "target", "" });
    Phone.await(() -> Phone.bubble() != null && Phone.bubble().endsWith("\nhi all"));
    Phone.press(32); // '*' opens the unread group chat
    assertEquals(5, Phone.canvas.screenId);
    MessageBuffer m = Phone.midlet.chatList.getChatById(((Integer) Phone.field(Phone.canvas.chatScreen, "chatId")).intValue());
    assertTrue(m.showSenderNames);
    // The join notices come before bob's message, so they sit at indexes 2 and 1.
    assertEquals("<Chatroom> You have joined the group chat.", m.get(2).text);
    assertEquals("<Chatroom> bob@x.com has joined the chat.", m.get(1).text);
    assertTrue(last(m), last(m).startsWith("<bob@x.com> bob@x.com (") && last(m).endsWith("\nhi all"));

    write("hello all");
    // Waits for either the echoed line or an error bubble, so a failure reports the bubble's text.
    Phone.waitUntil(() -> last(m).endsWith("\nhello all") || Phone.bubble() != null, 5000);
    assertTrue("not relayed: " + Phone.bubble(), last(m).endsWith("\nhello all"));
    PropertyStore p;
    // Other chat-message packets may reach bob first; the loop skips them until "hello all"
    // arrives.
    do
      p = read(bob, "chat-message");
    while (!p.getString("text").equals("hello all"));
    assertEquals(chat, p.getString("chat"));

    fromBob("chat-nick", new String[] { "chat", chat, "name", "Robert" });
    Phone.await(() -> last(m).equals("<Chatroom> bob@x.com changed name to Robert"));
    fromBob("chat-leave", new String[] { "chat", chat });
    Phone.await(() -> last(m).equals("<Chatroom> Robert has left the chat."));

    // alice leaves as her MSN service goes offline
    Phone.press(38);
    menu("IM Services");
    List l = Phone.midlet.forms.getAccountList();
    Phone.await(() -> Phone.current() == l);
    for (int i = 0; i < l.size(); i++)
      if (l.getString(i).equals("alice@x.com (MSN)"))
        l.setSelectedIndex(i, true);
    // Disconnecting the MSN service removes alice from the group chat, which adds a leave notice
    // to the room.
    Phone.fire("Disconnect");
    Phone.await(() -> last(m).equals("<Chatroom> You have left the group chat."));
  }

  private static String sms() throws Exception
  {
    // A fresh log per test keeps t7's exact comparison to its own SMS; the MIDlet writes each SMS
    // there as the number, a tab and the text.
    File log = File.createTempFile("sms", ".log");
    log.deleteOnExit();
    System.setProperty("movachat.sms.log", log.getPath());
    return log.getPath();
  }

  @Test
  public void t6_inviteBySms() throws Exception
  {
    String log = sms();
    menu("Invite Buddy");
    Form f = form("Invite Buddy");
    Phone.fill("Your friend's mobile number:", "");
    Phone.fire("Ok");
    // An empty number raises an alert that replaces the form, so the test shows the form again
    // before retrying.
    assertEquals("Please provide a phone number.", Phone.alert());
    Phone.show(f);
    Phone.fill("Your friend's mobile number:", "5559876");
    Phone.fire("Ok");
    Phone.await(() -> "The SMS message has been successfully sent.".equals(Phone.bubble()));
    String text = new String(Files.readAllBytes(new File(log).toPath()), "UTF-8");
    assertTrue(text, text.startsWith("5559876\tHi, I'm using a mobile IM client to chat.") && text.contains("http://"));
  }

  @Test
  public void t7_smsToBuddy() throws Exception
  {
    String log = sms();
    select("Bobby"); // its mobile number is 5550001
    // Key 4 on Bobby's row opens an SMS box addressed to the mobile number that
    // BuddyJobsTest.start stored for him.
    Phone.press(4);
    Phone.await(() -> Phone.current() == Phone.midlet.forms.getSmsMessageBox(false));
    ((TextBox) Phone.current()).setString("call me");
    Phone.fire("Send");
    Phone.await(() -> "The SMS message has been successfully sent.".equals(Phone.bubble()));
    assertEquals("5550001\tcall me\n", new String(Files.readAllBytes(new File(log).toPath()), "UTF-8"));
  }
}

package unnamed;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

// The MIDlet against a scripted server end (Peer): packet framing and the group chats
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WireTest
{
  private static Peer server;

  @BeforeClass
  public static void connect() throws Exception
  {
    ServerSocket ss = new ServerSocket(2002, 5, InetAddress.getByName("127.0.0.1"));
    Phone.start(true);
    server = Peer.accept(ss);
    // connected with nothing saved, the MIDlet clears its lists and shows the Welcome form
    Phone.await(() -> Phone.current() != null && "Welcome".equals(Phone.current().getTitle()));
    try
    {
      sendChats();
    }
    catch (java.io.IOException e) {} // the MIDlet dropped the connection: framing fails
    // past the Welcome form and the splash to the buddy list, as a user goes
    Phone.fire("Ok");
    Phone.await(() -> Phone.current() == Phone.midlet.forms.getEmailAccountForm());
    Phone.fire("Cancel");
    for (int i = 0; i < 3 && Phone.canvas.screenState != 2; i++)
      Phone.press(43);
  }

  private static void sendChats() throws Exception
  {
    server.send(Peer.packet("service", -1, new String[] { "id", "3", "type", "MSN", "name", "me@x.com" }));
    server.send(Peer.packet("service-connected", 3, new String[0]));
    // two packets in one flush, the second split over two
    byte[] a = Peer.frame(Peer.packet("chat-joined", 3, new String[] { "chat", "7" }));
    byte[] b = Peer.frame(Peer.packet("chat-joined", 3, new String[] { "chat", "8" }));
    byte[] ab = new byte[a.length + 10];
    System.arraycopy(a, 0, ab, 0, a.length);
    System.arraycopy(b, 0, ab, a.length, 10);
    server.write(ab);
    Thread.sleep(100);
    server.write(java.util.Arrays.copyOfRange(b, 10, b.length));
    Phone.waitUntil(() -> Phone.midlet.chatList.getChatCount() == 2, 5000);
  }

  // the chat that the chat screen shows; from the buddy list, Chat (37) opens the selected row first
  private static int openChat()
  {
    Phone.await(() -> Phone.midlet.mainVisible());
    if (Phone.canvas.screenId != 5)
    {
      Phone.await(() -> Boolean.TRUE.equals(Phone.field(Phone.canvas.contactsScreen, "hasChat"))); // set as the list paints
      Phone.press(37);
    }
    assertEquals(5, Phone.canvas.screenId);
    return ((Integer) Phone.field(Phone.canvas.chatScreen, "chatId")).intValue();
  }

  @Test
  public void framing()
  {
    assertEquals(2, Phone.midlet.chatList.getChatCount());
  }

  // '*' on the buddy list selects the next unread row and opens it
  @Test
  public void nextUnreadByStar()
  {
    assertEquals(2, Phone.canvas.screenState);
    Phone.press(33); // up to the first row: the first chat
    Phone.press(32);
    assertEquals(5, Phone.canvas.screenId);
    assertEquals(Phone.midlet.chatList.getChatAt(1).id, openChat()); // the next unread row: the second chat
    Phone.press(38); // back
  }

  // a message written in a group chat names that chat, so the server's relay comes back to it
  @Test
  public void replyToGroupChat() throws Exception
  {
    int open = openChat();
    Phone.show(Phone.midlet.forms.getSendMessageBox(true)); // what Write (37) shows
    ((javax.microedition.lcdui.TextBox) Phone.current()).setString("hello all");
    Phone.fire("Send");
    PropertyStore p = server.read("chat-message");
    assertEquals(3, p.service);
    assertEquals("hello all", p.getString("text"));
    server.send(Peer.packet("chat-message", 3, new String[] { "chat", p.getString("chat"), "from", "bob", "text", "hi" }));
    Phone.waitUntil(() -> Phone.midlet.chatList.getChatById(open).get(0).text.endsWith("hi") || Phone.midlet.chatList.getChatCount() > 2, 5000);
    assertEquals("the reply went to another chat", 2, Phone.midlet.chatList.getChatCount());
  }

  // AppController.mapStatus: the server's codes 0-6 (and an unknown 7) become the client's
  @Test
  public void statusCodes() throws Exception
  {
    int[] client = { 4, 4, 0, 3, 2, 1, 1, 4 };
    for (int code = 0; code < client.length; code++)
      server.send(Peer.packet("buddy", 3, new String[] { "buddy", "" + (20 + code), "name", "s" + code + "@x.com", "status", "" + code }));
    Phone.await(() -> Phone.midlet.buddyList.getBuddy(20 + client.length - 1) != null);
    for (int code = 0; code < client.length; code++)
      assertEquals("server code " + code, client[code], Phone.midlet.buddyList.getBuddy(20 + code).status);
  }

  // Write (37) in a group chat opens the message box
  @Test
  public void writeKeyInGroupChat()
  {
    openChat();
    Phone.press(37);
    Phone.await(() -> Phone.current() == Phone.midlet.forms.getSendMessageBox(false));
  }
}

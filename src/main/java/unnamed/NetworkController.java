/*
 * The client's connection to the server. start() connects on its own thread: a socket to host and
 * port, else to the fallback host and port; in HTTP mode a GET whose response streams the server's
 * packets, while HttpOutputThread POSTs each outgoing one. Every request becomes one packet
 * (PropertyStore: its type, request id and service id, and named attributes) queued for
 * the output thread; handlePacket hands each packet from the server to AppController. The packet
 * types are stubs/README.md's table.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * The connecting thread, the reader and output threads and any caller queuing a request all share
 * this object; queue is the single lock, both for the pending packets and for waking the output
 * side when the connection stops.
 */
public final class NetworkController implements Runnable
{
  /**
   * Socket mode opens host and port first; fallbackHost and fallbackPort are tried only when that
   * open fails with anything but a SecurityException. HTTP mode uses only host and port.
   */
  private String host;
  private int port;
  private String fallbackHost;
  private int fallbackPort;

  /**
   * In socket mode ready turns true as soon as both threads are started; in HTTP mode only when
   * the session packet arrives. setFailed(true) clears both ready and running.
   */
  public boolean ready = false;
  public boolean running = false;
  public InputConnection inputConnection;
  /**
   * Only socket mode assigns this; in HTTP mode it stays null and close skips it.
   */
  public OutputConnection outputConnection;

  private Vector queue = new Vector();
  /**
   * Incremented inside the queue lock, so request ids run 1, 2, 3 in the order packets enter the
   * queue and never repeat within one controller.
   */
  private int lastId = 0;
  /**
   * Makes onNetworkFailed fire at most once per controller, whether through disconnect or
   * reconnect; a denied connection sets it as well, so no failure report follows onNetworkDenied.
   */
  private boolean reported = false;
  private NetworkReader reader;
  private NetworkOutput output;
  private HttpOutputThread httpOutput;

  public NetworkController(String host, int port, String fallbackHost, int fallbackPort)
  {
    this.host = host;
    this.port = port;
    this.fallbackHost = fallbackHost;
    this.fallbackPort = fallbackPort;
  }

  /**
   * Returns at once while running; the blocking open happens on the new thread, so the caller is
   * never held up by the network.
   */
  public final void start()
  {
    if (running)
      return;
    running = true;
    new Thread(this).start();
  }

  public final void run()
  {
    AppController ac = AppController.getInstance();
    try
    {
      if (ac.httpMode)
      {
        // Opened read-only with timeouts; getResponseCode sends the GET and waits for the status
        // line, so any status other than 200 aborts into the generic failure path below.
        HttpConnection c = (HttpConnection) Connector.open("http://" + host + ":" + port + "/", Connector.READ, true);
        inputConnection = c;
        if (c.getResponseCode() != HttpConnection.HTTP_OK)
          throw new Exception("Wrong HTTP reply.");
        // The POST thread is built here but started only in handlePacket, once the session packet
        // has supplied its token.
        httpOutput = new HttpOutputThread(this, host, port);
        reader = new NetworkReader(this);
        reader.start();
        return; // up once the session packet names the token
      }
      Connection c;
      try
      {
        c = Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
      }
      catch (SecurityException e)
      {
        // Rethrown so the outer handler reports a permission denial instead of trying the fallback
        // address, which the platform would refuse in the same way.
        throw e;
      }
      catch (Exception e)
      {
        // A failure here propagates to the outer generic handler, so each connect attempt tries
        // exactly two addresses.
        c = Connector.open("socket://" + fallbackHost + ":" + fallbackPort, Connector.READ_WRITE, true);
      }
      // A socket connection is both readable and writable, so one object serves the reader and the
      // output thread.
      inputConnection = (InputConnection) c;
      outputConnection = (OutputConnection) c;
      reader = new NetworkReader(this);
      output = new NetworkOutput(this);
      reader.start();
      output.start();
      ready = true;
      ac.onSocketConnected();
    }
    catch (SecurityException e)
    {
      // No streams are open yet and running is cleared, so a later start() may try again; reported
      // stays set.
      running = false;
      reported = true;
      ac.onNetworkDenied();
    }
    catch (Exception e)
    {
      System.out.println("Connecting failed: " + e.toString());
      // Only the first message is kept; a value such as "At connect: java.io.IOException: ..." is
      // written only while the field is still empty.
      if (ac.connectingMessage.length() == 0)
        ac.connectingMessage = "At connect: " + e.toString();
      closeStreams();
      // setFailed wakes any thread waiting in nextPacket before reconnect reports the loss to
      // AppController.
      setFailed(true);
      reconnect();
    }
  }

  // stops the connection; with notify, AppController hears of it at once
  public final void disconnect(boolean notify)
  {
    // Computed before reported is set: a first disconnect(true) notifies, any later one (or one
    // after reconnect) does not.
    boolean tell = notify && !reported;
    reported = true;
    setFailed(true);
    closeStreams();
    if (tell)
      AppController.getInstance().onNetworkFailed();
  }

  public final void cancel()
  {
    // Marks the loss as reported without telling AppController, so a reconnect that the reader
    // threads trigger afterwards stays silent.
    disconnect(false);
  }

  public final void closeStreams()
  {
    // Threads are closed before the connections; close skips nulls and swallows exceptions, so
    // this may run before anything is connected or more than once.
    if (reader != null)
      reader.close();
    if (output != null)
      output.close();
    close(inputConnection);
    close(outputConnection);
  }

  private static void close(Object c)
  {
    try
    {
      if (c != null)
        ((Connection) c).close();
    }
    catch (Exception e) {}
  }

  public final void setFailed(boolean failed)
  {
    // The notifyAll below runs whether failed is true or false; with true it makes a waiting
    // nextPacket see running false and throw.
    if (failed)
      ready = running = false;
    synchronized (queue)
    {
      queue.notifyAll();
    }
  }

  // tells AppController, once, that the connection is gone; it reconnects or reports
  public final void reconnect()
  {
    if (reported)
      return;
    reported = true;
    AppController.getInstance().onNetworkFailed();
  }

  // waits for the next packet to send; throws once the connection has stopped
  public final PropertyStore nextPacket() throws InterruptedException
  {
    synchronized (queue)
    {
      // The loop re-checks after every wake-up; it leaves either with a packet or because the
      // connection stopped.
      while (running && queue.isEmpty())
        queue.wait();
      // A stop wins over queued work: packets still in the queue stay unsent.
      if (!running)
        throw new InterruptedException("Connection closed.");
      // Taken from the front, so packets leave in the order send added them.
      PropertyStore p = (PropertyStore) queue.elementAt(0);
      queue.removeElementAt(0);
      return p;
    }
  }

  private PropertyStore packet(String type, int service)
  {
    PropertyStore p = new PropertyStore();
    p.type = type;
    // Account-level requests pass -1, meaning no particular IM service.
    p.service = service;
    return p;
  }

  private String send(PropertyStore p)
  {
    synchronized (queue)
    {
      // The id is assigned under the same lock as the enqueue, so the id order matches the send
      // order; callers keep the returned id to match the server's ok or error reply, whose p.id is
      // passed to handleOk or handleError.
      p.id = Integer.toString(++lastId);
      queue.addElement(p);
      queue.notifyAll();
    }
    return p.id;
  }

  private static String flag(boolean b)
  {
    // Outgoing flags are "1" or "0", the same form the incoming flags use when compared with 1 by
    // getInt.
    return b ? "1" : "0";
  }

  private String buddyPacket(String type, int serviceId, int buddyId)
  {
    PropertyStore p = packet(type, serviceId);
    p.setInt("buddy", buddyId);
    return send(p);
  }

  public final void handlePacket(PropertyStore p)
  {
    AppController ac = AppController.getInstance();
    String type = p.type;
    int service = p.service;
    // Packet types not listed below are ignored.
    if (type.equals("session"))
    {
      // The token must be set before the thread starts, since that thread's POSTs carry it;
      // httpOutput exists only in HTTP mode.
      httpOutput.authToken = p.getString("token");
      httpOutput.start();
      ready = true;
      ac.onSocketConnected();
    }
    else if (type.equals("ok"))
    {
      // An empty token leaves the saved one unchanged; a failed save is ignored so the reply still
      // reaches handleOk.
      if (p.getString("token").length() > 0)
      {
        CredentialStore.sessionToken = p.getString("token");
        try
        {
          CredentialStore.saveSettings();
        }
        catch (Exception e) {}
      }
      ac.handleOk(p.id, p.getInt("number"), p.getString("type"));
    }
    else if (type.equals("error"))
      ac.handleError(p.id, p.getString("code"), p.hasKey("detail") ? p.getString("detail") : null);
    else if (type.equals("failure"))
      ac.setFailure(p.getString("message"), p.hasKey("extra") ? p.getString("extra") : null);
    else if (type.equals("service"))
      ac.storeServiceRecord(p.getInt("id"), p.getString("type"), p.getString("name"), p.getString("password"),
          p.getString("server"), p.getInt("port"), p.getInt("ssl") == 1, p.getInt("has-server") == 1,
          p.getInt("has-port") == 1, p.getInt("has-ssl") == 1);
    else if (type.equals("service-connected"))
      ac.onServiceConnected(service);
    else if (type.equals("service-disconnected"))
      ac.onServiceDisconnected(service, p.getString("message"), p.getInt("couldnt") == 1);
    else if (type.equals("buddy"))
      ac.updateBuddy(service, p.getInt("buddy"), p.getString("group"), p.getString("name"), p.getString("alias"),
          p.getInt("status"), p.getString("status-message"), p.getInt("blocked") == 1, p.getString("email"),
          p.getString("last-name"), p.getString("first-name"), p.getString("phone"), p.getString("mobile"),
          p.getString("website"));
    else if (type.equals("buddy-status"))
      ac.updateBuddyStatus(p.getInt("buddy"), p.getInt("status"), p.getString("message"));
    else if (type.equals("buddy-removed"))
      ac.removeBuddyFromList(p.getInt("buddy"));
    else if (type.equals("buddy-icon"))
      ac.setBuddyIcon(p.getInt("buddy"), p.getString("icon"));
    else if (type.equals("contact"))
    {
      Vector ids = new Vector();
      // The appended comma ends the last id; empty pieces are skipped, so "3,,7" becomes "3,,7,"
      // and yields 3 and 7, and an empty string yields an empty vector. A non-numeric piece makes
      // Integer.valueOf throw.
      String s = p.getString("buddies") + ",";
      for (int i = 0, j; (j = s.indexOf(',', i)) >= 0; i = j + 1)
        if (j > i)
          ids.addElement(Integer.valueOf(s.substring(i, j)));
      ac.setContactGroup(p.getInt("contact"), ids);
    }
    else if (type.equals("auth-request"))
      ac.queueNotification(p.getInt("request"), p.getString("text"), p.getString("title"));
    else if (type.equals("message"))
      ac.receiveMessage(p.getInt("buddy"), p.getString("text"), p.getString("from"), p.getInt("alert") == 1);
    else if (type.equals("typing"))
      ac.clearUnreadFor(p.getInt("buddy"));
    else if (type.equals("chat-invite"))
      ac.queueGroupInvite(service, p.getInt("chat"), p.getString("text"), p.getString("title"), p.getString("from"));
    else if (type.equals("chat-joined"))
      ac.onJoinedGroup(service, p.getInt("chat"));
    else if (type.equals("chat-left"))
      ac.onLeftGroup(service, p.getInt("chat"));
    else if (type.equals("chat-message"))
      ac.receiveGroupMessage(service, p.getInt("chat"), p.getString("from"), p.getString("text"), p.getInt("alert") == 1);
    else if (type.equals("chat-join"))
      ac.onGroupJoin(service, p.getInt("chat"), p.getString("member"));
    else if (type.equals("chat-leave"))
      ac.onGroupLeave(service, p.getInt("chat"), p.getString("member"));
    else if (type.equals("chat-rename"))
      ac.onGroupRename(service, p.getInt("chat"), p.getString("member"), p.getString("name"));
    else if (type.equals("billing"))
      ac.showChoice(p.getString("kind"));
    else if (type.equals("update"))
      ac.showUpdateVersion();
  }

  public final String login(String login, String password, boolean auto)
  {
    PropertyStore p = packet("login", -1);
    p.setString("login", login);
    p.setString("password", password);
    p.setString("version", AppController.getInstance().getAppVersion());
    // With no saved token an empty string is sent, so the attribute is always present.
    p.setString("token", CredentialStore.sessionToken == null ? "" : CredentialStore.sessionToken);
    p.setString("auto", flag(auto));
    return send(p);
  }

  public final String register(String email, String mobile, String password, String login)
  {
    PropertyStore p = packet("register", -1);
    p.setString("email", email);
    p.setString("mobile", mobile);
    p.setString("password", password);
    p.setString("login", login);
    return send(p);
  }

  public final void requestAccountInfo(String email)
  {
    PropertyStore p = packet("account-info", -1);
    p.setString("email", email);
    send(p);
  }

  public final void changePassword(String oldPassword, String newPassword)
  {
    PropertyStore p = packet("change-password", -1);
    p.setString("old", oldPassword);
    p.setString("new", newPassword);
    send(p);
  }

  public final void logout()
  {
    send(packet("logout", -1));
  }

  public final String requestServices()
  {
    return send(packet("get-services", -1));
  }

  /**
   * The service id travels in the packet header; a null server becomes an empty string while port
   * and the flags are sent as given.
   */
  private void sendService(String type, int id, String network, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
  {
    PropertyStore p = packet(type, id);
    p.setString("type", network);
    p.setString("name", name);
    p.setString("password", password);
    p.setString("server", server == null ? "" : server);
    p.setInt("port", port);
    p.setString("ssl", flag(ssl));
    p.setString("has-server", flag(hasServer));
    p.setString("has-port", flag(hasPort));
    p.setString("has-ssl", flag(hasSsl));
    send(p);
  }

  public final void addService(String type, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
  {
    // A new service has no id yet, so the header carries -1.
    sendService("add-service", -1, type, name, password, server, port, ssl, hasServer, hasPort, hasSsl);
  }

  public final void changeServicePassword(int id, String type, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl)
  {
    sendService("modify-service", id, type, name, password, server, port, ssl, hasServer, hasPort, hasSsl);
  }

  public final void removeService(int id)
  {
    send(packet("remove-service", id));
  }

  public final void connectService(int id)
  {
    send(packet("connect-service", id));
  }

  public final void disconnectService(int id)
  {
    send(packet("disconnect-service", id));
  }

  public final String requestBuddies()
  {
    return send(packet("get-buddies", -1));
  }

  // sent as the write box opens: the buddy hears that the user is typing
  public final void requestBuddyInfo(int serviceId, int buddyId)
  {
    sendTyping(serviceId, buddyId);
  }

  public final String addBuddy(int serviceId, String alias, String name, String group)
  {
    PropertyStore p = packet("add-buddy", serviceId);
    p.setString("alias", alias);
    p.setString("name", name);
    p.setString("group", group);
    return send(p);
  }

  public final String removeBuddy(int serviceId, int buddyId)
  {
    return buddyPacket("remove-buddy", serviceId, buddyId);
  }

  public final void editBuddy(int id, int serviceId, String email, String lastName, String firstName, String phone, String mobile, String website)
  {
    PropertyStore p = packet("edit-buddy", serviceId);
    p.setInt("buddy", id);
    // Each null field is sent as an empty string, so every contact attribute is present in the
    // packet.
    p.setString("email", email == null ? "" : email);
    p.setString("last-name", lastName == null ? "" : lastName);
    p.setString("first-name", firstName == null ? "" : firstName);
    p.setString("phone", phone == null ? "" : phone);
    p.setString("mobile", mobile == null ? "" : mobile);
    p.setString("website", website == null ? "" : website);
    send(p);
  }

  // the rename form's new alias for one member of a contact
  public final void renameBuddy(int serviceId, int buddyId, String alias)
  {
    PropertyStore p = packet("rename-buddy", serviceId);
    p.setInt("buddy", buddyId);
    p.setString("alias", alias);
    send(p);
  }

  public final void sendMessage(int serviceId, int buddyId, String text, boolean advertise)
  {
    PropertyStore p = packet("message", serviceId);
    p.setInt("buddy", buddyId);
    p.setString("text", text);
    p.setString("advertise", flag(advertise));
    send(p);
  }

  public final void sendTyping(int serviceId, int buddyId)
  {
    buddyPacket("typing", serviceId, buddyId);
  }

  public final void notifyBuddy(int serviceId, int buddyId)
  {
    buddyPacket("notify", serviceId, buddyId);
  }

  public final void sendNudgeOrBuzz(int serviceId, int buddyId)
  {
    buddyPacket("nudge", serviceId, buddyId);
  }

  public final void mergeBuddies(Vector ids)
  {
    // Elements are joined with their string form: ids 4, 9 and 12 give "4,9,12", the same comma
    // list the contact packet uses; an empty vector sends "".
    String list = "";
    for (int i = 0; i < ids.size(); i++)
      list += (i > 0 ? "," : "") + ids.elementAt(i);
    PropertyStore p = packet("merge", -1);
    p.setString("buddies", list);
    send(p);
  }

  public final void splitContact(int id)
  {
    PropertyStore p = packet("split", -1);
    p.setInt("contact", id);
    send(p);
  }

  private void prompt(String type, int id, String text)
  {
    PropertyStore p = packet(type, -1);
    // The request id is the one the auth-request packet delivered through queueNotification,
    // echoed back so the server knows which request is answered.
    p.setInt("request", id);
    p.setString("text", text);
    send(p);
  }

  public final void acceptPrompt(int id, String text)
  {
    prompt("auth-accept", id, text);
  }

  public final void declinePrompt(int id, String text)
  {
    prompt("auth-decline", id, text);
  }

  private void chatPacket(String type, int serviceId, int chatId)
  {
    PropertyStore p = packet(type, serviceId);
    p.setInt("chat", chatId);
    send(p);
  }

  public final void acceptChatInvite(int serviceId, int chatId)
  {
    chatPacket("chat-accept", serviceId, chatId);
  }

  public final void declineChatInvite(int serviceId, int chatId)
  {
    chatPacket("chat-decline", serviceId, chatId);
  }

  public final void sendGroupMessage(int serviceId, int chatId, String text, String target)
  {
    PropertyStore p = packet("chat-message", serviceId);
    p.setInt("chat", chatId);
    p.setString("text", text);
    // Unlike the other text fields, target is sent as given with no null substitution.
    p.setString("target", target);
    send(p);
  }

  public final void setStatus(String status, String message)
  {
    PropertyStore p = packet("set-status", -1);
    p.setString("status", status);
    p.setString("message", message);
    send(p);
  }

  public final void sendStatusMessage(String message)
  {
    PropertyStore p = packet("status-message", -1);
    p.setString("message", message);
    send(p);
  }

  private void onOff(String type, boolean on)
  {
    // Shared by the on/off settings: one packet type per setting, carrying "1" or "0".
    PropertyStore p = packet(type, -1);
    p.setString("on", flag(on));
    send(p);
  }

  // Settings: Show Buddy Icons
  public final void setBuddyIcons(boolean on)
  {
    onOff("buddy-icons", on);
  }

  public final void setIdle(boolean idle)
  {
    onOff("idle", idle);
  }

  public final String sendPayment(String card, String expiry, String owner)
  {
    PropertyStore p = packet("payment", -1);
    p.setString("card", card);
    p.setString("expiry", expiry);
    p.setString("owner", owner);
    // Returns the request id so the caller can match the server's reply to this payment.
    return send(p);
  }

  public final String sendPaymentCard(String mobile)
  {
    PropertyStore p = packet("payment-sms", -1);
    p.setString("mobile", mobile);
    return send(p);
  }
}

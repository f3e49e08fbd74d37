/*
 * The client's connection to the server. SKELETON: the protocol is still to be written.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class NetworkController
{
  public boolean ready = false;
  public boolean running = false;
  public InputConnection inputConnection;
  public OutputConnection outputConnection;

  public NetworkController(String host, int port, String fallbackHost, int fallbackPort) {}
  public final void start() {}
  public final void disconnect(boolean notify) {}
  public final void cancel() {}
  public final PropertyStore nextPacket() { return null; }
  public final void handlePacket(PropertyStore p) {}
  public final void closeStreams() {}
  public final void setFailed(boolean failed) {}
  public final void reconnect() {}

  public final String login(String login, String password, boolean auto) { return ""; }
  public final String register(String email, String mobile, String password, String login) { return ""; }
  public final void requestAccountInfo(String email) {}
  public final void changePassword(String oldPassword, String newPassword) {}
  public final void logout() {}
  public final String requestServices() { return ""; }
  public final void addService(String type, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl) {}
  public final void changeServicePassword(int id, String type, String name, String password, String server, int port, boolean ssl, boolean hasServer, boolean hasPort, boolean hasSsl) {}
  public final void removeService(int id) {}
  public final void connectService(int id) {}
  public final void disconnectService(int id) {}
  public final String requestBuddies() { return ""; }
  public final void requestBuddyInfo(int serviceId, int buddyId) {}
  public final String addBuddy(int serviceId, String alias, String name, String group) { return ""; }
  public final String removeBuddy(int serviceId, int buddyId) { return ""; }
  public final void editBuddy(int id, int serviceId, String email, String lastName, String firstName, String phone, String mobile, String website) {}
  public final void sendMessage(int serviceId, int buddyId, String alias) {}
  public final void sendMessage(int serviceId, int buddyId, String text, boolean preview) {}
  public final void sendTyping(int serviceId, int buddyId) {}
  public final void notifyBuddy(int serviceId, int buddyId) {}
  public final void sendNudgeOrBuzz(int serviceId, int buddyId) {}
  public final void mergeBuddies(Vector ids) {}
  public final void removeContact(int id) {}
  public final void acceptPrompt(int id, String text) {}
  public final void declinePrompt(int id, String text) {}
  public final void setPresence(int serviceId, int chatId) {}
  public final void setMode(int serviceId, int chatId) {}
  public final void sendServiceText(int serviceId, int chatId, String text, String target) {}
  public final void setStatus(String status, String message) {}
  public final void sendStatusMessage(String message) {}
  public final void setAway(boolean away) {}
  public final void setIdle(boolean idle) {}
  public final String sendPayment(String card, String expiry, String cvc) { return ""; }
  public final String sendPaymentCard(String mobile) { return ""; }
}

/*
 * Stands in for the real server at ss.messenger.example: its state, kept in memory, and its
 * answers to each packet of stubs/README.md's table, every one computed from what clients sent.
 *
 * An account has IM services; a service is a network identity (type + name) that logs in when its
 * password is the one first used with that identity by any account. A buddy is a network name on
 * one of the owner's services; once its auth-request is accepted it shows the status of the
 * account that has that identity connected. Buddy ids come from one counter per (owner service,
 * buddy name), so they are unique for each receiving client. Chats are numbered from 1.
 */
package stubs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

final class Hub {
  static final class Account {
    String login, password, email, token, status = "available", message = "", icon = "";
    long created;
    boolean icons, idle;
    Session session;
    Vector services = new Vector();
    Hashtable contacts = new Hashtable();
    int nextContact = 1;
  }

  static final class Service {
    int id;
    Account owner;
    String type, name, password;
    Hashtable fields = new Hashtable();
    boolean connected, resume;
    Vector buddies = new Vector();
  }

  static final class Buddy {
    int id;
    Service owner;
    String name, alias, group;
    Hashtable details = new Hashtable();
    boolean authorized;
  }

  static final class Chat {
    int id;
    Vector members = new Vector(), invited = new Vector();
    Hashtable nicks = new Hashtable();
  }

  private static final String[] FIELDS = { "server", "port", "ssl", "has-server", "has-port", "has-ssl" };
  private static final String[] DETAILS = { "email", "last-name", "first-name", "phone", "mobile", "website" };
  private static final String BY_SERVICE = " modify-service connect-service disconnect-service remove-service add-buddy"
      + " edit-buddy rename-buddy remove-buddy message typing notify nudge chat-create chat-invite chat-accept"
      + " chat-decline chat-message chat-leave chat-nick ";
  private final double trialDays;
  private final String minVersion;
  private final Random random = new Random();
  private Vector accounts = new Vector(), chats = new Vector();
  private Hashtable networkPasswords = new Hashtable(), buddyIds = new Hashtable();
  private Hashtable requests = new Hashtable(), tokens = new Hashtable();
  private int nextService = 1, nextBuddy = 1, nextChat = 1, nextRequest = 1;

  Hub(double trialDays, String minVersion) {
    this.trialDays = trialDays;
    this.minVersion = minVersion;
  }

  /** An HTTP GET has opened a stream: its first packet gives the token of the session. */
  synchronized void opened(Session s) {
    s.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    tokens.put(s.token, s);
    s.send(new Packet("session", "0", -1).set("token", s.token));
  }

  /** Sends a ping to each logged-in client that has been sent nothing for quiet milliseconds. */
  synchronized void ping(long quiet) {
    for (int i = 0; i < accounts.size(); i++) {
      Session s = ((Account) accounts.elementAt(i)).session;
      if (s != null && System.currentTimeMillis() - s.sent >= quiet)
        s.send(new Packet("ping", "0", -1));
    }
  }

  synchronized Session session(String token) {
    return token == null ? null : (Session) tokens.get(token);
  }

  synchronized void closed(Session s) {
    if (s.token != null)
      tokens.remove(s.token);
    if (s.account != null && s.account.session == s)
      logout(s.account);
  }

  synchronized void handle(Session s, Packet p) {
    System.out.println("stubs <- " + (s.account == null ? "?" : s.account.login) + ": " + p.type + ":" + p);
    String t = p.type;
    Account a = s.account;
    if (t.equals("login") || t.equals("register"))
      login(s, p);
    else if (t.equals("account-info")) {
      String email = p.get("email").trim(), logins = "";
      for (int i = 0; i < accounts.size(); i++) {
        Account x = (Account) accounts.elementAt(i);
        if (x.email.equalsIgnoreCase(email)) {
          System.out.println("stubs: mail to " + email + ": login " + x.login + ", password " + x.password);
          logins += (logins.length() > 0 ? ", " : "") + x.login;
        }
      }
      s.send(error(p.id, logins.length() == 0 ? "No account has the email address " + email + "."
          : "The password of " + logins + " has been sent to " + email + "."));
    } else if (a == null)
      s.send(error("not-logged-in", "You are not logged in."));
    else if (t.equals("change-password")) {
      if (!a.password.equals(p.get("old")))
        s.send(error(p.id, "The current password is wrong."));
      else if (p.get("new").length() < 5)
        s.send(error(p.id, "The new password must have at least 5 characters."));
      else {
        a.password = p.get("new");
        s.send(ok(p, -1));
      }
    } else if (t.equals("logout")) {
      logout(a);
      s.send(ok(p, -1));
    } else if (t.equals("get-services")) {
      for (int i = 0; i < a.services.size(); i++)
        s.send(servicePacket(p.id, (Service) a.services.elementAt(i)));
      s.send(ok(p, -1));
    } else if (t.equals("add-service"))
      saveService(s, a, new Service(), p);
    else if (t.equals("get-buddies")) {
      for (int i = 0; i < a.services.size(); i++)
        sendBuddies(p.id, (Service) a.services.elementAt(i));
      for (Enumeration e = a.contacts.keys(); e.hasMoreElements();) {
        Object contact = e.nextElement();
        s.send(contactPacket(p.id, contact, (Vector) a.contacts.get(contact)));
      }
      s.send(ok(p, -1));
    } else if (t.equals("buddy-icons")) {
      a.icons = p.getFlag("on");
      for (int i = 0; i < a.services.size(); i++) {
        Service sv = (Service) a.services.elementAt(i);
        for (int j = 0; j < sv.buddies.size(); j++)
          sendIcon(sv, (Buddy) sv.buddies.elementAt(j));
      }
    } else if (t.equals("set-status") || t.equals("status-message") || t.equals("idle")) {
      if (t.equals("set-status"))
        a.status = p.get("status");
      if (p.has("message"))
        a.message = p.get("message");
      if (t.equals("idle"))
        a.idle = p.getFlag("on");
      for (int i = 0; i < a.services.size(); i++)
        announce((Service) a.services.elementAt(i), false);
    } else if (t.equals("set-icon")) {
      a.icon = p.get("icon");
      for (int i = 0; i < a.services.size(); i++)
        announce((Service) a.services.elementAt(i), true);
    } else if (t.equals("merge"))
      merge(s, a, p);
    else if (t.equals("split"))
      s.send(a.contacts.remove(new Integer(p.getInt("contact"))) == null
          ? error(p.id, "There is no contact " + p.get("contact") + ".") : ok(p, -1));
    else if (t.equals("auth-accept") || t.equals("auth-decline"))
      answerRequest(s, a, p);
    else if (t.equals("payment")) {
      String card = p.get("card").trim();
      s.send(error(p.id, "The payment with the card ending " + card.substring(Math.max(0, card.length() - 4))
          + " was not accepted: the account stays unpaid."));
    } else if (t.equals("payment-sms"))
      s.send(error(p.id, "The payment by SMS from " + p.get("mobile") + " was not accepted: the account stays unpaid."));
    else if (BY_SERVICE.indexOf(" " + t + " ") >= 0)
      serviceRequest(s, a, p);
    else
      s.send(error(p.id, "Unknown request " + t + "."));
  }

  // ---- accounts

  private void login(Session s, Packet p) {
    String login = p.get("login").trim(), failure = null;
    Account a = account(login);
    if (p.type.equals("login")) {
      if (a == null || !(a.password.equals(p.get("password")) || (p.get("token").length() > 0 && p.get("token").equals(a.token)))) {
        s.send(error(p.id, "Wrong login or password."));
        return;
      }
    } else if (login.length() < 5)
      failure = "The login must have at least 5 characters.";
    else if (a != null)
      failure = "The login " + login + " is taken.";
    else if (p.get("password").length() < 5)
      failure = "The password must have at least 5 characters.";
    else {
      a = new Account();
      a.login = login;
      a.password = p.get("password");
      a.email = p.get("email").trim();
      a.token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
      a.created = System.currentTimeMillis();
      accounts.addElement(a);
    }
    if (failure != null) {
      s.send(new Packet("failure", p.id, -1).set("message", failure));
      return;
    }
    if (s.account != null && s.account != a && s.account.session == s)
      logout(s.account);
    if (a.session != null)
      logout(a);
    a.session = s;
    s.account = a;
    s.send(ok(p, -1).set("token", a.token));
    // a reconnecting client (auto) keeps the services it had connected
    for (int i = 0; p.get("auto").equals("1") && p.get("token").equals(a.token) && i < a.services.size(); i++)
      if (((Service) a.services.elementAt(i)).resume)
        connect(s, (Service) a.services.elementAt(i), p);
    if (p.type.equals("login") && older(p.get("version"), minVersion))
      s.send(new Packet("update", "0", -1));
    if (a.created + trialDays * 86400000L <= System.currentTimeMillis())
      s.send(new Packet("billing", "0", -1).set("kind", "choose"));
  }

  private void logout(Account a) {
    for (int i = 0; i < a.services.size(); i++) {
      ((Service) a.services.elementAt(i)).resume = ((Service) a.services.elementAt(i)).connected;
      drop((Service) a.services.elementAt(i));
    }
    if (a.session != null && a.session.account == a)
      a.session.account = null;
    a.session = null;
  }

  private Account account(String login) {
    for (int i = 0; i < accounts.size(); i++) {
      if (((Account) accounts.elementAt(i)).login.equals(login))
        return (Account) accounts.elementAt(i);
    }
    return null;
  }

  private static boolean older(String version, String than) {
    StringTokenizer v = new StringTokenizer(version, "."), w = new StringTokenizer(than, ".");
    while (v.hasMoreTokens() || w.hasMoreTokens()) {
      int x = number(v.hasMoreTokens() ? v.nextToken() : "0"), y = number(w.hasMoreTokens() ? w.nextToken() : "0");
      if (x != y)
        return x < y;
    }
    return false;
  }

  private static int number(String s) {
    int n = 0;
    for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++)
      n = n * 10 + (s.charAt(i) - '0');
    return n;
  }

  // ---- services

  private void saveService(Session s, Account a, Service sv, Packet p) {
    String type = p.get("type").trim(), name = p.get("name").trim();
    if (type.length() == 0 || name.length() == 0) {
      s.send(error(p.id, "A service needs a network and a login."));
      return;
    }
    for (int i = 0; i < a.services.size(); i++) {
      Service other = (Service) a.services.elementAt(i);
      if (other != sv && other.type.equals(type) && other.name.equals(name)) {
        s.send(error(p.id, "You already have " + name + " on " + type + "."));
        return;
      }
    }
    if (sv.owner == null) {
      sv.id = nextService++;
      sv.owner = a;
      a.services.addElement(sv);
    }
    drop(sv);
    sv.type = type;
    sv.name = name;
    sv.password = p.get("password");
    for (int i = 0; i < FIELDS.length; i++)
      sv.fields.put(FIELDS[i], p.get(FIELDS[i]));
    s.send(servicePacket(p.id, sv));
    s.send(ok(p, sv.id));
  }

  private void serviceRequest(Session s, Account a, Packet p) {
    String t = p.type;
    Service sv = null;
    for (int i = 0; i < a.services.size(); i++) {
      if (((Service) a.services.elementAt(i)).id == p.service)
        sv = (Service) a.services.elementAt(i);
    }
    Buddy b = buddy(a, p.getInt("buddy"));
    if (sv == null && b != null)
      sv = b.owner;
    if (sv == null)
      s.send(error(p.id, "Service not in database."));
    else if (t.equals("modify-service"))
      saveService(s, a, sv, p);
    else if (t.equals("connect-service"))
      connect(s, sv, p);
    else if (t.equals("disconnect-service")) {
      drop(sv);
      s.send(new Packet("service-disconnected", p.id, sv.id).set("message", sv.name + " has signed off.").set("couldnt", false));
    } else if (t.equals("remove-service")) {
      drop(sv);
      for (int i = 0; i < sv.buddies.size(); i++)
        uncontact(a, ((Buddy) sv.buddies.elementAt(i)).id);
      a.services.removeElement(sv);
      s.send(ok(p, sv.id));
    } else if (t.equals("add-buddy"))
      addBuddy(s, sv, p);
    else if (t.startsWith("chat-"))
      chatRequest(s, sv, chat(p.getInt("chat")), b, p);
    else if (b == null)
      s.send(error(p.id, "There is no buddy " + p.get("buddy") + " on " + sv.name + "."));
    else if (t.equals("edit-buddy") || t.equals("rename-buddy")) {
      if (p.has("alias"))
        b.alias = p.get("alias");
      for (int i = 0; i < DETAILS.length; i++) {
        if (p.has(DETAILS[i]))
          b.details.put(DETAILS[i], p.get(DETAILS[i]));
      }
      s.send(buddyPacket(p.id, b));
    } else if (t.equals("remove-buddy")) {
      b.owner.buddies.removeElement(b);
      uncontact(a, b.id);
      for (Enumeration e = requests.keys(); e.hasMoreElements();) {
        Object r = e.nextElement();
        if (requests.get(r) == b)
          requests.remove(r);
      }
      s.send(new Packet("buddy-removed", p.id, b.owner.id).set("buddy", b.id));
      s.send(ok(p, b.owner.id));
    } else
      relay(s, b, p);
  }

  private void connect(Session s, Service sv, Packet p) {
    if (sv.connected) {
      s.send(error(p.id, "This service is already connected."));
      return;
    }
    String key = sv.type + "\n" + sv.name;
    if (networkPasswords.get(key) == null)
      networkPasswords.put(key, sv.password);
    if (!networkPasswords.get(key).equals(sv.password)) {
      s.send(new Packet("service-disconnected", p.id, sv.id).set("couldnt", true)
          .set("message", "The " + sv.type + " network refused the password of " + sv.name + "."));
      return;
    }
    sv.connected = true;
    s.send(new Packet("service-connected", p.id, sv.id));
    sendBuddies(p.id, sv);
    announce(sv, false);
    announce(sv, true);
    for (Enumeration e = requests.keys(); e.hasMoreElements();) {
      Integer r = (Integer) e.nextElement();
      if (same((Buddy) requests.get(r), sv))
        s.send(authRequest(r, sv));
    }
  }

  /** Takes the service offline: its chats see it leave, its watchers see it go. */
  private void drop(Service sv) {
    for (int i = chats.size() - 1; i >= 0; i--) {
      Chat c = (Chat) chats.elementAt(i);
      c.invited.removeElement(sv);
      if (c.members.contains(sv))
        leave(c, sv);
    }
    if (sv.connected) {
      sv.connected = false;
      announce(sv, false);
    }
  }

  /** The connected services, of logged-in accounts, that are this network identity. */
  private Vector live(String type, String name) {
    Vector v = new Vector();
    for (int i = 0; i < accounts.size(); i++) {
      Account a = (Account) accounts.elementAt(i);
      for (int j = 0; a.session != null && j < a.services.size(); j++) {
        Service sv = (Service) a.services.elementAt(j);
        if (sv.connected && sv.type.equals(type) && sv.name.equals(name))
          v.addElement(sv);
      }
    }
    return v;
  }

  private static boolean same(Buddy b, Service sv) {
    return b.owner.type.equals(sv.type) && b.name.equals(sv.name);
  }

  // ---- buddies

  private void addBuddy(Session s, Service sv, Packet p) {
    String name = p.get("name").trim();
    if (name.length() == 0 || find(sv, name) != null) {
      s.send(error(p.id, name.length() == 0 ? "The buddy needs a name." : name + " is already a buddy on " + sv.name + "."));
      return;
    }
    Buddy b = newBuddy(sv, name, p.get("alias"), p.get("group"));
    s.send(buddyPacket(p.id, b));
    s.send(ok(p, sv.id));
    Integer r = new Integer(nextRequest++);
    requests.put(r, b);
    Vector targets = live(sv.type, name);
    for (int i = 0; i < targets.size(); i++)
      send((Service) targets.elementAt(i), authRequest(r, (Service) targets.elementAt(i)));
  }

  private Buddy newBuddy(Service sv, String name, String alias, String group) {
    Buddy b = new Buddy();
    b.id = buddyId(sv, name);
    b.owner = sv;
    b.name = name;
    b.alias = alias.trim().length() > 0 ? alias.trim() : name;
    b.group = group.trim().length() > 0 ? group.trim() : sv.type;
    sv.buddies.addElement(b);
    return b;
  }

  private void answerRequest(Session s, Account a, Packet p) {
    Buddy asked = (Buddy) requests.get(new Integer(p.getInt("request")));
    Service mine = null;
    for (int i = 0; asked != null && i < a.services.size(); i++) {
      if (same(asked, (Service) a.services.elementAt(i)))
        mine = (Service) a.services.elementAt(i);
    }
    if (mine == null) {
      s.send(error(p.id, "There is no request " + p.get("request") + "."));
      return;
    }
    requests.remove(new Integer(p.getInt("request")));
    if (p.type.equals("auth-accept")) {
      Buddy back = find(mine, asked.owner.name);
      if (back == null)
        back = newBuddy(mine, asked.owner.name, "", "");
      back.authorized = asked.authorized = true;
      s.send(buddyPacket("0", back));
      if (asked.owner.connected && asked.owner.owner.session != null)
        send(asked.owner, statusPacket(asked));
    }
    s.send(ok(p, mine.id));
  }

  private Packet authRequest(Integer r, Service to) {
    Buddy b = (Buddy) requests.get(r);
    return new Packet("auth-request", "0", to.id).set("request", r.toString()).set("text", b.owner.type).set("title", b.owner.name);
  }

  private int buddyId(Service sv, String name) {
    String key = sv.id + "\n" + name;
    if (buddyIds.get(key) == null)
      buddyIds.put(key, new Integer(nextBuddy++));
    return ((Integer) buddyIds.get(key)).intValue();
  }

  private static Buddy find(Service sv, String name) {
    for (int i = 0; i < sv.buddies.size(); i++) {
      if (((Buddy) sv.buddies.elementAt(i)).name.equals(name))
        return (Buddy) sv.buddies.elementAt(i);
    }
    return null;
  }

  private static Buddy buddy(Account a, int id) {
    for (int i = 0; i < a.services.size(); i++) {
      Vector v = ((Service) a.services.elementAt(i)).buddies;
      for (int j = 0; j < v.size(); j++) {
        if (((Buddy) v.elementAt(j)).id == id)
          return (Buddy) v.elementAt(j);
      }
    }
    return null;
  }

  /** The account whose status and icon the buddy shows: one that has its identity connected. */
  private Account holder(Buddy b) {
    Vector v = live(b.owner.type, b.name);
    return b.authorized && b.owner.connected && v.size() > 0 ? ((Service) v.elementAt(0)).owner : null;
  }

  private static int status(Account a) {
    if (a == null || a.status.equals("invisible"))
      return 0;
    if (a.status.equals("away"))
      return 5;
    if (a.status.equals("unavailable"))
      return 3;
    return a.idle ? 4 : 2;
  }

  private void sendBuddies(String id, Service sv) {
    for (int i = 0; i < sv.buddies.size(); i++) {
      Buddy b = (Buddy) sv.buddies.elementAt(i);
      send(sv, buddyPacket(id, b));
      sendIcon(sv, b);
    }
  }

  /** The buddy's icon, to the service's owner while that account asks for buddy icons. */
  private void sendIcon(Service sv, Buddy b) {
    Account h = holder(b);
    if (sv.owner.icons && h != null && h.icon.length() > 0)
      send(sv, new Packet("buddy-icon", "0", sv.id).set("buddy", b.id).set("icon", h.icon));
  }

  /** Tells everyone who has this service's identity as a buddy its status, or its icon, now. */
  private void announce(Service sv, boolean icon) {
    if (icon && (!sv.connected || sv.owner.icon.length() == 0))
      return;
    for (int i = 0; i < accounts.size(); i++) {
      Account a = (Account) accounts.elementAt(i);
      for (int j = 0; a.session != null && j < a.services.size(); j++) {
        Service w = (Service) a.services.elementAt(j);
        Buddy b = w.connected && w.type.equals(sv.type) ? find(w, sv.name) : null;
        if (b != null && icon)
          sendIcon(w, b);
        else if (b != null && b.authorized)
          send(w, statusPacket(b));
      }
    }
  }

  private void relay(Session s, Buddy b, Packet p) {
    Service from = b.owner;
    Vector targets = from.connected ? live(from.type, b.name) : new Vector();
    for (int i = 0; i < targets.size(); i++) {
      Service to = (Service) targets.elementAt(i);
      Packet out = new Packet(p.type.equals("typing") ? "typing" : "message", "0", to.id).set("buddy", buddyId(to, from.name));
      if (p.type.equals("message"))
        out.set("text", p.get("text")).set("from", from.name).set("alert", false);
      else if (!p.type.equals("typing"))
        out.set("text", from.name + (!p.type.equals("nudge") ? " wants your attention." : from.type.equals("Yahoo")
            ? " sent you a buzz." : " sent you a nudge.")).set("from", from.name).set("alert", true);
      send(to, out);
    }
    if (targets.size() == 0 && !p.type.equals("typing"))
      s.send(error(p.id, (from.connected ? b.name + " is offline" : from.name + " is not connected") + ": nothing was delivered."));
  }

  // ---- contacts

  private void merge(Session s, Account a, Packet p) {
    Vector ids = new Vector();
    for (StringTokenizer st = new StringTokenizer(p.get("buddies"), ", "); st.hasMoreTokens();) {
      Buddy b = buddy(a, number(st.nextToken()));
      if (b != null && !ids.contains(new Integer(b.id)))
        ids.addElement(new Integer(b.id));
    }
    if (ids.size() < 2) {
      s.send(error(p.id, "A contact needs at least two buddies."));
      return;
    }
    for (int i = 0; i < ids.size(); i++)
      uncontact(a, ((Integer) ids.elementAt(i)).intValue());
    Integer id = new Integer(a.nextContact++);
    a.contacts.put(id, ids);
    s.send(contactPacket(p.id, id, ids));
  }

  /** Takes a buddy out of its merged contact; a contact left with fewer than two goes. */
  private static void uncontact(Account a, int buddyId) {
    for (Enumeration e = a.contacts.keys(); e.hasMoreElements();) {
      Object key = e.nextElement();
      Vector ids = (Vector) a.contacts.get(key);
      ids.removeElement(new Integer(buddyId));
      if (ids.size() < 2)
        a.contacts.remove(key);
    }
  }

  // ---- group chats

  private void chatRequest(Session s, Service sv, Chat c, Buddy b, Packet p) {
    String t = p.type;
    boolean create = t.equals("chat-create");
    if (!sv.connected)
      s.send(error(p.id, sv.name + " is not connected."));
    else if ((create || t.equals("chat-invite")) && (b == null || b.owner != sv))
      s.send(error(p.id, "There is no buddy " + p.get("buddy") + " on " + sv.name + "."));
    else if (!create && (c == null || !(c.members.contains(sv) || (c.invited.contains(sv) && !t.equals("chat-invite")))))
      s.send(error(p.id, "You are not in chat " + p.get("chat") + "."));
    else if (create || t.equals("chat-invite")) {
      if (create) {
        c = new Chat();
        c.id = nextChat++;
        c.members.addElement(sv);
        chats.addElement(c);
        s.send(new Packet("chat-joined", p.id, sv.id).set("chat", c.id));
      }
      Vector targets = live(sv.type, b.name);
      for (int i = 0; i < targets.size(); i++) {
        Service to = (Service) targets.elementAt(i);
        if (!c.invited.contains(to) && !c.members.contains(to))
          c.invited.addElement(to);
        send(to, new Packet("chat-invite", "0", to.id).set("chat", c.id).set("title", nick(c, sv)).set("from", nick(c, sv))
            .set("text", p.get("text").length() > 0 ? p.get("text") : "chat " + c.id));
      }
      if (targets.size() == 0)
        s.send(error(p.id, b.name + " is offline: no invitation was sent."));
    } else if (t.equals("chat-decline"))
      c.invited.removeElement(sv);
    else if (t.equals("chat-accept")) {
      if (c.members.contains(sv))
        return;
      c.invited.removeElement(sv);
      s.send(new Packet("chat-joined", p.id, sv.id).set("chat", c.id));
      for (int i = 0; i < c.members.size(); i++) {
        Service m = (Service) c.members.elementAt(i);
        send(m, new Packet("chat-join", "0", m.id).set("chat", c.id).set("member", nick(c, sv)));
        s.send(new Packet("chat-join", "0", sv.id).set("chat", c.id).set("member", nick(c, m)));
      }
      c.members.addElement(sv);
    } else if (!c.members.contains(sv))
      s.send(error(p.id, "You are not in chat " + c.id + "."));
    else if (t.equals("chat-leave"))
      leave(c, sv);
    else if (t.equals("chat-nick") && p.get("name").trim().length() == 0)
      s.send(error(p.id, "A nickname cannot be empty."));
    else {
      String from = nick(c, sv), target = p.get("target");
      if (t.equals("chat-nick"))
        c.nicks.put(sv, p.get("name").trim());
      for (int i = 0; i < c.members.size(); i++) {
        Service m = (Service) c.members.elementAt(i);
        if (t.equals("chat-nick"))
          send(m, new Packet("chat-rename", "0", m.id).set("chat", c.id).set("member", from).set("name", nick(c, sv)));
        else if (target.length() == 0 || m == sv || nick(c, m).equals(target))
          send(m, new Packet("chat-message", "0", m.id).set("chat", c.id).set("from", from).set("text", p.get("text")).set("alert", false));
      }
    }
  }

  private void leave(Chat c, Service sv) {
    c.members.removeElement(sv);
    send(sv, new Packet("chat-left", "0", sv.id).set("chat", c.id));
    for (int i = 0; i < c.members.size(); i++) {
      Service m = (Service) c.members.elementAt(i);
      send(m, new Packet("chat-leave", "0", m.id).set("chat", c.id).set("member", nick(c, sv)));
    }
    if (c.members.size() == 0)
      chats.removeElement(c);
  }

  private Chat chat(int id) {
    for (int i = 0; i < chats.size(); i++) {
      if (((Chat) chats.elementAt(i)).id == id)
        return (Chat) chats.elementAt(i);
    }
    return null;
  }

  private static String nick(Chat c, Service sv) {
    return c.nicks.get(sv) != null ? (String) c.nicks.get(sv) : sv.name;
  }

  // ---- packets

  private static void send(Service to, Packet p) {
    if (to.owner.session != null)
      to.owner.session.send(p);
  }

  private static Packet ok(Packet request, int number) {
    Packet ok = new Packet("ok", request.id, request.service).set("type", request.type);
    return number >= 0 ? ok.set("number", number) : ok;
  }

  private static Packet error(String id, String code) {
    return new Packet("error", id, -1).set("code", code);
  }

  private static Packet servicePacket(String id, Service sv) {
    Packet p = new Packet("service", id, sv.id).set("id", sv.id).set("type", sv.type).set("name", sv.name).set("password", sv.password);
    for (int i = 0; i < FIELDS.length; i++)
      p.set(FIELDS[i], (String) sv.fields.get(FIELDS[i]));
    return p;
  }

  private Packet buddyPacket(String id, Buddy b) {
    Account h = holder(b);
    Packet p = new Packet("buddy", id, b.owner.id).set("buddy", b.id).set("group", b.group).set("name", b.name)
        .set("alias", b.alias).set("status", status(h)).set("status-message", h == null ? "" : h.message).set("blocked", false);
    for (int i = 0; i < DETAILS.length; i++)
      p.set(DETAILS[i], (String) b.details.get(DETAILS[i]));
    return p;
  }

  private Packet statusPacket(Buddy b) {
    Account h = holder(b);
    return new Packet("buddy-status", "0", b.owner.id).set("buddy", b.id).set("status", status(h)).set("message", h == null ? "" : h.message);
  }

  private static Packet contactPacket(String id, Object contact, Vector ids) {
    String list = "";
    for (int i = 0; i < ids.size(); i++)
      list += (i > 0 ? "," : "") + ids.elementAt(i);
    return new Packet("contact", id, -1).set("contact", contact.toString()).set("buddies", list);
  }
}

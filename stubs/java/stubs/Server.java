/*
 * Stands in for the real server at ss.messenger.example, which cannot be had: listens on the
 * loopback ports 2002 and 2100 and speaks stubs/README.md's protocol on both, as raw socket
 * packets or over HTTP (a connection whose first bytes are "GET " or "POST" is HTTP). The state
 * and the answers are Hub's.
 *
 * Settings, each a system property or a "name=value" argument (stubs. may be left off):
 * stubs.ports (default "2002,2100"), stubs.trialDays (default 30; 0: expired at once),
 * stubs.minVersion (default "2.0.0"; a login with a lower version is told to update).
 * A logged-in client that has been sent nothing for a minute gets a "ping" packet, so that its
 * rule that drops a server silent for 240 seconds keeps a quiet connection.
 *
 * From the command line: java -cp target/movachat-stubs.jar stubs.Server [name=value ...]
 * In-process: Server s = Server.start(args); ... s.stop();
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class Server {
  private final Hub hub;
  /** The listening sockets and the open connections, for stop() to close. */
  private final Vector open = new Vector();
  private volatile boolean stopped;

  private Server(Hub hub) {
    this.hub = hub;
  }

  public static void main(String[] args) throws Exception {
    start(args);
    while (true)
      Thread.sleep(60000);
  }

  /** Starts a server on daemon threads and returns once its ports listen. */
  public static Server start(String[] args) throws IOException {
    Server server = new Server(new Hub(Double.parseDouble(setting(args, "trialDays", "30")), setting(args, "minVersion", "2.0.0")));
    try {
      for (StringTokenizer ports = new StringTokenizer(setting(args, "ports", "2002,2100"), ", "); ports.hasMoreTokens();) {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(setting(args, "address", "127.0.0.1")), Integer.parseInt(ports.nextToken())));
        server.open.addElement(ss);
        server.spawn(ss, null);
        System.out.println("stubs: server listening on " + ss.getLocalPort());
      }
    } catch (IOException e) {
      server.stop();
      throw e;
    }
    server.keepAlive();
    return server;
  }

  /** Closes the listening sockets and every open connection. */
  public void stop() {
    Vector all;
    synchronized (open) {
      stopped = true;
      all = (Vector) open.clone();
    }
    for (int i = 0; i < all.size(); i++) {
      try {
        ((Closeable) all.elementAt(i)).close();
      } catch (IOException e) {
      }
    }
  }

  static String setting(String[] args, String name, String def) {
    for (int i = 0; args != null && i < args.length; i++) {
      if (args[i].startsWith(name + "=") || args[i].startsWith("stubs." + name + "="))
        return args[i].substring(args[i].indexOf('=') + 1);
    }
    return System.getProperty("stubs." + name, def);
  }

  /** A daemon thread that, until stop(), pings each logged-in client sent nothing for a minute. */
  private void keepAlive() {
    Thread t = new Thread("stubs-ping") {
      public void run() {
        while (!stopped) {
          hub.ping(60000);
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  /** A daemon thread that accepts on the listening socket, or serves the connection. */
  private void spawn(final ServerSocket ss, final Socket s) {
    Thread t = new Thread("stubs") {
      public void run() {
        while (s == null && !ss.isClosed()) {
          try {
            Socket c = ss.accept();
            synchronized (open) {
              if (stopped)
                c.close();
              else
                open.addElement(c);
            }
            spawn(null, c);
          } catch (IOException e) {
          }
        }
        if (s != null)
          serve(s);
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket s) {
    Session session = null;
    try {
      InputStream in = new BufferedInputStream(s.getInputStream());
      in.mark(4);
      String head = "";
      for (int i = 0; i < 4; i++)
        head += (char) in.read();
      in.reset();
      if (head.equals("GET ") || head.equals("POST"))
        session = http(s, in);
      else {
        session = new Session(s, s.getOutputStream());
        for (Packet p = Packet.read(in); p != null; p = Packet.read(in))
          hub.handle(session, p);
      }
      // An HTTP GET's client sends nothing more: its stream lasts until the client goes away.
      while (session != null && in.read() != -1)
        ;
    } catch (IOException e) {
    } finally {
      if (session != null)
        hub.closed(session);
      try {
        s.close();
      } catch (IOException e) {
      }
      open.removeElement(s);
    }
  }

  /** Serves one HTTP request; returns the session that a GET opened, else null. */
  private Session http(Socket s, InputStream in) throws IOException {
    String request = line(in);
    Hashtable headers = new Hashtable();
    for (String h = line(in); h.indexOf(':') > 0; h = line(in))
      headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
    OutputStream out = s.getOutputStream();
    if (request.startsWith("GET ")) {
      out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
      Session session = new Session(s, out);
      hub.opened(session);
      return session;
    }
    String length = (String) headers.get("content-length");
    byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
    new DataInputStream(in).readFully(body);
    Session session = hub.session((String) headers.get("x-auth-token"));
    InputStream packets = new ByteArrayInputStream(body);
    for (Packet p = session == null ? null : Packet.read(packets); p != null; p = Packet.read(packets))
      hub.handle(session, p);
    out.write(("HTTP/1.1 " + (session == null ? "403 Forbidden" : "200 OK") + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
    out.flush();
    return null;
  }

  private static String line(InputStream in) throws IOException {
    String line = "";
    for (int c = in.read(); c != '\n'; c = in.read()) {
      if (c == -1)
        throw new IOException("End of stream inside HTTP headers");
      if (c != '\r')
        line += (char) c;
    }
    return line;
  }
}

/*
 * Stands in for the real server at ss.messenger.example: one client's server-to-client stream.
 * Every packet goes into one gzip stream per connection (the raw socket, or the body of the HTTP
 * GET), flushed after each packet. A failed write closes the socket, which ends the connection.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

final class Session {
  final Socket socket;
  private final OutputStream out;
  /** HTTP mode only: the token that the client's POSTs carry. */
  String token;
  /** The account logged in through this connection, or null. */
  Hub.Account account;
  /** When a packet was last sent on this stream (System.currentTimeMillis). */
  long sent = System.currentTimeMillis();

  Session(Socket socket, OutputStream raw) throws IOException {
    this.socket = socket;
    out = new GZIPOutputStream(new BufferedOutputStream(raw), true);
    out.flush();
  }

  synchronized void send(Packet p) {
    if (socket.isClosed())
      return;
    System.out.println("stubs -> " + (account == null ? "?" : account.login) + ": " + p.type + ":" + p);
    sent = System.currentTimeMillis();
    try {
      out.write(p.frame());
      out.flush();
    } catch (IOException e) {
      close();
    }
  }

  void close() {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }
}

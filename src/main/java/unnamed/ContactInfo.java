package unnamed;

/**
 * Holds one entry's name, type, server, password, id, port and connection and capability flags,
 * with no behaviour.
 */
public final class ContactInfo {
  public String name;
  public String type;
  public String server;
  public String password;
  public int id;
  public int port;
  public boolean ssl;
  public boolean connected;
  public boolean hasSsl;
  public boolean hasServer;
  public boolean connecting;
  public boolean hasPort;
}

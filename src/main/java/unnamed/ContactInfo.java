package unnamed;

public final class ContactInfo {
  public String nickname;
  public String uid;
  public String phone;
  public String email;
  public int id;
  public int status;
  public boolean online;
  public boolean pending;
  public boolean visible;
  public boolean blocked;
  public boolean dirty;
  public boolean muted;
}

/*
 * Persists the app's settings in MIDP record stores. Each save deletes and recreates its store, so
 * record IDs restart at 1 and the load methods can read records by fixed position. Store "mcu"
 * holds one record with the three static strings joined by ';'. Store "mcp" holds one decimal
 * record per int, "mcs" holds ten records per service, and "mcm" holds one free-text record. All
 * state lives in static fields, no instance is made, and every method closes its store on all
 * paths.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class CredentialStore
{
  private CredentialStore() {}

  /**
   * Settings fields written by loadSettings and read by saveSettings; saved in the order login,
   * sessionToken, password.
   */
  public static String sessionToken = null;
  public static String login = null;
  public static String password = null;

  /**
   * Splits record 1 of "mcu" on ';' and assigns the fields in saved order (login, then
   * sessionToken, then password), so the order here must match saveSettings. Example:
   * "bob;x;null" sets login="bob" and sessionToken="x" and leaves password unchanged; a "null"
   * login or sessionToken is left unchanged the same way. Any failure, including a missing record
   * in a freshly created store, is rethrown as a plain Exception with the original message.
   */
  public static void loadSettings() throws Exception
  {
    int fieldIndex = 0;
    String accumulator = new String();
    RecordStore rs=null;
    try
    {
      if( (rs=RecordStore.openRecordStore("mcu",true)) == null )
        throw new Exception("Failed to open store.");
      byte[] raw = rs.getRecord(1);
      String line = new String(raw);
      // The trailing ';' terminates the last field, so the third value is assigned like the
      // others.
      line += ";";
      for( int i=0; i<line.length(); ++i )
      {
        char x = line.charAt(i);
        if( x == ';' )
        {
          if( fieldIndex==0 && accumulator != null && !accumulator.equals("null") )
          {
            login = accumulator;
          }
          else
          if( fieldIndex==1 && accumulator != null && !accumulator.equals("null") )
          {
            sessionToken = accumulator;
          }
          else
          if( fieldIndex==2 )
          {
            // saveSettings writes a null field through string concatenation as the text "null", so
            // that text is skipped, here as for login and sessionToken, to keep the field as it was
            // rather than storing the literal word.
            if( accumulator != null && !accumulator.equals("null") )
            {
              password = accumulator;
            }
          }
          accumulator = new String();
          ++fieldIndex;
        }
        else
          accumulator += x;
        // Stops after three fields, so anything past a third ';' is ignored.
        if( fieldIndex == 3 ) break;
      }
    }
    catch( Exception e )
    {
      throw new Exception(e.getMessage());
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
  }

  /**
   * Writes login;sessionToken;password as the single record of a recreated "mcu" store. The
   * store is deleted first so the new record gets ID 1, which loadSettings reads. A null field is
   * written as "null".
   */
  public static void saveSettings() throws Exception
  {
    RecordStore rs=null;
    try
    {
      // The delete fails when no store exists yet; that failure is ignored on purpose.
      try {
        // just in case it already exists
        RecordStore.deleteRecordStore("mcu");
      }
      catch( Exception e ){}
      String record = login + ";" + sessionToken + ";" + password;
      if( (rs=RecordStore.openRecordStore("mcu",true)) == null )
        throw new Exception("Failed to open store.");
      byte x[] = record.getBytes();
      rs.addRecord(x,0,x.length);
      rs.closeRecordStore();
      rs=null;
    }
    catch( Exception e )
    {
      throw new Exception(e.getMessage());
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
  }

  /**
   * Replaces "mcp" with one decimal-string record per element, in array order, so loadNumbers can
   * read element i from record i+1.
   */
  public static void saveNumbers(int[] n) throws Exception
  {
    RecordStore rs=null;
    try
    {
      try {
        // just in case it already exists
        RecordStore.deleteRecordStore("mcp");
      }
      catch( Exception e )
      {
      }
      if( (rs=RecordStore.openRecordStore("mcp",true)) == null )
        throw new Exception("Failed to open store.");
      for( int i=0; i<n.length; ++i )
      {
        // add number
        String snum = new String(String.valueOf(n[i]));
        byte x[] = snum.getBytes();
        rs.addRecord(x,0,x.length);
      }
    }
    catch( Exception e )
    {
      throw new Exception(e.getMessage());
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
  }

  /**
   * Rebuilds the array saved by saveNumbers, reading record IDs 1..n. Unreadable or unparsable
   * records stay 0. An empty or failing store is not thrown: the method returns null, or the array
   * filled up to the failure.
   */
  public static int[] loadNumbers() throws Exception
  {
    int[] numbers = null;
    RecordStore rs=null;
    try
    {
      if( (rs=RecordStore.openRecordStore("mcp",true)) == null )
        throw new Exception("Failed to open store.");
      int n=rs.getNumRecords();
      // Opening with create set makes an empty store when none exists, so this is the normal
      // first-run path, and it ends in a null return.
      if( n == 0 )
        throw new Exception("No records in mcp store.");
      numbers = new int[n];
      for( int i=0; i<n; ++i )
      {
        byte[] raw = null;
        try { raw = rs.getRecord(i+1); } catch( Exception e ){}
        if( raw == null )
          numbers[i] = 0;
        else
        {
          String x = new String(raw);
          try { numbers[i] = Integer.parseInt(x); } catch( Exception e ){}
        }
      }
    }
    catch( Exception e )
    {
      // dont throw, just return
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
    return numbers;
  }

  /**
   * Replaces "mcs" with exactly ten records per service, in a fixed field order: id, type,
   * name, password, server, port, ssl, hasServer, hasPort, hasSsl. loadList depends on that
   * count and order. Service i's fields take IDs i*10+1 to i*10+10.
   */
  public static void saveList( ContactInfo list[] ) throws Exception
  {
    RecordStore rs=null;
    try
    {
      try {
        // just in case it already exists
        RecordStore.deleteRecordStore("mcs");
      }
      catch( Exception e ){}
      rs=RecordStore.openRecordStore("mcs",true);
      for( int i=0; i<list.length; ++i )
      {
        // add id
        String s = new String(String.valueOf(list[i].id));
        byte x[] = s.getBytes();
        rs.addRecord(x,0,x.length);
        // add type
        x = list[i].type.getBytes();
        rs.addRecord(x,0,x.length);
        // add name
        x = list[i].name.getBytes();
        rs.addRecord(x,0,x.length);
        // add password
        x = list[i].password.getBytes();
        rs.addRecord(x,0,x.length);
        // add server
        String p = "";
        if( list[i].server != null ) p = list[i].server;
        x = p.getBytes();
        rs.addRecord(x,0,x.length);
        // add port
        s = new String(String.valueOf(list[i].port));
        x = s.getBytes();
        rs.addRecord(x,0,x.length);
        // add ssl flag
        s = new String(String.valueOf(list[i].ssl?1:0));
        x = s.getBytes();
        rs.addRecord(x,0,x.length);
        // add hasServer flag
        s = new String(String.valueOf(list[i].hasServer?1:0));
        x = s.getBytes();
        rs.addRecord(x,0,x.length);
        // add hasPort flag
        s = new String(String.valueOf(list[i].hasPort?1:0));
        x = s.getBytes();
        rs.addRecord(x,0,x.length);
        // add hasSsl flag
        s = new String(String.valueOf(list[i].hasSsl?1:0));
        x = s.getBytes();
        rs.addRecord(x,0,x.length);
      }
    }
    catch( Exception e )
    {
      System.out.println(">> SAVE LIST: "+e);
      throw new Exception(e.getMessage());
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
  }

  /**
   * Deletes the service store; a missing store is silently ignored.
   */
  public static void clearList( )
  {
    try
    {
      RecordStore.deleteRecordStore("mcs");
    }
    catch( Exception e )
    {
    }
  }

  /**
   * Reads services back from the ten-record layout of saveList. Field k of service i is at record
   * ID i*10+k; for example, service 2's name is at 2*10+3 = 23. Numeric fields that fail to
   * parse keep their defaults of 0 or false. The transient flags connected and connecting always
   * start false.
   */
  public static ContactInfo[] loadList() throws Exception
  {
    ContactInfo services[] = null;
    RecordStore rs=null;
    try
    {
      if( (rs=RecordStore.openRecordStore("mcs",true)) == null )
        throw new Exception("Failed to open store.");
      // Integer division drops any incomplete trailing group; fewer than ten records gives 0
      // services and a thrown Exception.
      int n=rs.getNumRecords()/10;
      if( n == 0 )
        throw new Exception("No records in store.");

      services = new ContactInfo[n];
      for( int i=0; i<n; ++i )
      {
        int id = 0;
        String type = "";
        String name = "";
        String password = "";
        String server = "";
        int port = 0;
        boolean ssl = false;
        boolean hasServer = false;
        boolean hasPort = false;
        boolean hasSsl = false;

        String s = "";
        byte[] raw = null;
        try { raw = rs.getRecord(i*10+1); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { id = Integer.parseInt(s); } catch( Exception e ){}

        try { raw = rs.getRecord(i*10+2); } catch( Exception e ){}
        if( raw != null ) type = new String(raw);

        try { raw = rs.getRecord(i*10+3); } catch( Exception e ){}
        if( raw != null ) name = new String(raw);

        try { raw = rs.getRecord(i*10+4); } catch( Exception e ){}
        if( raw != null ) password = new String(raw);

        try { raw = rs.getRecord(i*10+5); } catch( Exception e ){}
        if( raw != null ) server = new String(raw);

        try { raw = rs.getRecord(i*10+6); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { port = Integer.parseInt(s); } catch( Exception e ){}

        try { raw = rs.getRecord(i*10+7); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { ssl = (Integer.parseInt(s) != 0); } catch( Exception e ){}

        try { raw = rs.getRecord(i*10+8); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { hasServer = (Integer.parseInt(s) != 0); } catch( Exception e ){}

        try { raw = rs.getRecord(i*10+9); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { hasPort = (Integer.parseInt(s) != 0); } catch( Exception e ){}

        try { raw = rs.getRecord(i*10+10); } catch( Exception e ){}
        if( raw != null ) s = new String(raw);
        try { hasSsl = (Integer.parseInt(s) != 0); } catch( Exception e ){}

        services[i] = new ContactInfo();
        services[i].id = id;
        services[i].type = type;
        services[i].name = name;
        services[i].password = password;
        services[i].server = server;
        services[i].port = port;
        services[i].ssl = ssl;
        services[i].hasServer = hasServer;
        services[i].hasPort = hasPort;
        services[i].hasSsl = hasSsl;
        services[i].connected = false;
        services[i].connecting = false;
      }
    }
    catch( Exception e )
    {
      System.out.println(">> LOAD LIST: "+e);
      throw new Exception(e.getMessage());
    }
    finally
    {
      try {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e )
      {
      }
    }
    return services;
  }

  /**
   * Returns the first record of "mcm" as a string. It returns "" when the store can't be opened,
   * is empty, or the record can't be read, and never throws.
   */
  public static String loadText()
  {
    RecordStore rs=null;
    try
    {
      rs=RecordStore.openRecordStore("mcm",true);
    }
    catch( Exception e )
    {
    }
    if( rs == null ) return "";
    int n=0;
    try
    {
      n=rs.getNumRecords();
    }
    catch( Exception e ){}
    if( n == 0 )
    {
      try
      {
        if(rs!=null){rs.closeRecordStore(); rs=null;}
      }
      catch( Exception e ){}
      return "";
    }
    byte[] raw = null;
    String text = "";

    try { raw = rs.getRecord(1); } catch( Exception e ){}
    if( raw != null ) text = new String(raw);

    try
    {
      if(rs!=null){rs.closeRecordStore(); rs=null;}
    }
    catch( Exception e ){}
    return text;
  }

  /**
   * Replaces "mcm" with one record holding the text. All errors are swallowed, so a failed save
   * leaves no trace for the caller.
   */
  public static void saveText(String text)
  {
    try {
      // just in case it already exists
      RecordStore.deleteRecordStore("mcm");
    }
    catch( Exception e ){}
    RecordStore rs=null;
    try
    {
      rs=RecordStore.openRecordStore("mcm",true);
    }
    catch( Exception e )
    {
    }
    if( rs == null ) return;
    try
    {
      // String.valueOf turns a null argument into the text "null", so null is saved as that word.
      String s = new String(String.valueOf(text));
      byte x[] = s.getBytes();
      rs.addRecord(x,0,x.length);
    }
    catch( Exception e )
    {
    }
    try
    {
      if(rs!=null){rs.closeRecordStore(); rs=null;}
    }
    catch( Exception e )
    {
    }
  }

}

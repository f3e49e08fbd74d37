package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Keeps properties in a Hashtable and stores ints as decimal text, so every value is a String.
 * getString returns "" and getInt returns 0 for an absent key, and getInt also returns 0 for text
 * that does not parse.
 */
public final class PropertyStore {
  public String type;
  public String id;
  public int service = 0;
  private Hashtable map;

  public PropertyStore() {
    map = new Hashtable();
  }

  public final void setString(String key, String value)
  {
    // Hashtable rejects null keys and values, so passing null here throws.
    map.put(key, value);
  }

  public final void setInt(String key, int value)
  {
    map.put(key, Integer.toString(value));
  }

  public final boolean hasKey(String key)
  {
    return map.containsKey(key);
  }
  
  public final String getString(String key)
  {
    return getStringOr(key, "");
  }

  private String getStringOr(String key, String defaultValue)
  {
    String value = defaultValue;
    if (hasKey(key))
    {
      value = (String) map.get(key);
    }
    return value;
  }
  
  public final int getInt(String key)
  {
    return getIntOr(key, 0);
  }
  
  private int getIntOr(String key, int defaultValue)
  {
    int value = defaultValue;
    try
    {
      if (hasKey(key))
      {
        // "12" gives 12; "abc" throws NumberFormatException, which is caught, so 0 is returned.
        value = Integer.parseInt((String) map.get(key));
      }
    }
    catch (NumberFormatException ex)
    {
      // not a number: keep the default
    }
    return value;
  }
  
  public final Enumeration keys()
  {
    return map.keys();
  }
}

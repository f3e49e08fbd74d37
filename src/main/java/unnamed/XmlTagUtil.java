package unnamed;

import java.io.IOException;
import java.io.UTFDataFormatException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Pull parsing helpers */
public final class XmlTagUtil {

  // Seek to either a start or end tag.
  // If this returns true, we're parked on the tag.
  public static boolean seekTag(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException {
    if ((reader == null) || (tagName == null)) {
      return false;
    }

    int type = reader.getEventType();
    while (type != XmlPullParser.END_DOCUMENT) {
      if ((type == XmlPullParser.START_TAG) & tagName.equals(reader.getName()))
      {
        return true;
      }

      // If it's content or whitespace, keep reading
      if (type == XmlPullParser.TEXT || type == XmlPullParser.START_DOCUMENT) {
        type = reader.next();
      } else {
        return false;
      }
    }

    return false;
  }

  // Seek to a start tag, skipping anything else.
  // If this returns true, we're parked on the tag.
  private static boolean seekTagMode(XmlPullParser reader, String tagName, boolean leave) throws XmlPullParserException, IOException {
    if ((reader == null) || (tagName == null)) {
      return false;
    }

    int type = reader.getEventType();
    while (type != XmlPullParser.END_DOCUMENT) {
      if ((type == XmlPullParser.START_TAG) & tagName.equals(reader.getName()))
      {
        // if we're not leaving, kick one forward
        if (!leave) {
          reader.next();
        }
        return true;
      }

      type = reader.next();
    }

    return false;
  }

  // seek to a tag and step past it
  public static boolean enterTag(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException {
    return XmlTagUtil.seekTagMode(reader, tagName, false);
  }

  // seek to a tag and stay on it
  public static boolean peekTag(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException
  {
    return seekTagMode(reader, tagName, true);
  }

  // leaves just past the end tag
  private static boolean skipEndTag(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException
  {
    if ((reader == null) || (tagName == null))
    {
      return false;
    }
    
    int type = reader.getEventType();
    while (type != XmlPullParser.END_DOCUMENT)
    {
      if ((type == XmlPullParser.END_TAG) && tagName.equals(reader.getName()))
      {
        // kick one forward past the end
        reader.next();
        return true;
      }

      type = reader.next();
    }
    return false;
  }

  // leaves you after the value
  public static String readTagText(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException
  {
    String text = "";
    if ((reader == null) || (tagName == null))
    {
      return null;
    }
    try
    {
      seekTagMode(reader, tagName, true);
      int type = reader.next();
      if (type == XmlPullParser.TEXT)
      {
        text = reader.getText();
      }
      skipEndTag(reader, tagName);
    }
    catch (Exception ex)
    {
      if (ex instanceof UTFDataFormatException)
      {
        System.out.println("tag: " + reader.getName());
        System.out.println("exc: " + ex.toString());
      }
    }
    return text;
  }

  // use this when it's an attribute value
  public static String readTagValue(XmlPullParser reader, String tagName)
      throws XmlPullParserException, IOException
  {
    String text = "";
    if ((reader == null) || (tagName == null))
    {
      return null;
    }
    text = reader.getAttributeValue(null, tagName);
    return text;
  }
}

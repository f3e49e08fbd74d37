/*
 * Holds ContactInfo entries in a Hashtable keyed by their id, so adding an entry with an existing
 * id replaces the old one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ServiceList
{
	private Hashtable services = null;
	
	public ServiceList()
	{
		services = new Hashtable();
	}
	
	public int size()
	{
		return services.size();
	}
	
	public void clear()
	{
		services.clear();
	}
	
	public void add(ContactInfo contact)
	{
		services.put(new Integer(contact.id), contact);
	}
	
	public void remove(int id)
	{
		services.remove(new Integer(id));
	}
	
	public boolean contains(int id)
	{
		return services.containsKey(new Integer(id));
	}
	
	public ContactInfo get(int id)
	{
		if (contains(id))
		{
			return (ContactInfo)services.get(new Integer(id));
		}
		return null;
	}
	
	/**
	 * Walks the keys in Hashtable order, which is not insertion order, so idx is a position only
	 * within the current table; an out-of-range idx gives null.
	 */
	public ContactInfo getAt(int idx)
	{
		Enumeration en = keys();
		int i = 0;
		while (en.hasMoreElements())
		{
			int serviceId = ((Integer) en.nextElement()).intValue();
			if (i == idx)
				return get(serviceId);
			i++;
		}
		return null;
	}
	
	public Enumeration keys()
	{
		return services.keys();
	}
}

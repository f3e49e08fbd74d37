package unnamed;

public final class ViewState {

	public int index = 0;
	
	public String label;
	
	public int position = -1;
	public int size;
	
	public ContactGroup owner = null;
	
	public boolean enabled = false;
}

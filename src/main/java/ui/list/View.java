package ui.list;

// Item is owned by a list...
public interface View
{
	public Object getData();
	
	public void setData(Object data);
	
	public String getLabel();
	
	/**
	 * Pixel height that ItemList uses for scrolling and hit tests.
	 */
	public int getHeight();

	public void setSelected(boolean selected);
}

/**
 * A box of labelled rows, each with the value that choosing it returns. DialogManager draws and
 * runs it; a box with no rows holds messages.
 */
public final class Menu
{
	public int x, y, width, height;
	public int background, highlight;
	
	public int count = 0;
	public String[] labels = new String[0];
	public int[] values = new int[0];
	
	public Menu(int bb_x, int bb_y, int bb_width, int bb_height, int bb_background, int bb_highlight, int style, int bb_count)
	{
		x = bb_x;
		y = bb_y;
		width = bb_width;
		height = bb_height;
		background = bb_background;
		highlight = bb_highlight;
		setCount(bb_count);
	}
	
	/**
	 * The resource holds the box's x, y, width, height, background and highlight colour.
	 */
	public Menu(String resource, int style, int bb_count)
	{
		int[] n = Scene.numbers(Scene.readText("/" + resource));
		x = n[0];
		y = n[1];
		width = n[2];
		height = n[3];
		background = n[4];
		highlight = n[5];
		setCount(bb_count);
	}
	
	public final void setCount(int bb_count)
	{
		// The rows only grow, so refilling a menu keeps its arrays.
		if(bb_count > labels.length)
		{
			labels = new String[bb_count];
			values = new int[bb_count];
		}
		count = bb_count;
	}
	
	public final void setItem(int index, String label, int value)
	{
		labels[index] = label;
		values[index] = value;
	}
	
	public final void setLabel(int index, String label)
	{
		setItem(index, label, index);
	}
}

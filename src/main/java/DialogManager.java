import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menus, messages and questions drawn in a Menu's box over the current screen. Each call blocks
 * the game thread until OK or cancel.
 */
public final class DialogManager
{
	private GameCanvas screen;
	
	public DialogManager(GameCanvas canvas)
	{
		screen = canvas;
	}
	
	/**
	 * Up and down move the highlight; OK returns the row's value and cancel -1. info 1 shows the
	 * highlighted skill's description and info 4 the item's, on a strip at the bottom.
	 */
	public final int choose(Menu menu, int style, int info)
	{
		int index = 0;
		int top = 0;
		while(true)
		{
			GameCanvas.markFrameStart();
			GameCanvas.updateKeys();
			if(GameCanvas.isCancelPressed())
				return -1;
			// A menu without rows has nothing to choose.
			if(GameCanvas.isOkPressed())
				return menu.count > 0 ? menu.values[index] : -1;
			if(GameCanvas.isKeyPressed(1) && index > 0)
				index--;
			if(GameCanvas.isKeyPressed(16) && index < menu.count - 1)
				index++;
			
			Graphics g = GameCanvas.currentGraphics;
			int rowHeight = g.getFont().getHeight();
			int rows = (menu.height - 4) / rowHeight;
			// The rows scroll to keep the highlight in the box.
			if(index < top)
				top = index;
			if(index >= top + rows)
				top = index - rows + 1;
			drawBox(g, menu);
			for(int i = top; i < menu.count && i < top + rows; i++)
			{
				int rowY = menu.y + 2 + (i - top) * rowHeight;
				if(i == index)
				{
					g.setColor(menu.highlight);
					g.fillRect(menu.x + 2, rowY, menu.width - 4, rowHeight);
				}
				g.setColor(0);
				g.drawString(menu.labels[i], menu.x + 4, rowY, 0);
			}
			if(menu.count > 0 && (info == 1 || info == 4))
			{
				String text = info == 1 ? GameDataTables.SKILL_DESCRIPTIONS[menu.values[index]] : GameDataTables.ITEM_DESCRIPTIONS[menu.values[index]];
				int stripY = 164 - rowHeight;
				g.setColor(menu.background);
				g.fillRect(0, stripY, 168, rowHeight + 4);
				g.setColor(0);
				g.drawString(text, 4, stripY + 2, 0);
			}
			screen.present();
			GameCanvas.waitFrames(Battle.frameDelay);
		}
	}
	
	/**
	 * Shows the text wrapped in the box, a page at a time; '|' starts a new line. OK turns the
	 * page and, on the last, returns true; cancel returns false at once.
	 */
	public final boolean show(Menu menu, String text)
	{
		return showPages(menu, text, null, false);
	}
	
	/**
	 * The same, with the speaking unit's head above the box when it has one.
	 */
	public final boolean show(Menu menu, String text, Unit unit)
	{
		return showPages(menu, text, unit.headImage, false);
	}
	
	/**
	 * A yes (是) / no (否) question: OK answers true and cancel false.
	 */
	public final boolean confirm(Menu menu, String text, boolean flag)
	{
		return showPages(menu, text, null, true);
	}
	
	private final boolean showPages(Menu menu, String text, Image head, boolean question)
	{
		Graphics g = GameCanvas.currentGraphics;
		Font font = g.getFont();
		int lineHeight = font.getHeight();
		int rows = (menu.height - 4) / lineHeight;
		// The last row of a question holds the answers.
		if(question)
			rows--;
		int start = 0;
		while(true)
		{
			drawBox(g, menu);
			if(head != null)
				g.drawImage(head, menu.x, menu.y - head.getHeight(), 0);
			g.setColor(0);
			int lineY = menu.y + 2;
			for(int row = 0; row < rows && start < text.length(); row++)
			{
				// Takes characters while they fit the box, stopping at '|'.
				int end = start;
				int lineWidth = 0;
				while(end < text.length() && text.charAt(end) != '|' && lineWidth + font.charWidth(text.charAt(end)) <= menu.width - 8)
					lineWidth += font.charWidth(text.charAt(end++));
				g.drawSubstring(text, start, end - start, menu.x + 4, lineY, 0);
				lineY += lineHeight;
				start = end;
				if(start < text.length() && text.charAt(start) == '|')
					start++;
			}
			boolean last = start >= text.length();
			if(question && last)
			{
				g.drawString("是", menu.x + 4, menu.y + menu.height - 2 - lineHeight, 0);
				g.drawString("否", menu.x + menu.width - 4, menu.y + menu.height - 2 - lineHeight, Graphics.TOP | Graphics.RIGHT);
			}
			screen.present();
			g = GameCanvas.currentGraphics;
			do
			{
				GameCanvas.markFrameStart();
				GameCanvas.updateKeys();
				GameCanvas.waitFrames(Battle.frameDelay);
			}
			while(!GameCanvas.isOkPressed() && !GameCanvas.isCancelPressed());
			if(GameCanvas.isCancelPressed())
				return false;
			if(last)
				return true;
		}
	}
	
	private static void drawBox(Graphics g, Menu menu)
	{
		g.setColor(menu.background);
		g.fillRect(menu.x, menu.y, menu.width, menu.height);
		g.setColor(0);
		g.drawRect(menu.x, menu.y, menu.width - 1, menu.height - 1);
	}
}

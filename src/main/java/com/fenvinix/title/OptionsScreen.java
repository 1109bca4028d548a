package com.fenvinix.title;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The sound prompt: a box in the game area with menuLabels as its lines and optionLabels as the
 * choices, the first meaning sound on. Select saves the restored volume with the choice in record
 * 1 of "sh_RMS", sets the volume to 0 for off, and goes on to the title.
 */
public final class OptionsScreen
{
	private TitleCanvas canvas;
	private Graphics graphics;
	private int choice;
	private long frameDelay;
	private boolean finished;

	public OptionsScreen(TitleCanvas canvas, Graphics graphics)
	{
		this.canvas = canvas;
		this.graphics = graphics;
		this.canvas.setFullScreenMode(true);
		this.frameDelay = 33;
	}

	public final void runLoop()
	{
		while (!this.finished)
		{
			switch (this.canvas.getKeyStates())
			{
				// Up, left and the 2 and 4 keys (char codes 50 and 52) step back. From choice 0
				// the choice wraps to the last label.
				case -1:
				case -3:
				case 50:
				case 52:
					this.choice--;
					if (this.choice < 0)
						this.choice = this.canvas.optionLabels.length - 1;
				break;
				// Down, right and the 8 and 6 keys step forward, and wrap to 0 past the last
				// label.
				case -2:
				case -4:
				case 56:
				case 54:
					this.choice++;
					if (this.choice >= this.canvas.optionLabels.length)
						this.choice = 0;
				break;
				case -5:
				case 53:
					// Saving comes before the volume drops to 0. An off choice therefore still
					// stores the level to return to, and only the flag records that sound is off.
					saveVolume(this.choice == 0);
					if (this.choice != 0)
						TitleCanvas.setVolume(0);
					this.finished = true;
				break;
			}
			draw();
			this.canvas.flushGraphics();

			try
			{
				Thread.sleep(this.frameDelay);
			}
			catch (InterruptedException exception)
			{
			}
		}
		// Screen 2, the title, is reached only through select.
		ScreenRunner.currentScreen = 2;
	}

	private void draw()
	{
		Graphics g = this.graphics;
		TitleCanvas c = this.canvas;
		Font font = g.getFont();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, c.getWidth(), c.getHeight());

		// The box is centred across the whole width, but vertically only within the game area
		// below offsetY. For example, a width of 240 and a boxWidth of 200 give x = 20.
		int x = (c.getWidth() - c.boxWidth) / 2;
		int y = TitleCanvas.offsetY + (TitleCanvas.gameHeight - c.boxHeight) / 2;
		g.setColor(0xffffff);
		g.drawRect(x, y, c.boxWidth, c.boxHeight);

		int lineY = y + c.padding;
		for (int i = 0; i < c.menuLabels.length; i++)
		{
			g.drawString(c.menuLabels[i], x + c.padding, lineY, Graphics.TOP | Graphics.LEFT);
			// Label lines advance by the font height and option lines by the icon height, each
			// plus spacing.
			lineY += font.getHeight() + c.spacing;
		}
		for (int i = 0; i < c.optionLabels.length; i++)
		{
			if (i == this.choice)
				g.fillRect(x + c.padding, lineY, c.iconWidth, c.iconHeight);
			g.drawString(c.optionLabels[i], x + c.padding + c.iconWidth + c.spacing, lineY, Graphics.TOP | Graphics.LEFT);
			lineY += c.iconHeight + c.spacing;
		}
	}

	/**
	 * Writes the volume and the sound flag as TitleCanvas reads them back.
	 */
	private void saveVolume(boolean soundOn)
	{
		RecordStore rs = null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(TitleCanvas.getVolume());
			out.writeBoolean(soundOn);
			out.close();
			byte[] data = bytes.toByteArray();

			rs = RecordStore.openRecordStore("sh_RMS", true);
			// Record ids start at 1. An empty store gets its first record by add, and every later
			// save overwrites record 1.
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed write is only logged. The prompt still finishes, and the choice still
			// applies for this run.
			System.err.println("Failed writing record!");
			try
			{
				if (rs != null)
					rs.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
	}
}

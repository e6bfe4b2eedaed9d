/*
 * Paints one centered logo on white, chosen by stage: 0, 1 and 2 each select a different image,
 * and any other value leaves the screen blank.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
	Image pdIcon;
	Image yfIcon;
	Image rsIcon;

	int stage;
	PuzzleGame parent;

	public SplashCanvas(PuzzleGame parent, int stage) {
		this.parent = parent;
		this.stage = stage;
	}

	protected void paint(Graphics g) {
		int screenWidth = getWidth();
		int screenHeight = getHeight();

		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (stage) {
		case 0:
			// loadImage is called again on every repaint.
			yfIcon = parent.loadImage("logoYd.png");
			int yfwidth = yfIcon.getWidth();
			int yfheight = yfIcon.getHeight();
			// A 100-pixel-wide image on a 240-pixel screen lands at x = (240 - 100) / 2 = 70.
			g.drawImage(yfIcon, (screenWidth - yfwidth) / 2,
					(screenHeight - yfheight) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			rsIcon = parent.loadImage("logoSP.png");
			int pdwidth = rsIcon.getWidth();
			int pdheight = rsIcon.getHeight();
			g.drawImage(rsIcon, (screenWidth - pdwidth) / 2,
					(screenHeight - pdheight) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			pdIcon = parent.loadImage("logPuzzle99.png");
			int pgwidth = pdIcon.getWidth();
			int pgheight = pdIcon.getHeight();
			g.drawImage(pdIcon, (screenWidth - pgwidth) / 2,
					(screenHeight - pgheight) / 2, Graphics.TOP | Graphics.LEFT);
			break;

		}
	}
}

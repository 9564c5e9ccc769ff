/* Stand-in for the maker's utility library (not available): a wait indicator drawn as a circle,
 * with progress and a text, shown while a task runs. */
package de.bririvan.smartutils.gui.progressbar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Like {@link ProgressBar}; the indicator is a ring that fills with the progress, or a turning
 * arc while indeterminate. setProgress and setIndeterminate may be called from any thread.
 */
public class ProgressBarCircle extends ProgressBar
{
	private static final long serialVersionUID = 1L;

	/** Medium ring (64 px) in blue, text centred in the ring. */
	public static final Style STYLE_04_M = new Style(64, 8, new Color(0x2F6FB5), true);

	/**
	 * Size, ring width, colour and text position of the circle. The setter returns a changed copy,
	 * so the constants stay as they are.
	 */
	public static final class Style
	{
		private final int diameter;
		private final int thickness;
		private final Color color;
		private final boolean verticalTextAlignCentered;

		private Style(int diameter, int thickness, Color color, boolean verticalTextAlignCentered)
		{
			this.diameter = diameter;
			this.thickness = thickness;
			this.color = color;
			this.verticalTextAlignCentered = verticalTextAlignCentered;
		}

		/**
		 * @param centered true: the text is drawn in the middle of the ring; false: below it
		 */
		public Style setVerticalTextAlignCentered(boolean centered)
		{
			return new Style(diameter, thickness, color, centered);
		}
	}

	private final Circle circle;

	private ProgressBarCircle(Component parent, Circle circle)
	{
		super(parent, circle);
		this.circle = circle;
	}

	/**
	 * @param showPercent whether the percentage is shown in front of the text
	 * @param indeterminate whether the bar starts indeterminate
	 */
	public static ProgressBarCircle createInstance(Component parent, boolean showPercent, boolean indeterminate, Style style)
	{
		Circle c = new Circle(style, showPercent);
		c.indeterminate = indeterminate;
		return new ProgressBarCircle(parent, c);
	}

	public void setIndeterminate(boolean indeterminate)
	{
		circle.indeterminate = indeterminate;
		circle.repaint();
	}

	/**
	 * @param percent 0 to 100
	 * @param text shown with the ring, or null for none
	 */
	public void setProgress(int percent, String text)
	{
		circle.percent = Math.max(0, Math.min(100, percent));
		circle.text = text;
		circle.repaint();
	}

	private static final class Circle extends JComponent
	{
		private static final long serialVersionUID = 1L;
		private static final int TEXT_WIDTH = 160;

		private final Style style;
		private final boolean showPercent;
		private final Timer timer;
		private volatile boolean indeterminate;
		private volatile int percent;
		private volatile String text;
		private int angle;

		Circle(Style style, boolean showPercent)
		{
			this.style = style;
			this.showPercent = showPercent;
			setFont(UIManager.getFont("Label.font"));
			setForeground(UIManager.getColor("Label.foreground"));
			this.timer = new Timer(40, e -> {
				angle = (angle + 10) % 360;
				repaint();
			});
		}

		@Override
		public void addNotify()
		{
			super.addNotify();
			timer.start();
		}

		@Override
		public void removeNotify()
		{
			timer.stop();
			super.removeNotify();
		}

		@Override
		public Dimension getPreferredSize()
		{
			int height = style.diameter;
			if (!style.verticalTextAlignCentered && getFont() != null) {
				height += getFontMetrics(getFont()).getHeight() + 4;
			}
			return new Dimension(Math.max(style.diameter, TEXT_WIDTH), height);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				int d = style.diameter - style.thickness;
				int x = (getWidth() - d) / 2;
				int y = style.thickness / 2;
				g2.setStroke(new BasicStroke(style.thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
				g2.setColor(new Color(0xDDDDDD));
				g2.drawOval(x, y, d, d);
				g2.setColor(style.color);
				if (indeterminate) {
					g2.drawArc(x, y, d, d, 90 - angle, -90);
				} else {
					g2.drawArc(x, y, d, d, 90, -Math.round(percent * 3.6f));
				}

				String s = text == null ? "" : text;
				if (showPercent && !indeterminate) {
					s = percent + "%" + (s.isEmpty() ? "" : " " + s);
				}
				if (!s.isEmpty() && getFont() != null) {
					g2.setColor(getForeground());
					FontMetrics fm = g2.getFontMetrics(getFont());
					g2.setFont(getFont());
					int textY = style.verticalTextAlignCentered
							? style.diameter / 2 + (fm.getAscent() - fm.getDescent()) / 2
							: style.diameter + 2 + fm.getAscent();
					g2.drawString(s, (getWidth() - fm.stringWidth(s)) / 2, textY);
				}
			} finally {
				g2.dispose();
			}
		}
	}
}

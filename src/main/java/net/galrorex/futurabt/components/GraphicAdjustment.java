/*
 * An editable line chart panel in which each graph is a polyline of points kept in percent (x and
 * y from 0 to 100), drawn over a grid whose x axis carries time-of-day labels. Each paint
 * recomputes the plot size from the panel size into the shared fields xWidth, yWidth, maxWidth and
 * maxHeight, which both the drawing helpers and the mouse handlers use to convert between pixels
 * and percent. A press selects a point of the current graph, a drag moves it and a release clears
 * the selection; a double click removes an interior point or inserts a new one. Callers add graphs
 * by colour, pick the current one, read or replace its points and place a vertical marker.
 */
package net.galrorex.futurabt.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JPanel;

public class GraphicAdjustment extends JPanel {
	private ArrayList<Graph> graphs;
	private int gridSize;
	/**
	 * curPoint is the index of the dragged point in the current graph, or -1 when none is
	 * selected.
	 */
	private int curGraph, curPoint;
	/**
	 * After a paint, xWidth and yWidth hold the pixel size of the 0..100 plot area, and maxWidth
	 * and maxHeight hold the larger values taken before the final subtraction. For a 600x420 panel
	 * these are 500, 320, 550 and 370.
	 */
	private float xWidth, yWidth, maxWidth, maxHeight;
	private float pointSize;
	public boolean editable = true;

	/**
	 * Values outside 0..1, such as this -1, hide the marker.
	 */
	private float marker = -1;

	private Color colorText = Color.WHITE;
	private Color colorMarker = Color.GREEN;
	private Color colorLineFront = Color.WHITE;
	private Color colorLineBack = Color.GRAY;
	private Font labelFont = new Font("Courier New", Font.PLAIN, 11);

	private class Graph 
	{
		private ArrayList<Point2D.Float> points;
		private Color color;
		
		/**
		 * A new graph starts as a flat line at 50% from x 0 to x 100.
		 */
		public Graph(Color color) {
			this.color = color;
			
			points = new ArrayList<Point2D.Float>();
			points.add(new Point2D.Float(0, 50f));
			points.add(new Point2D.Float(100f, 50f));
		}
		
		public ArrayList<Point2D.Float> GetPoints() {
			return points;
		}
		
		/**
		 * Works on graphs.get(curGraph) rather than this graph's own list. repIndex ends at the
		 * last point whose x is not above p.x, and p goes right after it. With points at x 0 and
		 * 100 and p.x 30, repIndex is 0 and p is inserted at index 1. A p at or past the last
		 * point's x is not added.
		 */
		public void InsertPointPer(Point2D.Float p) {
			if(p.x >= 0 && p.x <= 100 && p.y >= 0 && p.y <= 100) {
				int repIndex = 0;

				for(int i = 0; i < graphs.get(curGraph).GetPoints().size(); i++) {
					if(graphs.get(curGraph).GetPoints().get(i).x > p.x) break;
					repIndex = i;
				}
				
				if(repIndex != graphs.get(curGraph).GetPoints().size() - 1)
					graphs.get(curGraph).GetPoints().add(repIndex + 1, p);
			}
		}
		
		public void RemovePoint(int i) {
			points.remove(i);
		}
		
		public void newPointlist(Point2D.Float[] pointsArray) {
			points.clear();
			points.addAll(Arrays.asList(pointsArray));
		}
		
		public Color GetColor() {
			return color;
		}
	}
	
	/**
	 * Set Marker on Graphic
	 * @param marker from 0 to 1
	 */
	public void setMarker(float marker) {
		this.marker = marker;
		repaint();
	}

	/**
	 * Nine labels give eight grid intervals along the x axis.
	 */
	public String[] mLabelsX = { "00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00", "21:00", "23:59" };
	
	public GraphicAdjustment()
	{
		init();
		
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseMotionListener);
	}
	
	private void init()
	{
		initGraphs();
		
		gridSize = 50;
		xWidth = yWidth = 50;
		pointSize = 40;
		curGraph = 0; curPoint = -1;
	}
	
	private void initGraphs()
	{
		graphs = new ArrayList<Graph>();
	}
	
	public void addGraph(Color color)
	{
		graphs.add(new Graph(color));
		invalidate();
	}
	
	public int getGraphCount()
	{
		return graphs.size();
	}
	
	public void setCurGraph(int cur)
	{
		if(cur >= 0 && cur < graphs.size()) {
			curGraph = cur;
			repaint();
		}
	}

	
	private MouseListener mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			if(!editable) return;
			// The first press of a double click also arrives here with count 1. The hit square for
			// a point is pointSize/2 = 20 pixels wide. If hit squares overlap, the last point hit
			// wins.
			if(e.getClickCount() == 1) {
				Point2D.Float mPos = new Point2D.Float(e.getX(), e.getY());
				if(curPoint == -1)
					for(int i = 0; i < graphs.get(curGraph).GetPoints().size(); i++) {
						Rectangle2D.Float pointRect = getPointRect(i, graphs.get(curGraph).GetPoints());
						
						if(pointRect.contains(mPos.x, mPos.y)) {
							curPoint = i;
							repaint();
						}
					}
			} else if(e.getClickCount() == 2) {
				
				boolean foundPoint = false, donotinsert = false;
				int removePointIndex = -1;
				Point2D.Float mPos = new Point2D.Float(e.getX(), e.getY());

				for(int i = 0; i < graphs.get(curGraph).GetPoints().size(); i++) {
					Rectangle2D.Float pointRect = getPointRect(i, graphs.get(curGraph).GetPoints());

					if(pointRect.contains(mPos.x, mPos.y)) {
						// The first and last points can't be removed, and a double click on them
						// also blocks an insert at that spot.
						if(i > 0 && i < graphs.get(curGraph).GetPoints().size() - 1) {
							foundPoint = true;
							removePointIndex = i;		
						} else {
							donotinsert = true;
						}
						break;
					}
				}

				if(foundPoint && removePointIndex != -1)
					graphs.get(curGraph).RemovePoint(removePointIndex);
				else if(!donotinsert) {
					// Uses the pixel-to-percent scale left by the last paint. A click left of or
					// below the axes gives 0 for that coordinate.
					Point2D.Float p2d = getPercentage(new Point2D.Float(e.getX(), e.getY()));
					
					graphs.get(curGraph).InsertPointPer(p2d);
	            	
	            	repaint();
				}
			}
            
        }
		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			
			// Clearing the selection on release also hides the top label.
			curPoint = -1;
			repaint();
		}
	};

	private MouseMotionListener mouseMotionListener = new MouseMotionAdapter() {
		public void mouseDragged(MouseEvent e) {
			super.mouseDragged(e);

			if(curPoint != -1) {
				Graph gra = graphs.get(curGraph);
				Point2D.Float p2d = getPercentage(new Point2D.Float(e.getX(), e.getY()));
				// The gap is in percent units. An interior point keeps its x strictly between its
				// neighbours' x plus or minus 0.05, so the x order of points holds.
				float dist = 0.05f;
				
				// The end points keep x at 0 and 100, so only their y follows the mouse.
				if(curPoint != 0 && curPoint < gra.GetPoints().size() - 1) {
					if(p2d.x > gra.GetPoints().get(curPoint - 1).x + dist &&
						p2d.x < gra.GetPoints().get(curPoint + 1).x - dist)
						gra.GetPoints().get(curPoint).x = p2d.x;
				}

				gra.GetPoints().get(curPoint).y = p2d.y;

				repaint();
			}
		}
	};

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		
		// Order matters: drawMarker overwrites yWidth, and drawAxis then recomputes xWidth and
		// yWidth before the graphs and labels use them.
		drawGridValues(g);
		drawMarker(g);
		drawAxis(g);
		
		if(graphs.size() > 0) drawGraphs(g);
		
		drawLabels(g);
		
		if(graphs.size() > 0) if(curPoint != -1) drawFingerTopLabel(g);
	}
	
	private void drawGridValues(Graphics g)
	{
		g.setColor(colorLineBack);
		int w = getWidth();
		int h = getHeight();
		
		// Integer division gives whole grid cells. For w 600: 600/50 = 12, so (12-1)*50 = 550. For
		// h 420: 420/50 = 8 gives 400, then 400 - (50 - 20) = 370.
		xWidth = (float) ((Math.floor(w / gridSize) - 1) * gridSize);
		yWidth = (float) (Math.floor(h / gridSize) * gridSize);
		yWidth -= (gridSize - (h - yWidth));
		
		maxWidth = xWidth;
		maxHeight = yWidth;
		
		// This leaves the plot area 500 wide and 370 - (420 - 370) = 320 high, from x 50 to 550
		// and y 370 up to 50.
		xWidth -= gridSize;
		yWidth -= (h - yWidth);
		
		String[] xValues = mLabelsX;
		float xStart = gridSize;
		float yStart = getHeight() - gridSize;
		
		// Vertical lines start at i 1, since the y axis is drawn at i 0. For 500 pixels the step
		// is 62.5.
		float xStep = xWidth / (xValues.length-1);
		for (int i=1; i<xValues.length; i++) {
			g.drawLine((int)(xStart + i*xStep), (int)(yStart-yWidth), (int)(xStart + i*xStep), (int)yStart);
		}
		
		int ySteps = 10;
		float yStep = yWidth / ySteps;
		for (int i=1; i <= ySteps; i++) {
			g.drawLine((int)xStart, (int)(yStart-i*yStep), (int)(xStart+xWidth), (int)(yStart-i*yStep));
		}
	}
	
	private void drawMarker(Graphics g)
	{
		g.setColor(colorMarker);
		Graphics2D g2D = (Graphics2D)g;
		g2D.setStroke(new BasicStroke(2));
		// Maps marker 0..1 across the plot width, so 0.5 on a 500 wide area draws at x 300. It
		// uses the pre-subtraction height (370) so the line reaches the top of the axis.
		if (marker >= 0 && marker <= 1) {
			int h = getHeight();
			float xStart = gridSize;
			float x = xStart + xWidth*marker;
			
			yWidth = (float) (Math.floor(h / gridSize) * gridSize);
			yWidth -= (gridSize - (h - yWidth));
			
			g2D.drawLine((int)x, h - gridSize, (int)x, h-(int)yWidth);
		}
	}
	
	private void drawFingerTopLabel(Graphics g) {
		Point2D.Float curPointPer = graphs.get(curGraph).GetPoints().get(curPoint);
		Point2D.Float curPointPos = getPointPosition(curPointPer);

		// Percent x maps to minutes of a day. For x 40: 576 minutes, hour 9, min 36, giving "09:36
		// -> y%".
		int time = (int)Math.round(curPointPer.x*14.4); // 1440 = 24h (60 * 24 = 1440)
		int hour = Math.round(time / 60);
		int min = time - Math.round(time / 60)*60;

		// The pattern pads hours and minutes to two digits.
		DecimalFormat df = new DecimalFormat("##00");
		String label = df.format(hour) + ":" + df.format(min) + " -> " + Math.round(curPointPer.y) + "%";

        FontMetrics metrics = g.getFontMetrics(labelFont);
        float stringWidth = metrics.stringWidth(label);
        
        float x = curPointPos.x - stringWidth / 2;
        // Keeps the label from starting left of the y axis.
        if(x < 0 + gridSize) x = 0 + gridSize;
        
        float y = curPointPos.y - 20;
        if(y < 0 + stringWidth) y = 0 + stringWidth;
        
        g.drawString(label, (int) (x), (int) (y));
    }

	private void drawLabels(Graphics g) {
		g.setColor(colorText);
		FontMetrics metrics = g.getFontMetrics(labelFont);
		
		String[] xValues = mLabelsX;
		// Subtracting half the width of the first label centres each label under its grid line.
		float xStart = gridSize - metrics.stringWidth(xValues[0]) / 2f;
		float yStart = getHeight() - gridSize + metrics.getHeight() * 1.5f;

		float xStep = xWidth / (xValues.length-1);
		for (int i=0; i<xValues.length; i++) {
			g.drawString(xValues[i], (int)(xStart + i*xStep), (int)yStart);
		}
		
		yStart = getHeight() - gridSize + metrics.getHeight() / 2f;
		int ySteps = 10;
		for (int i=1; i <= ySteps; i++) {
			String yVal =(i*10) + "%";
			// Each percent label ends half its width to the left of the y axis.
			xStart = gridSize - metrics.stringWidth(yVal) * 1.5f;
			g.drawString(yVal, (int)(xStart), (int)(yStart - i*(yWidth/ySteps)));
		}
	}

	private void drawAxis(Graphics g) {
		g.setColor(colorLineFront);
		int w = getWidth();
		int h = getHeight();
		xWidth = (float) ((Math.floor(w / gridSize) - 1) * gridSize);
		yWidth = (float) (Math.floor(h / gridSize) * gridSize);
		yWidth -= (gridSize - (h - yWidth));
		
		// X Linie
		g.drawLine(gridSize, h-gridSize, (int)xWidth, h-gridSize);
		// Y Linie
		g.drawLine(gridSize, h-gridSize, gridSize, h-(int)yWidth);
		
		maxWidth = xWidth;
		maxHeight = yWidth;
		
		xWidth -= gridSize;
		yWidth -= (h - yWidth);
	}

	private void drawGraphs(Graphics g) {
		for(int i = 0; i < graphs.size(); i++) {
			if(i != curGraph) drawPoints(graphs.get(i).GetPoints(), graphs.get(i).GetColor(), false, g);
		}
		
		// The current graph is drawn last so it lies on top, with a thick line and point dots.
		drawPoints(graphs.get(curGraph).GetPoints(), graphs.get(curGraph).GetColor(), true, g);
	}

	private void drawPoints(ArrayList<Point2D.Float> pointList, Color color, boolean front, Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		for (int i=0; i<pointList.size(); i++) {
			Point2D.Float start = getPointPosition(pointList.get(i));
			Point2D.Float end = i+1 < pointList.size() ? getPointPosition(pointList.get(i+1)) : null;
			
			g2d.setColor(color);

			if(front) {
	            g2d.setStroke(new BasicStroke(3.0f));
			} else {
	            g2d.setStroke(new BasicStroke(1.0f));
			}
			
			if (end != null) {
				g2d.drawLine((int)start.x, (int)start.y, (int)end.x, (int)end.y);
			}
			
			if(front) {
				float size = pointSize / 2;
				
				// The selected point is a blue dot 20 pixels across; other points are white dots
				// 10 pixels across.
				if(i == curPoint) {
					g2d.setColor(Color.BLUE);
				} else {
					g2d.setColor(Color.WHITE);
					size /= 2;
				}
				
	            g2d.fill(new Ellipse2D.Float(start.x - size / 2, start.y - size / 2, size, size));
	            
			}
		}
	}

	private void drawBorder(Graphics g) {
		g.setColor(colorLineFront);
		int w = getWidth()-1;
		int h = getHeight()-1;
		g.drawLine(0, 0, w, 0);
		g.drawLine(0, 0, 0, h);
		g.drawLine(w, 0, w, h);
		g.drawLine(0, h, w, h);
	}

	/**
	 * Transform Percentage Value x; y to pixel x; y
	 */
	private Point2D.Float getPointPosition(Point2D.Float point) {
		// With the 500x320 area on a 420 high panel, the point (50, 50) maps to pixel (300, 210).
		float x = gridSize + xWidth * (point.x / 100f);
		float y = getHeight() - gridSize - yWidth * (point.y / 100f);
		
		return new Point2D.Float(x, y);
	}

	private Rectangle2D.Float getPointRect(int i, ArrayList<Point2D.Float> points) {
		Rectangle2D.Float rect = new Rectangle2D.Float();
		
		if(!points.isEmpty() || i >= 0 || i < points.size()) {
			Point2D.Float pos = getPointPosition(points.get(i));
			
			float pss = pointSize / 2;
			
			rect = new Rectangle2D.Float(pos.x - (pss / 2), pos.y - (pss / 2), pss, pss);
		}
		
		return rect;
	}

	/**
	 * Transform pixel x; y to Percentage Value x; y 
	 */
	private Point2D.Float getPercentage(Point2D.Float p) {
		Point2D.Float perPoint = new Point2D.Float();
		int h = getHeight();
		
		// maxWidth is the right end of the x axis, so any x past it clamps to 100.
		if(p.x > gridSize) {
			if(p.x > maxWidth) perPoint.x = 100f;
			else perPoint.x = ((p.x - gridSize) / xWidth) * 100f;
			
			if(perPoint.x < 0) perPoint.x = 0;
		}
		
		if(p.y < h - gridSize) {
			// h - maxHeight is the pixel y of the top of the plot (50 in the example). Above it y
			// clamps to 100. At p.y 210 the result is 100 - (160/320)*100 = 50.
			if(p.y < h - maxHeight) perPoint.y = 100f;
			else {
				float topSpace = h - maxHeight;
				
				perPoint.y = 100f - ((p.y - topSpace) / yWidth) * 100f;
			}
			if(perPoint.y < 0) perPoint.y = 0;
		}
		
		return perPoint;
	}
		
	// Getters and Setters
	
	public ArrayList<Point2D.Float> getValues(int iGraph) {
		// The list is new, but it holds the same Point2D objects the graph uses.
		return new ArrayList<Point2D.Float>(graphs.get(iGraph).points);
	}
	
	public void adjustGraph(int iGraph, Point2D.Float[] points) {
		// A bad graph index or fewer than two points leaves the graph unchanged.
		if(0 <= iGraph && iGraph < graphs.size() && 2 <= points.length) {
			// Set correct x values
			points[0] = new Point2D.Float(0, points[0].y);
			points[points.length - 1] = new Point2D.Float(100f, points[points.length - 1].y);
			graphs.get(iGraph).newPointlist(points);
			
			repaint();
		}
	}
}

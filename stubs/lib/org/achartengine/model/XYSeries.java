// Stand-in for achartengine's XYSeries (org.achartengine.model): a titled list of (x, y) points
// that is drawn against one of the chart's y scales.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
  private final String title;
  private final int scaleNumber;
  private final List<double[]> points = new ArrayList<>();

  public XYSeries(String title) {
    this(title, 0);
  }

  public XYSeries(String title, int scaleNumber) {
    this.title = title;
    this.scaleNumber = scaleNumber;
  }

  public String getTitle() {
    return title;
  }

  public int getScaleNumber() {
    return scaleNumber;
  }

  public synchronized void add(double x, double y) {
    // Points stay in the order they were added, and an x may repeat. achartengine's XYSeries keeps
    // its points sorted by x instead.
    points.add(new double[] {x, y});
  }

  public synchronized int getItemCount() {
    return points.size();
  }

  public synchronized double getX(int index) {
    return points.get(index)[0];
  }

  public synchronized double getY(int index) {
    return points.get(index)[1];
  }

  public synchronized double getMinX() {
    double min = Double.MAX_VALUE;
    for (double[] p : points) {
      min = Math.min(min, p[0]);
    }
    return min;
  }

  public synchronized double getMaxX() {
    double max = -Double.MAX_VALUE;
    for (double[] p : points) {
      max = Math.max(max, p[0]);
    }
    return max;
  }

  public synchronized double getMinY() {
    double min = Double.MAX_VALUE;
    for (double[] p : points) {
      min = Math.min(min, p[1]);
    }
    return min;
  }

  public synchronized double getMaxY() {
    double max = -Double.MAX_VALUE;
    for (double[] p : points) {
      max = Math.max(max, p[1]);
    }
    return max;
  }
}

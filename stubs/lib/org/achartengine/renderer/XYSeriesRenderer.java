// Stand-in for achartengine's XYSeriesRenderer (org.achartengine.renderer): how one series is
// drawn (line colour and width, and an optional fill between the line and the chart's bottom or
// top edge).
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
  private int color = 0xff0000ff;
  private float lineWidth = 1;
  private final List<FillOutsideLine> fillOutsideLines = new ArrayList<>();

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public float getLineWidth() {
    return lineWidth;
  }

  public void setLineWidth(float lineWidth) {
    this.lineWidth = lineWidth;
  }

  public void addFillOutsideLine(FillOutsideLine fill) {
    fillOutsideLines.add(fill);
  }

  public FillOutsideLine[] getFillOutsideLine() {
    return fillOutsideLines.toArray(new FillOutsideLine[0]);
  }

  /** A filled area between the series line and an edge of the chart. */
  public static class FillOutsideLine {
    public enum Type {
      NONE, BOUNDS_ALL, BOUNDS_BELOW, BOUNDS_ABOVE, BELOW, ABOVE
    }

    private final Type type;
    private int color = 0x7d00ff00;

    public FillOutsideLine(Type type) {
      this.type = type;
    }

    public Type getType() {
      return type;
    }

    public int getColor() {
      return color;
    }

    public void setColor(int color) {
      this.color = color;
    }
  }
}

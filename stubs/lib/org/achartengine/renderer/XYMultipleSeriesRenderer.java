// Stand-in for achartengine's XYMultipleSeriesRenderer (org.achartengine.renderer): the settings
// of an XY chart with one or more y scales (axis ranges, titles, label counts and colours, grid,
// margins and colours), and the renderers of its series, in the order of the dataset's series.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XYMultipleSeriesRenderer {
  private final int scalesCount;
  private final List<XYSeriesRenderer> renderers = new ArrayList<>();

  private final double[] minY;
  private final double[] maxY;
  private final Paint.Align[] yAxisAlign;
  private final String[] yTitle;
  private final int[] yLabelsColor;
  private final int[] gridColor;

  private String xTitle = "";
  private int xLabels = 5;
  private int yLabels = 5;
  private boolean showGrid = false;
  private int[] margins = new int[] {20, 30, 10, 20};
  private float axisTitleTextSize = 12;
  private float labelsTextSize = 10;
  private int xLabelsColor = Color.LTGRAY;
  private int axesColor = Color.LTGRAY;
  private float yLabelsPadding = 0;
  private boolean antialiasing = true;
  private boolean applyBackgroundColor = false;
  private int backgroundColor = Color.BLACK;
  private int marginsColor = Color.TRANSPARENT;
  private boolean panXEnabled = true;
  private boolean panYEnabled = true;
  private boolean zoomXEnabled = true;
  private boolean zoomYEnabled = true;
  private boolean zoomButtonsVisible = false;
  private boolean showLegend = true;
  private boolean clickEnabled = false;

  public XYMultipleSeriesRenderer() {
    this(1);
  }

  public XYMultipleSeriesRenderer(int scaleNumber) {
    scalesCount = scaleNumber;
    minY = new double[scaleNumber];
    maxY = new double[scaleNumber];
    Arrays.fill(minY, Double.NaN);
    Arrays.fill(maxY, Double.NaN);
    yAxisAlign = new Paint.Align[scaleNumber];
    Arrays.fill(yAxisAlign, Paint.Align.LEFT);
    yTitle = new String[scaleNumber];
    Arrays.fill(yTitle, "");
    yLabelsColor = new int[scaleNumber];
    Arrays.fill(yLabelsColor, Color.LTGRAY);
    gridColor = new int[scaleNumber];
    Arrays.fill(gridColor, Color.argb(75, 200, 200, 200));
  }

  public int getScalesCount() {
    return scalesCount;
  }

  public void addSeriesRenderer(XYSeriesRenderer renderer) {
    renderers.add(renderer);
  }

  public XYSeriesRenderer getSeriesRendererAt(int index) {
    return renderers.get(index);
  }

  public int getSeriesRendererCount() {
    return renderers.size();
  }

  public void setYAxisMin(double min, int scale) {
    minY[scale] = min;
  }

  public void setYAxisMax(double max, int scale) {
    maxY[scale] = max;
  }

  public double getYAxisMin(int scale) {
    return minY[scale];
  }

  public double getYAxisMax(int scale) {
    return maxY[scale];
  }

  public void setYAxisAlign(Paint.Align align, int scale) {
    yAxisAlign[scale] = align;
  }

  public Paint.Align getYAxisAlign(int scale) {
    return yAxisAlign[scale];
  }

  public void setYTitle(String title, int scale) {
    yTitle[scale] = title;
  }

  public String getYTitle(int scale) {
    return yTitle[scale];
  }

  public void setYLabelsColor(int scale, int color) {
    yLabelsColor[scale] = color;
  }

  public int getYLabelsColor(int scale) {
    return yLabelsColor[scale];
  }

  public void setGridColor(int color, int scale) {
    gridColor[scale] = color;
  }

  public int getGridColor(int scale) {
    return gridColor[scale];
  }

  public String getXTitle() {
    return xTitle;
  }

  public void setXTitle(String title) {
    xTitle = title;
  }

  public int getXLabels() {
    return xLabels;
  }

  public void setXLabels(int xLabels) {
    this.xLabels = xLabels;
  }

  public int getYLabels() {
    return yLabels;
  }

  public void setYLabels(int yLabels) {
    this.yLabels = yLabels;
  }

  public boolean isShowGrid() {
    return showGrid;
  }

  public void setShowGrid(boolean showGrid) {
    this.showGrid = showGrid;
  }

  /** Margins in pixels: top, left, bottom, right. */
  public int[] getMargins() {
    return margins;
  }

  public void setMargins(int[] margins) {
    this.margins = margins;
  }

  public float getAxisTitleTextSize() {
    return axisTitleTextSize;
  }

  public void setAxisTitleTextSize(float textSize) {
    axisTitleTextSize = textSize;
  }

  public float getLabelsTextSize() {
    return labelsTextSize;
  }

  public void setLabelsTextSize(float textSize) {
    labelsTextSize = textSize;
  }

  public int getXLabelsColor() {
    return xLabelsColor;
  }

  public void setXLabelsColor(int color) {
    xLabelsColor = color;
  }

  public int getAxesColor() {
    return axesColor;
  }

  public void setAxesColor(int color) {
    axesColor = color;
  }

  public float getYLabelsPadding() {
    return yLabelsPadding;
  }

  public void setYLabelsPadding(float padding) {
    yLabelsPadding = padding;
  }

  public boolean isAntialiasing() {
    return antialiasing;
  }

  public void setAntialiasing(boolean antialiasing) {
    this.antialiasing = antialiasing;
  }

  public boolean isApplyBackgroundColor() {
    return applyBackgroundColor;
  }

  public void setApplyBackgroundColor(boolean apply) {
    applyBackgroundColor = apply;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int color) {
    backgroundColor = color;
  }

  public int getMarginsColor() {
    return marginsColor;
  }

  public void setMarginsColor(int color) {
    marginsColor = color;
  }

  public boolean isPanXEnabled() {
    return panXEnabled;
  }

  public boolean isPanYEnabled() {
    return panYEnabled;
  }

  /**
   * The flags are only stored. The stub's view has no touch handling, so nothing pans here,
   * whereas achartengine's GraphicalView pans the chart on a drag while panning is enabled.
   */
  public void setPanEnabled(boolean enabledX, boolean enabledY) {
    panXEnabled = enabledX;
    panYEnabled = enabledY;
  }

  public boolean isZoomXEnabled() {
    return zoomXEnabled;
  }

  public boolean isZoomYEnabled() {
    return zoomYEnabled;
  }

  /**
   * The flags are only stored. Nothing zooms in this stub, whereas achartengine's view zooms on a
   * pinch while zoom is enabled.
   */
  public void setZoomEnabled(boolean enabledX, boolean enabledY) {
    zoomXEnabled = enabledX;
    zoomYEnabled = enabledY;
  }

  public boolean isZoomButtonsVisible() {
    return zoomButtonsVisible;
  }

  /**
   * The flag is only stored. This stub never draws zoom buttons, whereas achartengine shows them
   * on the chart when this is true.
   */
  public void setZoomButtonsVisible(boolean visible) {
    zoomButtonsVisible = visible;
  }

  public boolean isShowLegend() {
    return showLegend;
  }

  /**
   * The flag is only stored. GraphicalView in this stub draws no legend, whereas achartengine
   * draws one under the chart while this is true.
   */
  public void setShowLegend(boolean showLegend) {
    this.showLegend = showLegend;
  }

  public boolean isClickEnabled() {
    return clickEnabled;
  }

  public void setClickEnabled(boolean enabled) {
    clickEnabled = enabled;
  }
}

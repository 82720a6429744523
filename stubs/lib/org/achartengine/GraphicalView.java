// Stand-in for achartengine's GraphicalView (org.achartengine): a plain View that keeps the
// chart's dataset and renderer and draws the series as lines (with their fills), the grid, the
// axes and the axis labels on its canvas. Pan, zoom and touch handling are not stood in for.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Locale;

public class GraphicalView extends View {
  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  private final Paint paint = new Paint();

  public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    super(context);
    this.dataset = dataset;
    this.renderer = renderer;
  }

  public XYMultipleSeriesDataset getDataset() {
    return dataset;
  }

  public XYMultipleSeriesRenderer getRenderer() {
    return renderer;
  }

  /** Redraws the chart, from any thread, with the renderer's current settings. */
  public void repaint() {
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int width = getWidth();
    int height = getHeight();
    if (width <= 0 || height <= 0) {
      return;
    }
    paint.reset();
    paint.setAntiAlias(renderer.isAntialiasing());

    int[] margins = renderer.getMargins();
    Rect chart = new Rect(margins[1], margins[0], width - margins[3], height - margins[2]);
    if (renderer.isApplyBackgroundColor()) {
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(renderer.getMarginsColor());
      canvas.drawRect(0, 0, width, height, paint);
      paint.setColor(renderer.getBackgroundColor());
      canvas.drawRect(chart, paint);
    }
    if (chart.width() <= 0 || chart.height() <= 0) {
      return;
    }

    // x range over all series; y range per scale, from the renderer where it is set
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    int scales = renderer.getScalesCount();
    double[] minY = new double[scales];
    double[] maxY = new double[scales];
    for (int s = 0; s < scales; s++) {
      minY[s] = Double.MAX_VALUE;
      maxY[s] = -Double.MAX_VALUE;
    }
    for (int i = 0; i < dataset.getSeriesCount(); i++) {
      XYSeries series = dataset.getSeriesAt(i);
      if (series.getItemCount() == 0) {
        continue;
      }
      int s = series.getScaleNumber();
      minX = Math.min(minX, series.getMinX());
      maxX = Math.max(maxX, series.getMaxX());
      minY[s] = Math.min(minY[s], series.getMinY());
      maxY[s] = Math.max(maxY[s], series.getMaxY());
    }
    if (minX > maxX) {
      minX = 0;
      maxX = 1;
    }
    if (maxX == minX) {
      maxX = minX + 1;
    }
    for (int s = 0; s < scales; s++) {
      if (!Double.isNaN(renderer.getYAxisMin(s))) {
        minY[s] = renderer.getYAxisMin(s);
      }
      if (!Double.isNaN(renderer.getYAxisMax(s))) {
        maxY[s] = renderer.getYAxisMax(s);
      }
      if (minY[s] > maxY[s]) {
        minY[s] = 0;
        maxY[s] = 1;
      }
      if (maxY[s] == minY[s]) {
        maxY[s] = minY[s] + 1;
      }
    }

    drawGridAndLabels(canvas, chart, minX, maxX, minY, maxY);

    // series
    for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
      XYSeries series = dataset.getSeriesAt(i);
      XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
      int s = series.getScaleNumber();
      int count = series.getItemCount();
      if (count == 0) {
        continue;
      }
      float[] xs = new float[count];
      float[] ys = new float[count];
      for (int p = 0; p < count; p++) {
        xs[p] = (float) (chart.left + (series.getX(p) - minX) / (maxX - minX) * chart.width());
        ys[p] = (float) (chart.bottom - (series.getY(p) - minY[s]) / (maxY[s] - minY[s]) * chart.height());
      }
      for (XYSeriesRenderer.FillOutsideLine fill : seriesRenderer.getFillOutsideLine()) {
        XYSeriesRenderer.FillOutsideLine.Type type = fill.getType();
        if (type == XYSeriesRenderer.FillOutsideLine.Type.NONE) {
          continue;
        }
        boolean below = type == XYSeriesRenderer.FillOutsideLine.Type.BELOW
            || type == XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_BELOW
            || type == XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL;
        float edge = below ? chart.bottom : chart.top;
        Path path = new Path();
        path.moveTo(xs[0], edge);
        for (int p = 0; p < count; p++) {
          path.lineTo(xs[p], ys[p]);
        }
        path.lineTo(xs[count - 1], edge);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fill.getColor());
        canvas.drawPath(path, paint);
      }
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(seriesRenderer.getLineWidth());
      paint.setColor(seriesRenderer.getColor());
      for (int p = 1; p < count; p++) {
        canvas.drawLine(xs[p - 1], ys[p - 1], xs[p], ys[p], paint);
      }
    }
  }

  private void drawGridAndLabels(Canvas canvas, Rect chart, double minX, double maxX, double[] minY, double[] maxY) {
    int xLabels = Math.max(1, renderer.getXLabels());
    int yLabels = Math.max(1, renderer.getYLabels());
    paint.setStrokeWidth(1);

    // grid, one set of horizontal lines per scale in that scale's grid colour
    if (renderer.isShowGrid()) {
      paint.setStyle(Paint.Style.STROKE);
      for (int s = 0; s < minY.length; s++) {
        paint.setColor(renderer.getGridColor(s));
        for (int i = 0; i <= yLabels; i++) {
          float y = chart.bottom - (float) i / yLabels * chart.height();
          canvas.drawLine(chart.left, y, chart.right, y, paint);
        }
      }
      paint.setColor(renderer.getGridColor(0));
      for (int i = 0; i <= xLabels; i++) {
        float x = chart.left + (float) i / xLabels * chart.width();
        canvas.drawLine(x, chart.top, x, chart.bottom, paint);
      }
    }

    // axes
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(renderer.getAxesColor());
    canvas.drawLine(chart.left, chart.bottom, chart.right, chart.bottom, paint);
    canvas.drawLine(chart.left, chart.top, chart.left, chart.bottom, paint);
    canvas.drawLine(chart.right, chart.top, chart.right, chart.bottom, paint);

    // x labels and title
    paint.setStyle(Paint.Style.FILL);
    paint.setTextSize(renderer.getLabelsTextSize());
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setColor(renderer.getXLabelsColor());
    // The x labels sit at equal fractions of the data range, so they can be unrounded numbers.
    // achartengine instead picks rounded label values near the requested count.
    for (int i = 0; i <= xLabels; i++) {
      double value = minX + (maxX - minX) * i / xLabels;
      float x = chart.left + (float) i / xLabels * chart.width();
      canvas.drawText(format(value), x, chart.bottom + renderer.getLabelsTextSize(), paint);
    }
    paint.setTextSize(renderer.getAxisTitleTextSize());
    canvas.drawText(renderer.getXTitle(), chart.exactCenterX(),
        chart.bottom + renderer.getLabelsTextSize() + renderer.getAxisTitleTextSize(), paint);

    // y labels and title of each scale, on the side that the scale is aligned to
    for (int s = 0; s < minY.length; s++) {
      boolean right = renderer.getYAxisAlign(s) == Paint.Align.RIGHT;
      float x = right ? chart.right + renderer.getYLabelsPadding() : chart.left - renderer.getYLabelsPadding();
      paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
      paint.setTextSize(renderer.getLabelsTextSize());
      paint.setColor(renderer.getYLabelsColor(s));
      for (int i = 0; i <= yLabels; i++) {
        double value = minY[s] + (maxY[s] - minY[s]) * i / yLabels;
        float y = chart.bottom - (float) i / yLabels * chart.height();
        canvas.drawText(format(value), x, y, paint);
      }
      String title = renderer.getYTitle(s);
      if (title != null && !title.isEmpty()) {
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(title, x, chart.top - renderer.getAxisTitleTextSize() / 2, paint);
      }
    }
  }

  private static String format(double value) {
    if (Math.abs(value - Math.round(value)) < 1e-9) {
      return String.valueOf(Math.round(value));
    }
    return String.format(Locale.getDefault(), "%.1f", value);
  }
}

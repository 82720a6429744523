// Stand-in for achartengine's XYMultipleSeriesDataset (org.achartengine.model): the series of an
// XY chart, in the order they were added (which is also the order of their renderers).
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
  private final List<XYSeries> series = new ArrayList<>();

  public synchronized void addSeries(XYSeries xySeries) {
    series.add(xySeries);
  }

  public synchronized XYSeries getSeriesAt(int index) {
    return series.get(index);
  }

  public synchronized int getSeriesCount() {
    return series.size();
  }
}

/*
 * Draws a narrow vertical gauge of map resolutions, in metres per pixel, for the maps that share a
 * collection with the current map. updateMap, updateMinScale and updateCurrentScale store a value
 * and call refreshView, which rebuilds scaleList through updateScaleList and then asks for a
 * redraw and a new layout. onDraw plots each map's range on a log10 axis, shades the first range
 * and marks the current resolution inside it. The Callback held in mCallback sets the grid size
 * and inset dimensions that onMeasure turns into the view's size, and onSizeChanged sets the
 * drawing area inside the padding.
 */
package com.Allabex.UI.CollectionInset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.R;
import com.Allabex.Utilities.Size;

import java.util.ArrayList;
import java.util.List;

public class CollectionInsetScaleView extends View
{
  public interface Callback
  {
    void onSizeChanged(CollectionInsetGridView.EGridViewSize gridViewSize);
    void onNewDimensions(float height, float width);
  }
  /**
   * Assigned in initView; its methods only store the values, which take effect at the next measure
   * or draw.
   */
  public Callback mCallback;

  GestureDetector gestureDetector = null;
  MapGeometry mapGeometry;
  private CollectionInsetGridView.EGridViewSize gridViewSize = CollectionInsetGridView.EGridViewSize.eSmall;

  /**
   * Lowest and highest resolution over all ranges kept in scaleList; both are set in the same pass
   * that fills scaleList.
   */
  double minResolution = 1;
  double maxResolution = 1;

  /**
   * Each entry is a two-item list of minimum then maximum metres per pixel; the entry at index 0
   * belongs to currentMap when its range could be computed.
   */
  List<List<Double>> scaleList = new ArrayList<>();
  private Map currentMap = null;
  float graphHeight = 100;
  float graphWidth = 20;
  /**
   * Divides a map's metres per pixel to give the coarsest resolution shown for it; at 0.1 a map at
   * 2 m/px reaches 20 m/px.
   */
  double minScale = 0.1;
  /**
   * Zero means no current scale is known, and onDraw then skips the current-resolution marker.
   */
  double currentScale = 0;
  private float insetWidth = 100;
  private float insetHeight = 100;

  private Context context;

  Paint fillPaint;
  Paint strokePaint;

  private void updateScaleList()
  {
    if (currentMap == null)
      return;

    scaleList.clear();

    List<Map> mapsInCollection = MapCollections.mapsInCollection(currentMap);
    if (mapsInCollection == null)
      return;

    // Find each maps's scale range.
    for (int i = 0; i < mapsInCollection.size(); ++i)
    {
      Map map = mapsInCollection.get(i);
      MapGeometry.MapGeometryItem geometry = mapGeometry.getGeometryForMap(map);
      // Maps without geometry, or with a zero pixel or metre width, are left out, so the division
      // below never has a zero divisor.
      if (geometry == null)
        continue;

      Size sizeInMetres = geometry.sizeInMetres();
      if (map.imageWidthPixels == 0 || sizeInMetres.getWidth() == 0)
        continue;

      // Example: a map 1000 m wide and 500 px wide gives 2 m/px, so its range is 0.5 (2 / 4) to 20
      // (2 / 0.1 with the default minScale).
      double metresPerPixel = (double) sizeInMetres.getWidth() / (double) map.imageWidthPixels;

      double minRange = metresPerPixel / 4;
      double maxRange = metresPerPixel/minScale;

      // The overall bounds are seeded from the first map kept and widened by each later map.
      if (scaleList.isEmpty())
      {
        minResolution = minRange;
        maxResolution = maxRange;
      }
      else
      {
        minResolution = Math.min(minResolution, minRange);
        maxResolution = Math.max(maxResolution, maxRange);
      }

      List<Double> range = new ArrayList<>();
      range.add(minRange);
      range.add(maxRange);
      // The current map's range goes first.
      if (map.mapId.equals(currentMap.mapId))
        scaleList.add(0, range);
      else
        scaleList.add(range);
    }
  }

  public CollectionInsetScaleView(Context context)
  {
    super(context);
    initView(context);
  }

  public CollectionInsetScaleView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    initView(context);
  }

  public CollectionInsetScaleView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    initView(context);
  }

  private void initView(Context context)
  {
    this.context = context;
    // The listener answers true to onDown, so the detector follows each gesture that starts on
    // this view.
    gestureDetector = new GestureDetector(this.context, new GestureListener());

    mapGeometry = MapGeometry.getInstance();

    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.AllabexMapsGreyTransparent));

    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(ContextCompat.getColor(this.context, R.color.AllabexMapsAccent));
    strokePaint.setStrokeWidth(2);

    mCallback = new Callback() {
      @Override
      public void onSizeChanged(CollectionInsetGridView.EGridViewSize gridViewSize)
      {
        CollectionInsetScaleView.this.gridViewSize = gridViewSize;
      }

      @Override
      public void onNewDimensions(float height, float width)
      {
        insetWidth = width;
        insetHeight = height;
      }
    };
  }

  @Override
  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);

    switch(gridViewSize)
    {
      case eSmall:
      case eLarge:
        // Draw the resolution gradation on a log10 scale.
        if (scaleList.size() == 0)
          return;

        // The resolutions are plotted as:
        //   y = log10( r - min + 1 ),   where 'min' is the smallest resolution of any map.
        double maxRes_Log10 = Math.log10(maxResolution - this.minResolution + 1);

        // Index 0 is the range that is shaded, and it also bounds the current-resolution marker
        // drawn below.
        List<Double> range = scaleList.get(0);
        double range_min = range.get(0);
        double range_max = range.get(1);

        double minRes_Log10 = Math.log10(range_min - this.minResolution + 1);
        double maxRes_Log10_Range = Math.log10(range_max - this.minResolution + 1);

        // Example: with overall bounds 0.5 and 20 the axis top is log10(20.5) ≈ 1.31; a range of
        // 0.5 to 20 then starts at paddingTop and fills the whole graphHeight, since log10(1) is 0
        // at the bottom.
        float yPos = (float)( graphHeight * ( 1.0 - ( maxRes_Log10_Range / maxRes_Log10) ) ) + getPaddingTop();
        float height = (float)( graphHeight * ((maxRes_Log10_Range - minRes_Log10) / maxRes_Log10) );
        canvas.drawRect(getPaddingLeft(), yPos, getPaddingLeft() + graphWidth, yPos + height, fillPaint);

        float leftLine = getPaddingLeft();
        float rightLine = getPaddingLeft() + graphWidth;
        for (List<Double> scale_range : scaleList)
        {
          // Larger resolutions sit higher: each lower bound gets a line with ticks rising 6 px and
          // each upper bound a line with ticks falling 6 px, so every pair brackets its range.
          double minRes_Log10_inner = Math.log10(scale_range.get(0) - this.minResolution + 1);
          double maxRes_Log10_inner = Math.log10(scale_range.get(1) - this.minResolution + 1);

          float yPos1 = graphHeight * (float)(1.0 - (minRes_Log10_inner / maxRes_Log10)) + getPaddingTop();
          float yPos2 = graphHeight * (float)(1.0 - (maxRes_Log10_inner / maxRes_Log10)) + getPaddingTop();

          this.strokePaint.setColor(Color.LTGRAY);
          canvas.drawLine(leftLine, yPos1, rightLine, yPos1, this.strokePaint);
          canvas.drawLine(leftLine, yPos1, leftLine, yPos1 + (-6), this.strokePaint);
          canvas.drawLine(rightLine, yPos1, rightLine, yPos1 + (-6), this.strokePaint);


          this.strokePaint.setColor(Color.LTGRAY);
          canvas.drawLine(leftLine, yPos2, rightLine, yPos2, this.strokePaint);
          canvas.drawLine(leftLine, yPos2, leftLine, yPos2 + (6), this.strokePaint);
          canvas.drawLine(rightLine, yPos2, rightLine, yPos2 + (6), this.strokePaint);
        }

        if (currentScale == 0)
          return;

        // Draw the current resolution line.
        MapGeometry.MapGeometryItem geometry = mapGeometry.getGeometryForMap(currentMap);
        if (geometry == null)
          return;
        Size sizeInMetres = geometry.sizeInMetres();
        // Example: at 2 m/px and currentScale 0.5 the resolution is 4 m/px, kept inside the shaded
        // range, so with bounds 0.5 to 20 the line lands at 1 − log10(4.5)/1.31 ≈ 0.5 of
        // graphHeight.
        double metresPerPixel = (double) sizeInMetres.getWidth() / (double) currentMap.imageWidthPixels;
        double currentResolution = metresPerPixel / currentScale;
        if (currentResolution < range_min)
          currentResolution = range_min;
        else if (currentResolution > range_max)
          currentResolution = range_max;

        float res_Log10 = (float)(1.0 - Math.log10(currentResolution - this.minResolution + 1) / maxRes_Log10);
        float y = graphHeight * res_Log10 + getPaddingTop();
        // The colour and width set here stay on the shared paint; later draws reset the colour to
        // light grey for the bound lines but keep width 3.
        this.strokePaint.setColor(ContextCompat.getColor(context, R.color.AllabexMapsAccent));
        this.strokePaint.setStrokeWidth(3);
        canvas.drawLine(leftLine, y, rightLine, y, this.strokePaint);
        canvas.drawLine(leftLine, y + (-6), leftLine, y + (6), this.strokePaint);
        canvas.drawLine(rightLine, y + (-6), rightLine, y + (6), this.strokePaint);
        break;
      case eCollapsed:
        break;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e)
  {
    // Events the detector leaves unhandled go to performClick, whose result counts as handled when
    // a click listener ran.
    boolean result = gestureDetector.onTouchEvent(e);
    if (!result)
    {
      if ( performClick())
        result = true;
    }
    return result;
  }

  @Override
  public boolean performClick()
  {
    return super.performClick();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Sizes follow the inset: with insetWidth and insetHeight of 100, eSmall gives 18 × 100 px and
    // eLarge 15 × 100 px; eCollapsed keeps 0 × 0 and hides the view.
    int width = 0;
    int height = 0;

    switch(gridViewSize)
    {
      case eLarge:
        width = (int) (insetWidth * .15F);
        height = (int) (insetHeight);
        setVisibility(View.VISIBLE);
        break;
      case eSmall:
        width = (int) (insetWidth * .18f);
        height = (int) (insetHeight);
        setVisibility(View.VISIBLE);
        break;
      case eCollapsed:
        setVisibility(View.INVISIBLE);
        break;
    }
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

  }
  private void refreshView()
  {
    updateScaleList();

    // invalidate redraws with the new list; requestLayout makes onMeasure run again with the
    // current grid size.
    invalidate();
    requestLayout();
  }

  public void updateMap(Map map)
  {
    currentMap = map;
    refreshView();
  }

  public void updateMinScale(double minScale)
  {
    this.minScale = minScale;
    refreshView();
  }

  public void updateCurrentScale(double currentScale)
  {
    this.currentScale = currentScale;
    refreshView();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    float horizontalPadding = getPaddingLeft() + getPaddingRight();
    float verticalPadding = getPaddingTop() + getPaddingBottom();

    // The graph fills the content area: an 18 × 100 view with 2 px padding on each side draws in
    // 14 × 96.
    graphWidth = w - horizontalPadding;
    graphHeight = h - verticalPadding;

    updateScaleList();
  }

  /**
   * Only onDown claims events; tap-up and fling return false, leaving those events to the
   * performClick fallback in onTouchEvent.
   */
  class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    @Override
    public boolean onDown(MotionEvent event)
    {
      return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
      return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
    {
      return false;
    }
  }
}

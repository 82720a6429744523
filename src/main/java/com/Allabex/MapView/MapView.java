package com.Allabex.MapView;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.Allabex.AllabexMaps;
import com.Allabex.Location.MapPoint;
import com.Allabex.MapView.Features.GLDrawerManager;
import com.Allabex.Model.Map;
import com.Allabex.Utilities.Size;
import com.Allabex.Utilities.TiledMapUtils;
import com.android.gallery3d.data.BitmapPool;
import com.android.gallery3d.ui.BitmapScreenNail;
import com.android.gallery3d.ui.GLCanvas;
import com.android.gallery3d.ui.GLView;
import com.android.gallery3d.ui.PositionController;
import com.android.gallery3d.ui.ScreenNail;
import com.android.gallery3d.ui.TileImageView;

import java.io.File;
import java.io.IOException;

/**
 * The map view: shows the map's tiles (or, for a map that isn't tiled, its image) over its
 * background image, turns gestures into pans, zooms and rotations through the position
 * controller, and reports them to its Callback. Features and other layers are added as
 * components and drawn above the map.
 */
public class MapView extends GLView
{
	public interface Callback
	{
		void onUnableToOpenMap();

		void onSnapToPointCancelled();

		/** The map was pulled past its edge towards mapPoint. True if that was handled. */
		boolean onOverPull(MapPoint mapPoint);

		/** The map was zoomed in past the largest scale at mapPoint. True if that was handled. */
		boolean onOverScale(MapPoint mapPoint);

		/** The map was zoomed out past the smallest scale at mapPoint. True if that was handled. */
		boolean onUnderScale(MapPoint mapPoint);

		void onViewRotatedManually();

		void onViewCenterMoved(MapPoint mapPoint);

		/** Gets each touch first; true if it was handled, then the map doesn't move. */
		boolean handleTouchEvent(MotionEvent event);

		Bitmap getBackgroundImage();

		void onScale(double scale);

		void onLayoutComplete();
	}

	/** A pull past the edge by this part of the view's smaller side counts as an over-pull. */
	private static final float OVER_PULL_FRACTION = 0.25f;
	/** A pinch past the scale limits by this factor counts as an over- or under-scale. */
	private static final float OVER_SCALE_FACTOR = 1.5f;
	/** Two fingers must turn this far (degrees) before the map rotates with them. */
	private static final float ROTATION_THRESHOLD = 10.0f;

	private final Activity activity;
	private final Map map;
	private final Callback callback;
	private final PositionController positionController;
	private final TileImageView tileView = new TileImageView();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	private volatile boolean destroyed = false;
	private volatile boolean paused = false;
	private boolean locked = false;
	private boolean doubleTapEnabled = true;
	private boolean initialized = false;
	private boolean fitOnLayout = false;
	private MapPoint lastMapPoint = null;

	// The state of the current gesture.
	private boolean gestureConsumed = false;
	private boolean overPullReported = false;
	private double overPullX = 0;
	private double overPullY = 0;
	private boolean overScaleReported = false;
	private float pinchScale = 0;
	private boolean rotating = false;
	private float rotationStart = 0;
	private float previousAngle = Float.NaN;

	public MapView(Activity activity, Map map, Callback callback)
	{
		this.activity = activity;
		this.map = map;
		this.callback = callback;

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Until the view is laid out, the screen size stands in for the view size.
		positionController = new PositionController(() -> onPositionChanged(),
				metrics.widthPixels, metrics.heightPixels);
		GLDrawerManager.getManager().setDpi(metrics.densityDpi);

		addComponent(tileView);

		gestureDetector = new GestureDetector(activity, new GestureListener());
		scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());

		TileImageView.Model model = createModel();
		if (model == null)
		{
			Log.e("MapView", "Unable to open map " + map);
			callback.onUnableToOpenMap();
		}
		else
		{
			tileView.setModel(model);
			positionController.setImageSize(model.getImageWidth(), model.getImageHeight());
		}
		initialized = true;
		onPositionChanged();
	}

	/**
	 * The tiles of a tiled map, or else the map's image; null if neither can be read.
	 */
	private TileImageView.Model createModel()
	{
		AllabexMaps app = AllabexMaps.getCurrentInstance();
		if (app == null)
			return null;

		Bitmap background = callback.getBackgroundImage();
		if (TiledMapUtils.IsTiledMap(map))
			return PreTiledImageViewAdapter.create(map, background);

		if (map.fileName == null)
			return null;
		File file = app.getMapDataManager().getJPEGFileForMap(map);
		return RegionDecoderModel.create(file, map, background);
	}

	public PositionController getPositionController()
	{
		return positionController;
	}

	/**
	 * Shows the map point (x, y) at the centre of the view at the given scale. A scale of 0 or
	 * less shows the whole map.
	 */
	public void setInitialView(double x, double y, double scale)
	{
		if (scale <= 0)
		{
			fitOnLayout = true;
			positionController.setPosition(positionController.getImageWidth() / 2.0,
					positionController.getImageHeight() / 2.0, positionController.getMinScale(), false);
		}
		else
		{
			fitOnLayout = false;
			positionController.setPosition(x, y, (float) scale, false);
		}
	}

	/**
	 * The map point at the centre of the view, or null while the map has no position.
	 */
	public synchronized MapPoint getLastMapPoint()
	{
		return lastMapPoint;
	}

	public void enableDoubleTapGesture(boolean enable)
	{
		doubleTapEnabled = enable;
	}

	/**
	 * While locked, gestures don't move the map (touches still reach the callback).
	 */
	public void lockMapView(boolean lock)
	{
		locked = lock;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	public void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
		invalidate();
	}

	public void destroy()
	{
		destroyed = true;
		tileView.freeTextures();
	}

	private void onPositionChanged()
	{
		if (!initialized)
			return;

		MapPoint center;
		float scale;
		synchronized (positionController)
		{
			center = new MapPoint(positionController.getCenterX(), positionController.getCenterY());
			scale = positionController.getScale();
		}
		synchronized (this)
		{
			lastMapPoint = center;
		}

		tileView.setPosition(positionController.getMatrix());
		GLDrawerManager.getManager().setScale(scale);

		callback.onViewCenterMoved(new MapPoint(center.x, center.y));
		callback.onScale(scale);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changeSize, int left, int top, int right, int bottom)
	{
		int width = right - left;
		int height = bottom - top;

		positionController.setViewSize(width, height);
		if (fitOnLayout)
		{
			// setInitialView sets the flag again, so it is cleared after the fit: the whole map
			// is fitted on the first layout only.
			setInitialView(0, 0, 0);
			fitOnLayout = false;
		}
		GLDrawerManager.getManager().setViewSize(width, height);

		for (int i = 0, n = getComponentCount(); i < n; ++i)
			getComponent(i).layout(0, 0, width, height);

		tileView.setPosition(positionController.getMatrix());
		callback.onLayoutComplete();
	}

	@Override
	protected void render(GLCanvas canvas)
	{
		if (destroyed || paused)
			return;

		// The map first, then the features drawn by the GL map drawer, then the other layers.
		renderChild(canvas, tileView);

		Matrix matrix = positionController.getMatrix();
		if (matrix != null)
		{
			GLDrawerManager manager = GLDrawerManager.getManager();
			manager.setMatrix(toGLMatrix(matrix));
			manager.render(canvas);
		}

		for (int i = 0, n = getComponentCount(); i < n; ++i)
		{
			GLView component = getComponent(i);
			if (component != tileView)
				renderChild(canvas, component);
		}
	}

	/**
	 * The 4x4 column-major form of a 2D matrix.
	 */
	private static float[] toGLMatrix(Matrix matrix)
	{
		float[] v = new float[9];
		matrix.getValues(v);
		float[] gl = new float[16];
		gl[0] = v[Matrix.MSCALE_X];
		gl[1] = v[Matrix.MSKEW_Y];
		gl[3] = v[Matrix.MPERSP_0];
		gl[4] = v[Matrix.MSKEW_X];
		gl[5] = v[Matrix.MSCALE_Y];
		gl[7] = v[Matrix.MPERSP_1];
		gl[10] = 1.0f;
		gl[12] = v[Matrix.MTRANS_X];
		gl[13] = v[Matrix.MTRANS_Y];
		gl[15] = v[Matrix.MPERSP_2];
		return gl;
	}

	@Override
	protected boolean onTouch(MotionEvent event)
	{
		if (destroyed)
			return false;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			startGesture();

		if (callback.handleTouchEvent(event))
			return true;

		if (locked || gestureConsumed)
			return true;

		scaleDetector.onTouchEvent(event);
		if (!gestureConsumed)
			handleRotation(event);
		if (!gestureConsumed)
			gestureDetector.onTouchEvent(event);
		return true;
	}

	private void startGesture()
	{
		gestureConsumed = false;
		overPullReported = false;
		overPullX = 0;
		overPullY = 0;
		overScaleReported = false;
		pinchScale = positionController.getScale();
		rotating = false;
		previousAngle = Float.NaN;
	}

	private MapPoint getCenterPoint()
	{
		return new MapPoint(positionController.getCenterX(), positionController.getCenterY());
	}

	private void handleRotation(MotionEvent event)
	{
		int action = event.getActionMasked();
		if (event.getPointerCount() != 2 || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			previousAngle = Float.NaN;
			return;
		}

		float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
				event.getX(1) - event.getX(0)));
		if (Float.isNaN(previousAngle))
		{
			previousAngle = angle;
			rotationStart = angle;
			return;
		}

		if (!rotating)
		{
			if (Math.abs(PositionController.normalizeAngle(angle - rotationStart)) < ROTATION_THRESHOLD)
				return;
			rotating = true;
			previousAngle = rotationStart;
			callback.onViewRotatedManually();
		}
		positionController.rotateBy(PositionController.normalizeAngle(angle - previousAngle));
		previousAngle = angle;
	}

	private void releaseFocusPoint()
	{
		if (positionController.hasFocusPoint)
		{
			positionController.releaseFocusPoint();
			callback.onSnapToPointCancelled();
		}
	}

	private void zoom(float factor, float focusX, float focusY)
	{
		// While the view is held on a focus point, zooming keeps that point at the centre.
		if (positionController.hasFocusPoint)
		{
			focusX = positionController.getViewWidth() / 2.0f;
			focusY = positionController.getViewHeight() / 2.0f;
		}
		positionController.zoomBy(factor, focusX, focusY);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			releaseFocusPoint();
			double[] over = positionController.scrollBy(-distanceX, -distanceY);
			if (over[0] != 0 || over[1] != 0)
			{
				overPullX += over[0];
				overPullY += over[1];
				float scale = positionController.getScale();
				float limit = OVER_PULL_FRACTION * Math.min(positionController.getViewWidth(),
						positionController.getViewHeight());
				double pulled = Math.hypot(overPullX, overPullY) * scale;
				if (!overPullReported && pulled > limit)
				{
					overPullReported = true;
					MapPoint beyond = getCenterPoint();
					beyond.x += overPullX;
					beyond.y += overPullY;
					if (callback.onOverPull(beyond))
						gestureConsumed = true;
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			if (!doubleTapEnabled)
				return false;

			if (positionController.getScale() >= positionController.getMaxScale())
			{
				if (callback.onOverScale(getCenterPoint()))
					gestureConsumed = true;
				return true;
			}
			zoom(2.0f, e.getX(), e.getY());
			return true;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float factor = detector.getScaleFactor();
			if (Float.isNaN(factor) || Float.isInfinite(factor) || factor <= 0)
				return false;

			pinchScale *= factor;
			zoom(factor, detector.getFocusX(), detector.getFocusY());

			if (!overScaleReported)
			{
				if (pinchScale > positionController.getMaxScale() * OVER_SCALE_FACTOR)
				{
					overScaleReported = true;
					if (callback.onOverScale(getCenterPoint()))
						gestureConsumed = true;
				}
				else if (pinchScale < positionController.getMinScale() / OVER_SCALE_FACTOR)
				{
					overScaleReported = true;
					if (callback.onUnderScale(getCenterPoint()))
						gestureConsumed = true;
				}
			}
			return true;
		}
	}

	/**
	 * Tiles of a map image that isn't tiled, decoded from its file region by region.
	 */
	private static class RegionDecoderModel implements TileImageView.Model
	{
		private final BitmapRegionDecoder decoder;
		private final int width;
		private final int height;
		private final int levelCount;
		private final Bitmap background;

		private RegionDecoderModel(BitmapRegionDecoder decoder, int width, int height, Bitmap background)
		{
			this.decoder = decoder;
			this.width = width;
			this.height = height;
			this.background = background;
			// Enough levels that the top one fits the whole image in one tile.
			int levels = 1;
			while ((Math.max(width, height) >> (levels - 1)) > TileImageView.TILE_SIZE)
				levels++;
			this.levelCount = levels;
		}

		static RegionDecoderModel create(File file, Map map, Bitmap background)
		{
			if (file == null || !file.exists())
				return null;
			try
			{
				BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
				if (decoder == null)
					return null;
				int width = decoder.getWidth();
				int height = decoder.getHeight();
				if (width <= 0 || height <= 0)
				{
					// The size recorded for the map stands in when the file doesn't tell it.
					Size size = map.sizeInPixels();
					width = size != null ? size.getWidth() : 0;
					height = size != null ? size.getHeight() : 0;
				}
				if (width <= 0 || height <= 0)
					return null;
				return new RegionDecoderModel(decoder, width, height, background);
			}
			catch (IOException e)
			{
				Log.e("MapView", "Unable to read map image " + file + ": " + e.getMessage());
				return null;
			}
		}

		@Override
		public int getLevelCount()
		{
			return levelCount;
		}

		@Override
		public ScreenNail getScreenNail()
		{
			return new BitmapScreenNail(background);
		}

		@Override
		public int getImageWidth()
		{
			return width;
		}

		@Override
		public int getImageHeight()
		{
			return height;
		}

		@Override
		public Bitmap getTile(int level, int x, int y, int tileSize, int borderSize, BitmapPool pool)
		{
			int size = tileSize << level;
			Rect region = new Rect(x, y, Math.min(x + size, width), Math.min(y + size, height));
			if (region.isEmpty())
				return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1 << level;
			synchronized (decoder)
			{
				if (decoder.isRecycled())
					return null;
				return decoder.decodeRegion(region, options);
			}
		}
	}
}

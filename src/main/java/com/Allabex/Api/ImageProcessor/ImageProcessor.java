/*
 * Wraps a native image processor behind a long handle: the constructor creates it, process runs a
 * job that reports progress back through reportProgress to the caller's Callback, cancel stops
 * work, and destroy frees the handle and zeroes it. Integer codes from native code become enum
 * constants by ordinal.
 */
package com.Allabex.Api.ImageProcessor;

import com.Allabex.Api.AllabexApi;
import com.Allabex.Api.JniCallback;

@JniCallback
public class ImageProcessor
{
	public enum EProgressType
	{
		Processing,
		Tiling,
		Completed,
		Error
	}
	
	/**
	 * Constants are matched to native integers by position, so reordering or inserting values
	 * changes what each code means.
	 */
	public enum EImageProcessorError
	{
		NoError,
		UnknownError,
		InvalidStripRaster,
		FailedReadingTiffImageData,
		CannotOpenTIFFFile,
		Unsupported32BitTiff,
		Unsupported16BitCMYK,
		Unsupported16BitLAB,
		InvalidTiffTileSize,
		ProcessorDestroyed,
		NoImageExporter,
		NoRefProcessor,
		IncorrectFileType,
		CannotLoadPdfPage,
		CannotLoadPdfDocument,
		CannotLoadPdfOutOfMemory,
		PDFLibraryFailure,
		PDFPasswordError,
		PDFReferencingReadFailure,
	}

	public interface Callback
	{
		void updateProgress(EProgressType type, float progress);
	}
	
	static
	{
		// Runs once when the class loads, so the native methods below are bound before any
		// instance exists.
		AllabexApi.loadNativeLibraries();
	}
	
	private long mImageProcessorPtr;
	private Callback mCallback;
	
	public ImageProcessor(Callback callback)
	{
		mImageProcessorPtr = 0;
		mCallback = callback;
		mImageProcessorPtr = jniCreate();
	}

	public void destroy()
	{
		if (0 != mImageProcessorPtr)
		{
			jniDestroy(mImageProcessorPtr);
			// Zeroing the handle turns a second destroy, and any later cancel, into a no-op.
			mImageProcessorPtr = 0;
		}
	}
	
	public void cancel()
	{
		if (0 != mImageProcessorPtr)
		{
			jniCancel(mImageProcessorPtr);
		}
	}
	
	public EImageProcessorError process(double toleranceOverride, String mapPathString, String projectPathString, boolean resaveTiles, boolean includePointFeatures)
	{
		int error = jniProcess(mImageProcessorPtr, toleranceOverride, mapPathString, projectPathString, resaveTiles, includePointFeatures);
		// A code outside the constants' range throws ArrayIndexOutOfBoundsException.
		return EImageProcessorError.values()[error];
	}
	
	@JniCallback
	private void reportProgress(int progressType, float progress)
	{
		if (null != mCallback)
		{
			// Ordinal lookup: 1 maps to Tiling, 3 to Error.
			mCallback.updateProgress(EProgressType.values()[progressType], progress);
		}
	}

	private native long jniCreate();
	private native void jniDestroy(long imageProcessorPtr);
	private native void jniCancel(long imageProcessorPtr);
	private native int jniProcess(long imageProcessorPtr, double toleranceOverride, String imagePath, String projectPath, boolean resaveTiles, boolean includePointFeatures);
}

/*
 * Turns an import job's map source file into map data on disk. start() checks the job's map and
 * its temporary file, then either copies a GPKG file straight into place or hands any other file
 * to ProcessMapAsyncTask on the thread pool. The task runs the native ImageProcessor, turns its
 * error code into a localized message, builds background images on success, and calls back into
 * onTaskResult. onTaskResult sets the job state, reports analytics and notifies the step observer.
 * The task holds the step only through a weak reference, so a step that has been collected gets no
 * callback.
 */
package com.Allabex.JobProcessor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.Allabex.Analytics.AnalyticEvents;
import com.Allabex.Analytics.UsageReporting;
import com.Allabex.Api.AllabexApi;
import com.Allabex.Api.ImageProcessor.ImageProcessor;
import com.Allabex.AllabexMaps;
import com.Allabex.FileImportManager;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapDataManager;
import com.Allabex.R;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;
import com.Allabex.Utilities.TiledMapUtils;
import com.Allabex.Utilities.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class ImageProcessorStep extends JobProcessingStep {
	static {
		// Runs once when the class is initialised, so the native code behind ImageProcessor is
		// loaded before any task constructs one.
		AllabexApi.loadNativeLibraries();
	}

	/**
	 * Does the conversion off the UI thread. background() produces an ETaskResult that
	 * onPostExecute or onCancelled passes back to the step together with errorMessage.
	 */
	static class ProcessMapAsyncTask extends BaseAsyncTask {
		/**
		 * A weak reference, so a running task does not keep the step alive.
		 */
		WeakReference<ImageProcessorStep> stepRef;
		File outputFolder;
		double importDpi;
		ImageProcessor imageProcessor;
		boolean useMemoryAggressively;
		boolean useMultipleCores;
		ImportJob job;
		GenerateBackgroundImage backgroundImageGenerator = null;
		/**
		 * Starts empty rather than null because onTaskResult calls isEmpty() on it. onCancelled
		 * can pass it on before background() has assigned it.
		 */
		String errorMessage = "";

		/**
		 * Written by updateProgress from the processor's callback and read by onProgressUpdate to
		 * choose the stage label.
		 */
		ImageProcessor.EProgressType progressType = ImageProcessor.EProgressType.Processing;

		@Override
		protected void onPostExecute(Object resultObject) {
			ETaskResult eTaskResult = (ETaskResult) resultObject;
			super.onPostExecute(eTaskResult);
			// Frees the native processor once the work is over. Nulling the field stops
			// onCancelled from destroying it a second time.
			if (imageProcessor != null) {
				imageProcessor.destroy();
				imageProcessor = null;
			}

			ImageProcessorStep step = stepRef.get();
			if(step != null)
				step.onTaskResult(eTaskResult, errorMessage);
		}

		@Override
		public final ETaskResult background(Object[] params) {
			// The caller must pass a File array whose first element is the source file; start()
			// passes a one-element array.
			File[] taskMaps = (File[]) params;
			ImageProcessor.EImageProcessorError error =
					imageProcessor.process(importDpi, taskMaps[0].getAbsolutePath(), outputFolder.getAbsolutePath(), useMemoryAggressively, useMultipleCores);

			// Any error other than NoError leaves FAILED. NoError becomes PAUSED instead of
			// SUCCESS if the task was cancelled while the processor ran.
			ETaskResult result = ETaskResult.FAILED;
			if (error == ImageProcessor.EImageProcessorError.NoError) {
				if (!isCancelled())
					result = ETaskResult.SUCCESS;
				else
					result = ETaskResult.PAUSED;
			}

			Resources res = AllabexMaps.getAppContext().getResources();

			String message = "";
			// Every error code gets a localized message, and codes without a case get the
			// unknown-error string. NoError yields an empty string, so a successful run leaves
			// errorMessage empty.
			switch (error) {
				case NoError:
					message = "";
					break;
				case InvalidStripRaster:
					message = res.getString(R.string.invalid_strip_raster);
					break;
				case FailedReadingTiffImageData:
					message = res.getString(R.string.failed_to_read_tiff_data);
					break;
				case CannotOpenTIFFFile:
					message = res.getString(R.string.failed_to_open_tiff);
					break;
				case Unsupported32BitTiff:
					message = res.getString(R.string.unsupported_32_bit_tiff);
					break;
				case Unsupported16BitCMYK:
					message = res.getString(R.string.unsupported_16_bit_CMYK_tiff);
					break;
				case Unsupported16BitLAB:
					message = res.getString(R.string.unsupported_16_bit_LAB_tiff);
					break;
				case InvalidTiffTileSize:
					message = res.getString(R.string.invalid_tiff_tile_size);
					break;
				case ProcessorDestroyed:
					message = res.getString(R.string.processor_destroyed);
					break;
				case NoImageExporter:
					message = res.getString(R.string.no_image_exporter);
					break;
				case NoRefProcessor:
					message = res.getString(R.string.no_reference_exporter);
					break;
				case IncorrectFileType:
					message = res.getString(R.string.incorrect_file_type);
					break;
				case CannotLoadPdfPage:
					message = res.getString(R.string.pdf_page_load_error);
					break;
				case CannotLoadPdfDocument:
					message = res.getString(R.string.pdf_document_load_error);
					break;
				case PDFLibraryFailure:
					message = res.getString(R.string.pdf_library_error);
					break;
				case PDFPasswordError:
					message = res.getString(R.string.pdf_password_error);
					break;
				case PDFReferencingReadFailure:
					message = res.getString(R.string.pdf_referencing_error);
					break;
				default:
					message = res.getString(R.string.unknown_error);
					break;
			}
			errorMessage = message;

			// Create background images for map
			if (ETaskResult.SUCCESS == result) {
				Map map = (Map) job.getJobObject();
				backgroundImageGenerator = new GenerateBackgroundImage(this, map);
				if(null != backgroundImageGenerator){
					result = backgroundImageGenerator.createBackgroundImagesForMap();
				} else {
					result = ETaskResult.FAILED;
				}

				// A background-image failure replaces the processor's message, which is empty at
				// this point because processing succeeded.
				if (ETaskResult.FAILED == result) {
					errorMessage = AllabexMaps.getAppContext().getString(backgroundImageGenerator.getErrorMessageId());
				}
				else if (ETaskResult.SUCCESS == result){
					// Stored only when background generation succeeds, so a failed map keeps its
					// earlier size.
					map.setSizeInPixels(backgroundImageGenerator.getMapSize());
					map.update(); // Save image size for future loading
					
					backgroundImageGenerator.performScan();
				}
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// The values are the Integer arrays built in updateProgress. Copying them into
			// Integer[] allows the unboxing below.
			Integer[] progressValue = java.util.Arrays.copyOf(values, values.length, Integer[].class);
			if (progressValue.length > 0) {
				Intent progressIntent = new Intent("com.Allabex.UI.ProgressReceiver.IN_PROGRESS");
				progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_VALUE", progressValue[0]);
				progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.JOB_OBJECT_ID", job.id);

				Context context = AllabexMaps.getAppContext();
				int progress = progressValue[0];
				String message;

				// A negative value carries no percentage, so only the stage name is shown.
				if (progress < 0) {
					//a negative value carries no percentage, so show the name of the current stage
					switch (progressType) {
						case Processing:
							message = context.getString(R.string.processing);
							break;
						case Tiling:
							message = context.getString(R.string.tiling);
							break;
						default:
							message = context.getString(R.string.processing);
							break;
					}
				} else {
					//otherwise the value is a percentage
					switch (progressType) {
						case Processing:
							message = context.getString(R.string.jpeg_conversion_progress_message);
							break;
						case Tiling:
							message = context.getString(R.string.image_tiling_progress_message);
							break;
						default:
							message = context.getString(R.string.jpeg_conversion_progress_message);
							break;
					}
					// The chosen string is used as a format pattern with the integer percentage as
					// its only argument, for example 42 for a stage that is 42 percent done.
					message = String.format(message, progressValue[0]);
				}

				progressIntent.putExtra("com.Allabex.UI.ProgressReceiver.PROGRESS_TEXT", message);
				// The broadcast carries the job id so a receiver can match the update to its job.
				LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(progressIntent);
			}
		}

		ProcessMapAsyncTask(File outputFolder, double importDpi, boolean useMemoryAggressively, boolean useMultipleCores, ImportJob job, ImageProcessorStep step) {
			this.job = job;
			this.stepRef = new WeakReference<>(step);
			this.outputFolder = outputFolder;
			this.importDpi = importDpi;
			// Passes updateProgress as the processor's progress callback, so native progress
			// reaches onProgressUpdate through throttledProgress.
			this.imageProcessor = new ImageProcessor(this::updateProgress);
			this.useMemoryAggressively = useMemoryAggressively;
			this.useMultipleCores = useMultipleCores;
		}

		private void updateProgress(ImageProcessor.EProgressType type, float progress) {
			String.format("updateProgress %s %f", type.toString(), progress);
			progressType = type;
			// The cast truncates toward zero: 57.9 becomes 57 and -1.0 becomes -1, which keeps
			// negative values negative for the stage-name branch.
			throttledProgress(new Integer[]{(int) progress});
		}

		/**
		 * Cancels the AsyncTask and also tells the native processor to stop, since cancel(true)
		 * alone does not reach the native call running in background().
		 */
		public void cancel() {
			this.cancel(true);
			if(imageProcessor != null)
				imageProcessor.cancel();
		}

		@Override
		protected void onCancelled(Object o) {
			Log.i("ProcessMapAsyncTask", "onCancelled");
			if (imageProcessor != null) {
				imageProcessor.destroy();
				imageProcessor = null;
			}
			ImageProcessorStep step = stepRef.get();
			if(step != null)
				step.onTaskResult(ETaskResult.PAUSED, errorMessage);
		}
	}

	public ImageProcessorStep(UUID importJobId, ProcessingStep.ProcessingStepObserver observer) {
		super(importJobId, observer);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRuning) {
		if (asyncTask != null)
			((ProcessMapAsyncTask) asyncTask).cancel();

		return super.cancel(mayInterruptIfRuning);
	}

	@Override
	public boolean start() {
		//Get the map for this job
		Map map = (null == getImportJob()) ? null : (Map) getImportJob().getJobObject();

		//If there is no map, notify task has complete and return failed
		if (map == null) {
			Log.e("ImageProcessorStep", "map was null");
			notifyStepComplete(null, null);
			return false;
		}

		// Check if we have a url for this map
		if (map.tempFilePath == null) {
			Log.e("ImageProcessorStep", "tempFilePath was null");
			// Without a source path the job cannot be retried, so it is deleted.
			getImportJob().delete(true);
			notifyStepComplete(AllabexMaps.getAppContext().getString(R.string.process_failed_message), null);
			return false;
		}

		// The stored path is encoded before parsing so that the Uri's decoded path gives the real
		// file location.
		Uri mapFileUrl = Uri.parse(UrlUtils.urlEncodePathIfNeeded(map.tempFilePath));
		File file = new File(mapFileUrl.getPath());
		MapDataManager mapMgr = AllabexMaps.getCurrentInstance().getMapDataManager();

		boolean fileExists = file.exists();
		boolean isFile = file.isFile();

		// If the file doesn't exist or isn't a file, point out we have a bad file
		if (!(fileExists && isFile)) {
			Log.e("ImageProcessorStep", "Could not locate pdf File for conversion:" + file.getAbsolutePath());

			String message;
			// For an external map the job is only marked stopped and kept. For any other map the
			// job is deleted.
			if (map.external) {
				message = AllabexMaps.getAppContext().getString(R.string.the_files_for_this_map_cannot_be_found);
				ImportJob.updateJobStateForId(map.mapId, ImportJob.EJobState.eJobStateProcessingStopped);
			}
			else {
				message = AllabexMaps.getAppContext().getString(R.string.process_failed_message);
				getImportJob().delete(true);
			}

			notifyStepComplete(message, null);
			return false;
		}

		// The extension is upper-cased with a fixed locale so the comparisons below do not depend
		// on the device language.
		String fileType = FilenameUtils.getExtension(file.getPath()).toUpperCase(Locale.ENGLISH);

		// If the file is a gpkg, copy it into place and finish
		if (fileType.equals("GPKG")) {
			File gpkgFile = mapMgr.getGPKGFileForMap(map);
			try {
				// The copy reads through the content resolver using the same Uri that was checked
				// above.
				InputStream is = AllabexMaps.getCurrentInstance().getContentResolver().openInputStream(mapFileUrl);
				FileOutputStream fos = new FileOutputStream(gpkgFile);
				FileUtils.copyFile(is, fos);
				fos.close();
				is.close();

				getImportJob().delete();

				map.updateToReadyToView();

				notifyStepComplete(null, null);
				return true;
			}
			catch (FileNotFoundException fe) {
				Log.e("ImageProcessorStep", "Error duplicating Media file, source file was not found: " + fe.getMessage());
			}
			catch (IOException ioe) {
				Log.e("ImageProcessorStep", "Error duplicating Media file, could not copy file: " + ioe.getMessage());
			}
			catch (OutOfMemoryError oom) {
				Log.e("ImageProcessorStep", "Out of memory creating media duplicate");
				UsageReporting.reportNonFatalExceptionSilently(oom);
			}

			// The three exception handlers only log, and then fall through to this failure report.
			notifyStepComplete(AllabexMaps.getAppContext().getString(R.string.process_failed_message), null);
			return false;
		}

			// If it's not, process as tiled imagery
		else {
			final File jpegFile = mapMgr.getJPEGFileForMap(map);

			// Remove an empty leftover output file
			if (!fileType.equals("REF") && jpegFile.exists() && (jpegFile.length() == 0)) {
				jpegFile.delete();
			}

			// Check to see if the directory containing our files still exists and if not, abort
			if (!new File(jpegFile.getParent()).exists()) {
				Resources resources = AllabexMaps.getAppContext().getResources();
				String errorMessage = resources.getString(R.string.missing_external_folder_message);
				ImportJob.updateJobStateForId(map.mapId, ImportJob.EJobState.eJobStateProcessingStopped);

				notifyStepComplete(errorMessage, null);
				return false;
			}

			// Setup and execute task
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AllabexMaps.getCurrentInstance());
			// Both processor tuning options default to false when the preference is missing.
			boolean useMemoryAggressively = pref.getBoolean("USE_MEMORY_AGGRESSIVELY", false);
			boolean useMultipleCores = pref.getBoolean("USE_MULTIPLE_CORES", false);

			TiledMapUtils.CreateTilesFolder(map);

			// The processor writes into the folder that holds the map's JPEG file. The tiles
			// folder has been created just before.
			asyncTask = new ProcessMapAsyncTask(jpegFile.getParentFile(), map.importDpi, useMemoryAggressively, useMultipleCores, getImportJob(), this);
			((ProcessMapAsyncTask) asyncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			return true;
		}
	}

	/**
	 * Method for reporting results of processing a job.
	 *
	 * @param result value indicating the result of the process map task
	 */
	@Override
	protected final void onTaskResult(BaseAsyncTask.ETaskResult result, String errorMessage) {
		ImportJob job = getImportJob();
		if (job != null) {
			//reported event parameter value depends on success or failure of job processing
			String eventValue = null;
			// PAUSED has no case, so the job state is untouched, eventValue stays null and no
			// analytics event is sent. The observer is still notified below.
			switch (result) {
				case SUCCESS:
					eventValue = "Processed";
					job.state = ImportJob.EJobState.eJobStateDone;
					job.update();

					Map map = (Map) job.getJobObject();
					map.diskSizeBytes = FileUtils.TotalFolderSize(AllabexMaps.getCurrentInstance().getMapDataManager().getBaseFolderForMapObject(map));
					map.updateToReadyToView();

					AnalyticEvents.Companion.reportMapImported(map);

					break;
				case FAILED:
					eventValue = "Failed";
					// A specific error message replaces the generic "Failed" as the event value.
					if (!errorMessage.isEmpty()) {
						eventValue = errorMessage;
					}
					job.state = ImportJob.EJobState.eJobStateProcessingStopped;
					job.update();
					break;
			}

			Map map = (Map) job.getJobObject();
			// Report custom map processing event
			if (map != null && !map.isMapStoreMap() && eventValue != null && map.tempFilePath != null) {

				//construct category from file extension
				FileUtils.EMapFileType mapType = FileUtils.GetFileTypeForFile(map.tempFilePath);
				String category = "Map Processing";
				// Any file type other than PDF is reported as TIFF, including GPKG or REF sources.
				String fileType = (mapType == FileUtils.EMapFileType.eMapFileTypePDF) ? "PDF" : "TIFF";
				String action = String.format("Custom %s %s", fileType, eventValue);

				UsageReporting.reportEvent(category, action);
			}

			// Called for every result, including PAUSED. The observer is then notified whether or
			// not a job was found.
			FileImportManager.checkAndFinishAutotestMap(job, result, errorMessage);
		}

		// notify step process has been completed
		notifyStepComplete(errorMessage, null);
	}
}

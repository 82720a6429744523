package com.Allabex.ImportExport;

import android.util.Log;

import com.Allabex.ImportExport.Generated.DExporter;
import com.Allabex.ImportExport.Generated.ExporterSettings;
import com.Allabex.ImportExport.Generated.GetNorthingEasting;
import com.Allabex.ImportExport.Generated.NorthingEasting;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.ExporterOptions;
import com.Allabex.Model.Map;
import com.Allabex.Utilities.BaseAsyncTask;
import com.Allabex.Utilities.FileUtils;

import java.io.File;

/**
 * An asynchronous task for exporting a feature to a file.
 */
class NativeExporterAsyncTask extends BaseExportToFileTask implements IProgressListener {



    protected Map map;
    private volatile DExporter exporter;



    @Override
    public final BaseAsyncTask.ETaskResult background(Object[] params) {
        return doExport();
    }


    /**
     * Constructor
     * @param fileListener Listener notified when the export finishes
     * @param options Object storing all the user selected options relevant for this export
     * @param progressFragment fragment used to display the export progress
     */
    NativeExporterAsyncTask(OnExportFileFinishedListener fileListener, ExporterOptions options, ExportFeatureProgressFragment progressFragment, Map map) {
        super(fileListener, options, progressFragment);
        this.map = map;
    }


    /**
     * Runs the whole export on the background thread; returns SUCCESS only when exporter.start
     * returns true, and only then is outputFile set.
     */
    private ETaskResult doExport() {
        long startTime = System.currentTimeMillis();

        new StringBuilder("Exporting to ").append(options.exportFileName);

        ETaskResult result = ETaskResult.FAILED;

        final DatabaseVisitor visitor = new DatabaseVisitor(this.map, this.options.visibleOnly, this);

        exporter = DExporter.create();

        // Delete and recreate temp directory of export
        String tempFolderName = FileUtils.GetTempFolderName("layer_export_temp_dir");
        // The temp folder is wiped and recreated first so files from an earlier export never end
        // up in this one; both exportPath and settings point into it.
        FileUtils.DeleteFolder(tempFolderName);
        new File(tempFolderName).mkdir();

        // Set export file path
        String exportPath = tempFolderName + "/" + options.exportFileName;

        // Set exporter settings
        // If the export is to a map, default to map's native coordinate system
        String mapWkt = "";

        // With no map the spatial reference is forced to WGS84 and mapWkt stays empty.
        if(this.map != null){

            // -- Determine the spatial reference to project exported data to -----------
            if (options.spatialReference == ESpatialReference.eMapDefault) {
                // Set spatial reference to the map's spatial reference
                MapGeometry geometry = MapGeometry.getInstance();
                Georeferencing georeferencing = geometry.getGeoreferencingForMap(this.map);
                if(georeferencing != null)
                    mapWkt = georeferencing.getWkt();
            }

        }
        else{

            // If there is no map then default to WGS84 for spatial reference
            options.spatialReference = ESpatialReference.eWgs84;

        }

        ExporterSettings settings = new ExporterSettings(options.schemaOnly, options.symbolsOnly, mapWkt,
                options.mediaSize.pixelCount(), tempFolderName);
        // ---------------------------------------------------------------------------




        // -- Set the GeoReferencing object to the map's or set to null (for export-as-WGS84) ----
        final Georeferencing referencing;
        // A null referencing makes the converter below pass lon/lat through unchanged, which is
        // the WGS84 case.
        if(this.map != null && options.spatialReference == ESpatialReference.eMapDefault)
            referencing = MapGeometry.getInstance().getGeoreferencingForMap(this.map);
        else
            referencing = null;

        // Called per coordinate; the success flag from ConvertWgs84ToNorthingEasting is handed
        // back to the exporter along with the values.
        GetNorthingEasting georef = new GetNorthingEasting() {

            @Override
            public NorthingEasting convert(double lon, double lat) {
                double[] outNE = {0, 0};
                boolean success;
                if(referencing == null){
                    outNE[0] = lon;
                    outNE[1] = lat;
                    success = true;
                }else{
                    success = referencing.ConvertWgs84ToNorthingEasting(lon, lat, outNE);
                }
                return new NorthingEasting(outNE[0], outNE[1], success);
            }
        };




        if(exporter.start(visitor, exportPath, settings, georef)) {

            result = ETaskResult.SUCCESS;
            String exportFilepath = exporter.getExportFilepath();


            outputFile = new File(exportFilepath);
        }

        // Progress is set to 100 whether or not the export succeeded.
        report(100);



        // Make sure the progress bar doesn't flicker
        long endTime = System.currentTimeMillis();
        long MIN_FLICKER_SPEED = 1500;
        // Keeps the progress visible for at least 1.5 s: an export taking 400 ms then sleeps 1100
        // ms. An interrupt only ends the wait early.
        if ((endTime - startTime) < MIN_FLICKER_SPEED) {
            try {
                Thread.sleep(MIN_FLICKER_SPEED - (endTime - startTime));
            } catch (InterruptedException ex) {
                // Do nothing with this exception
            }
        }

        return result;
    }




    //--------------------------------------------------------------------------
    // Sync cancellation
    //--------------------------------------------------------------------------
    @Override
    public boolean cancelExport() {
        // cancel(false) does not interrupt the worker, so the native exporter is asked to stop
        // separately. The calling thread then blocks, polling every 100 ms until the task is no
        // longer running; interrupts are logged and polling continues.
        this.cancel(false);

        DExporter currentExporter = exporter;
        if (currentExporter != null)
            currentExporter.requestCancel();

        while(isRunning()) {
            try {
                Thread.sleep(100);

            } catch (InterruptedException ex) {
                Log.e("ImportExport.Exporter", "cancelExport: interrupted: " + ex.getMessage());
            }
        }

        return true;
    }




    //--------------------------------------------------------------------------
    // IProgressListener implementation
    //--------------------------------------------------------------------------
    @Override
    public void report(float percentComplete) {
        // Fractions are truncated, so 99.7 is shown as 99.
        publishProgress(new Integer[]{(int) percentComplete});
    }

}

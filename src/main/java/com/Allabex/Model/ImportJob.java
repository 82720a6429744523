/*
 * Persists one import job whose id is the same UUID as the map, layer or symbol set it imports,
 * together with its type and progress state. Each constructor sets the type, and setStartingState
 * chooses the first state from the source URI's scheme and file type. The accessors find the
 * target object again through getJobObject on every call, matching by that shared id.
 * getProcessingStep picks the step class from the type, and updateJobStateForId saves state
 * changes as the job moves along.
 */
package com.Allabex.Model;

import android.net.Uri;

import com.Allabex.JobProcessor.IJobObject;
import com.Allabex.JobProcessor.ImageProcessorStep;
import com.Allabex.JobProcessor.ImportLayerStep;
import com.Allabex.JobProcessor.ImportSymbolStep;
import com.Allabex.JobProcessor.JobProcessingStep;
import com.Allabex.JobProcessor.ProcessingStep;
import com.Allabex.Utilities.FileUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@DatabaseTable
public class ImportJob extends BaseModel<UUID>{
	
	public static final String IMPORT_JOB_ADD_GEOFENCES_COLUMN_NAME = "addGeofences";
	public static final String IMPORT_JOB_SYMBOL_IMPORT_COLUMN_NAME = "SymbolOnly";

	private static final String TAG = "ImportJob";
	private static final String IMPORT_JOB_ID_COLUMN_NAME = "ImportJobId";
	private static final String IMPORT_JOB_SCHEMA_ONLY_COLUMN_NAME = "SchemaOnly";
	private static final String IMPORT_JOB_IMPORTED_LAYERS_COLUMN_NAME = "ImportedLayers";
    private static final String IMPORT_JOB_TYPE_COLUMN_NAME = "JobType";
    private static final String IMPORT_JOB_STATE_COLUMN_NAME = "JobState";

	public enum EJobState {
		eJobStateUnknown,
		eJobStateDownloadStopped,
		eJobStateDownloading,
		eJobStateProcessingStopped,
		eJobStateProcessing,
		eJobStateUnzipping,
		eJobStateUnzipStopped,
		eJobStateDone
	}

	public enum EImportJobType {
		eMapImportJob,
		eDataImportJob,
		eSymbolImportJob
	}

	/**
	 * Must equal the id of the map, layer or symbol set; getJobObject, getProcessingStep and
	 * delete(boolean) all look the target up by this value.
	 */
	@DatabaseField(columnName = IMPORT_JOB_ID_COLUMN_NAME, id=true)
	public UUID id = null;
	
	@DatabaseField(columnName = IMPORT_JOB_SCHEMA_ONLY_COLUMN_NAME)
	public boolean schemaOnly = false;

	@DatabaseField(columnName = IMPORT_JOB_SYMBOL_IMPORT_COLUMN_NAME)
	public boolean symbolsOnly = false;
	
	@DatabaseField(columnName = IMPORT_JOB_ADD_GEOFENCES_COLUMN_NAME)
	public boolean addGeofences = false;
	
	/**
	 * ORMLite fills this collection with the job's layers, sorted by descending nativeLayerIndex.
	 */
	@ForeignCollectionField(columnName = IMPORT_JOB_IMPORTED_LAYERS_COLUMN_NAME, orderAscending = false, orderColumnName = "nativeLayerIndex")
	private ForeignCollection<PlacemarkFolder> importedLayers;

    @DatabaseField(columnName = IMPORT_JOB_TYPE_COLUMN_NAME)
    public EImportJobType importJobType;

    @DatabaseField(columnName = IMPORT_JOB_STATE_COLUMN_NAME)
    public EJobState state;



	/**
	 * ORMLite uses this no-argument constructor to build rows it reads back.
	 */
	public ImportJob() {
		
	}

    /**
     * Map jobs always start in the downloading state, without looking at a source URI.
     */
    public ImportJob(Map map){
        id = map.mapId;
        importJobType = EImportJobType.eMapImportJob;
        state = EJobState.eJobStateDownloading;
    }

	public ImportJob(PlacemarkFolder importedLayer, boolean isSchemaImport, boolean shouldAddGeofences) {
		this.id = importedLayer.folderId;
        importJobType = EImportJobType.eDataImportJob;
		schemaOnly = isSchemaImport;
		addGeofences = shouldAddGeofences;

        setStartingState(Uri.parse(importedLayer.getSourceUri()));
	}



    public ImportJob(SymbolSet symbolSet) {
        this.id = symbolSet.id;
        this.symbolsOnly = true;
        importJobType = EImportJobType.eSymbolImportJob;


        setStartingState(Uri.parse(symbolSet.sourceUri));
    }

    /**
     * Expects a URI with a scheme. For example, an https source starts as downloading, a local
     * .kmz or .zip file starts as unzipping, and a file of any type outside the three checked
     * starts as processing. The dropbox scheme is treated like a network download.
     */
    private void setStartingState(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")
                || scheme.equalsIgnoreCase("ftp") || scheme.equalsIgnoreCase("dropbox")) {
            state = EJobState.eJobStateDownloading;
        } else {
            String filePath = uri.getPath();
            String sourceFileName = new File(filePath).getName();
            if (FileUtils.GetFileTypeForFile(sourceFileName) == FileUtils.EMapFileType.eMapFileTypeKMZ
                    || FileUtils.GetFileTypeForFile(sourceFileName) == FileUtils.EMapFileType.eMapFileTypeZIP
                    || FileUtils.GetFileTypeForFile(sourceFileName) == FileUtils.EMapFileType.eMapFileTypeAllabexSymbols) {
                state = EJobState.eJobStateUnzipping;
            } else {
                state = EJobState.eJobStateProcessing;
            }
        }
    }

    /**
     * Never returns null; a null result from the helper becomes an empty list.
     */
    public static List<ImportJob> getAllJobs(){
        List<ImportJob> result = DatabaseHelper.getAll(ImportJob.class);
        if (result == null){
            return new ArrayList<>();
        }
        return result;
    }

    private static List<ImportJob> getJobsForIds(List<UUID> ids) {
        List<ImportJob> result = DatabaseHelper.getForFieldIn(ImportJob.class, IMPORT_JOB_ID_COLUMN_NAME, ids);
        if (result == null){
            return new ArrayList<>();
        }
        return result;
    }

    /**
     * Returns the first job with the id, or null when none exists.
     */
    public static ImportJob getJobForId(UUID id){
        List<ImportJob> jobsForIds = getJobsForIds(Collections.singletonList(id));
        if (jobsForIds != null && jobsForIds.size() > 0){
            return jobsForIds.get(0);
        }
        return null;
    }



    /**
     * Runs a fresh database lookup on each call and returns null when no matching object is found.
     */
    public IJobObject getJobObject(){
        switch (importJobType){
            case eDataImportJob:
                List<PlacemarkFolder> layers = PlacemarkFolder.getLayersById(Collections.singletonList(id));
                if (layers != null && layers.size() >0){
                    return layers.get(0);
                }
                break;
            case eMapImportJob:
                List<Map> maps = Map.getMapsById(Collections.singletonList(id));
                if(maps != null && maps.size() >0){
                    return maps.get(0);
                }
                break;
			case eSymbolImportJob:
				return SymbolSet.getForId(id);

        }
        return null;

    }

    /**
     * Every type other than map and symbol, including data jobs, gets an ImportLayerStep, which is
     * the only step that receives schemaOnly.
     */
    public JobProcessingStep getProcessingStep(ProcessingStep.ProcessingStepObserver listener){
        JobProcessingStep result;
        switch (importJobType){
            case eMapImportJob:
                result = new ImageProcessorStep(id, listener);
                break;
			case eSymbolImportJob:
				result = new ImportSymbolStep(id, listener);
				break;
            default:
                result = new ImportLayerStep(id, listener, schemaOnly);
                break;
        }
        return result;
    }

    /**
     * Assumes the target object still exists, since getJobObject is used here without a null
     * check.
     */
    public boolean isMapStoreJob(){
        return getJobObject().isMapStoreJob();
    }

    public boolean isMapJob() {
        return importJobType == EImportJobType.eMapImportJob;
    }

    public boolean isLayerJob(){
        return importJobType == EImportJobType.eDataImportJob;
    }


    public String getSourceUri() {
        String result = null;
        // getJobObject is called twice here, so this runs two lookups.
        if (getJobObject() != null){
            result = getJobObject().getSourceUri();
        }
        return result;
    }

    public String getFileName() {
        String result = null;
        IJobObject jobObject = getJobObject();
        if (jobObject != null){
            result = jobObject.getFileName();
        }
        return result;
    }

    public String getTempFilePath() {
        String result = null;
        if (getJobObject() != null){
            result = getJobObject().getTempFilePath();
        }
        return result;
    }


    public File getDestinationFile() {
        File result = null;
        if (getJobObject() != null){
            result = getJobObject().getDestinationFile();
        }
        return result;
    }

    public ForeignCollection<PlacemarkFolder> getImportedLayers() {
		return importedLayers;
	}

    @Override
    public void delete() {
        DatabaseHelper.delete(ImportJob.this);
    }

    /**
     * With the flag set, map jobs also remove the Map and data jobs also remove their layer, both
     * by the shared id. Symbol jobs only lose the job row. The job row is deleted in every case.
     */
    public void delete(boolean deleteDestinationFile) {
        if (deleteDestinationFile) {
            if (importJobType == EImportJobType.eMapImportJob) {
                new StringBuilder("Deleting Map ImportJob:").append(id).append(" (removing its Map object too)");
                Map.deleteForMapIds(Collections.singletonList(id));
            } else if (importJobType == EImportJobType.eDataImportJob) {
                new StringBuilder("Deleting ImportJob:").append(id).append(" (removing its layer object too)");
                List<UUID> layersToRemove = Collections.singletonList(id);

                PlacemarkFolder.deleteLayersForIds(layersToRemove, null);
            }
        }
        delete();
	}

    /**
     * Does nothing when no job has that id; otherwise it saves the new state at once.
     */
    public static void updateJobStateForId(UUID jobId, EJobState state) {
        ImportJob jobForId = ImportJob.getJobForId(jobId);
        if (jobForId != null){
            jobForId.state = state;
            jobForId.update();
        }
    }
}

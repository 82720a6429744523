/*
 * Base for import steps: keeps the job id and loads the ImportJob from the database on every
 * getImportJob call, so each caller sees the stored state.
 */
package com.Allabex.JobProcessor;

import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;

import java.util.UUID;

public abstract class JobProcessingStep extends ProcessingStep {
    UUID jobId = null;

    public JobProcessingStep(UUID jobId, ProcessingStepObserver observer) {
        super(observer);
        this.jobId = jobId;
    }

    protected final ImportJob getImportJob() {
        ImportJob job = DatabaseHelper.getForId(ImportJob.class, this.jobId );
        return job;
    }

}

/*
 * Base for one asynchronous stage of a job. A subclass starts a background task in start(), keeps
 * it in asyncTask so it can be cancelled, and reports the outcome to the observer through
 * notifyStepComplete().
 */
package com.Allabex.JobProcessor;

import com.Allabex.Utilities.BaseAsyncTask;

/** 
 * A single step for processing a job-processing job
 */
public abstract class ProcessingStep
{
    /**
     * Set by subclasses once their task is created; while it is null, cancel() does nothing and
     * returns false.
     */
    BaseAsyncTask   asyncTask   = null;

    protected ProcessingStepObserver observer = null;

    public interface ProcessingStepObserver
    {
        void stepComplete(ProcessingStep processingStep, String errorMessage, String errorTitle);
    }

    public interface CancelDelegate
    {
        boolean performOnCancel();
    }

    public abstract boolean start();

    protected final void notifyStepComplete(String errorMessage, String errorTitle)
    {
        if (observer != null)
        {
            observer.stepComplete(this, errorMessage, errorTitle);
        }
    }

    /**
     * By default the result kind is ignored and only the error text is passed on, with no title.
     */
    protected void onTaskResult(BaseAsyncTask.ETaskResult result, String errorString)
    {
        notifyStepComplete(errorString, null);
    }

    public ProcessingStep(ProcessingStepObserver observer)
    {
        this.observer = observer;
    }

    private boolean cancelTask()
    {
        return asyncTask.cancel(true);
    }

    public boolean cancel(boolean wait)
    {
        return cancel(wait, this::cancelTask);
    }

    /**
     * The delegate runs only when a task exists, and its return value is the result. With wait
     * true, this polls every 100 ms until the task stops running, ignoring interruptions.
     */
    public boolean cancel(boolean wait, CancelDelegate onCancel)
    {
        boolean onCancelHandled = false;
        if(asyncTask != null)
        {
            onCancelHandled = onCancel.performOnCancel();

            if(wait)
                while (asyncTask != null && asyncTask.isRunning())
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch ( InterruptedException ex ) { }
                }
        }
        return onCancelHandled;
    }
}

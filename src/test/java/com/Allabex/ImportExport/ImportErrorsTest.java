/*
 * Robolectric tests that import KML layers into a map through the Layers helpers and check how
 * each import ends. One test feeds broken files and expects the parse error message and no
 * features. One feeds an empty document that declares a schema and expects a layer with its
 * attribute and no error. One halts a job whose background task never ran. listenForErrors must be
 * registered before an import so that every error broadcast lands in its list, in arrival order.
 */
package com.Allabex.ImportExport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Model.Attribute;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportErrorsTest {
    /**
     * JUnit gives each test a fresh directory for the KML files it writes and removes it
     * afterwards, so file names like cut.kml never collide across tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Registers a receiver on the application's LocalBroadcastManager for DISPLAY_ERROR_MESSAGE
     * and returns the live list that the receiver appends to, so callers read it after their
     * imports.
     */
    private static List<String> listenForErrors() {
        List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the ERROR_MESSAGE_EXTRA extra appends null, which then fails
                // the equality checks against the parse error text.
                errors.add(intent.getStringExtra(JobProcessor.ERROR_MESSAGE_EXTRA));
            }
        }, new IntentFilter(JobProcessor.DISPLAY_ERROR_MESSAGE));
        return errors;
    }

    @Test
    public void malformedFilesEndTheirJobsWithTheParseErrorAndNoFeatures() throws Exception {
        Map map = Layers.startAppWithMap();
        List<String> errors = listenForErrors();
        // The expected message is read from the same string resource the app uses, so the checks
        // hold in any locale.
        String parseError = RuntimeEnvironment.getApplication().getString(R.string.error_import_layer_parse);

        // not well-formed XML
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "cut.kml",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><name>A</name>"));
        // well-formed, but a coordinate that is not a number
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "bad.kml",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Placemark><Point><coordinates>east,47</coordinates></Point></Placemark></Document></kml>"));

        // Two broken files give exactly two broadcasts; any extra message, for example a second
        // error per file, fails this count.
        assertEquals(2, errors.size());
        assertEquals(parseError, errors.get(0));
        assertEquals(parseError, errors.get(1));
        // Only data import jobs are checked, because the app may hold jobs of other types in other
        // states; a failed data import is expected to end in eJobStateUnknown.
        for (ImportJob job : DatabaseHelper.getAll(ImportJob.class)) {
            if (job.importJobType == ImportJob.EImportJobType.eDataImportJob)
                assertEquals(ImportJob.EJobState.eJobStateUnknown, job.state);
        }
        for (PlacemarkFolder layer : DatabaseHelper.getAll(PlacemarkFolder.class)) {
            // A layer is checked if it is tied to any import job or carries the name of a test
            // file without its extension, so a layer made by either import is covered.
            if (layer.importJob != null || "cut".equals(layer.title) || "bad".equals(layer.title)) {
                // The layer title is the assertion message, so a failure names the layer that kept
                // features.
                assertTrue(layer.title, Layers.features(layer).isEmpty());
            }
        }
    }

    @Test
    public void anEmptyLayerImportsWithItsAttributesAndNoError() throws Exception {
        Map map = Layers.startAppWithMap();
        List<String> errors = listenForErrors();

        // The document has a name and a Schema with one bool SimpleField named done, but no
        // Placemark at all.
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "plans.kml",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Plans</name>"
                        + "<Schema id=\"s\"><SimpleField type=\"bool\" name=\"done\"/></Schema></Document></kml>"));

        // The list itself is the message, so an unexpected error shows its text.
        assertTrue(errors.toString(), errors.isEmpty());
        PlacemarkFolder layer = Layers.onlyLayerOf(map);
        assertEquals("Plans", layer.title);
        assertTrue(Layers.features(layer).isEmpty());
        List<Attribute> attributes = Attribute.getAttributesForFolder(layer);
        assertEquals(1, attributes.size());
        assertEquals("done", attributes.get(0).name);
        // The KML bool field type must come out as the Boolean attribute type.
        assertEquals(Attribute.EAttributeType.Boolean, attributes.get(0).getType());
    }

    @Test
    public void anImportStoppedBeforeItsTaskRanEndsItsStep() throws Exception {
        Map map = Layers.startAppWithMap();
        List<Runnable> queued = new ArrayList<>();
        // Handing every AsyncTask to the list instead of an executor means the import's task is
        // queued but never run, so the job stays in the processing state.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(queued::add);
        Layers.importThroughPicker(Layers.openImport(map).get(), Layers.write(temp.getRoot(), "late.kml",
                "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Late</name></Document></kml>"));
        // The first stored job is taken as this import's job.
        ImportJob job = DatabaseHelper.getAll(ImportJob.class).get(0);
        assertEquals(ImportJob.EJobState.eJobStateProcessing, job.state);

        // Halting must be accepted even though the job's task has not started.
        assertTrue(JobProcessor.instance().haltProcessingForJob(job, true));
        Layers.waitForJobs();
        // The job is read again by id so that the check sees the stored state after the halt, not
        // the object fetched before it.
        assertEquals(ImportJob.EJobState.eJobStateUnknown, DatabaseHelper.getForId(ImportJob.class, job.id).state);
    }
}

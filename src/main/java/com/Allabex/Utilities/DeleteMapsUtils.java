package com.Allabex.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.Allabex.Folders.FolderItem;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.Placemark;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Deletes maps and map folders, either after user confirmation or silently in the background.
 */
public class DeleteMapsUtils
{
  public interface DeleteMapListener
  {
    void mapsDeleted();
  }

  /**
   * Folders are walked recursively, so nested maps and subfolders are all deleted and counted in
   * the confirmation.
   */
  public static void deleteMapsAndFolders(Activity ownerActivity, List<FolderItem> folderItems, DeleteMapListener listener)
  {
    Deleter deleter = new Deleter();
    deleter.listener = listener;
    deleter.addFolderItems(folderItems);
    deleter.showConfirmation(ownerActivity);
  }

  /**
   * Deletes the given map in the background for use by automated map import tests.
   */
  public static void deleteMapForAutomatedMapImportTest(Map map)
  {
    DeleteMapsUtils.Deleter deleter = new DeleteMapsUtils.Deleter();
    deleter.addMap(map);
    deleter.deleteInBackground();
    MapListFragment.refreshList();
  }

  /**
   * Deletes the given map in the background because the user has performed an in-application version update
   * for the map.
   */
  public static void deleteMapAfterVersionUpdated(Map map)
  {
    DeleteMapsUtils.Deleter deleter = new DeleteMapsUtils.Deleter();
    deleter.addMap(map);
    deleter.deleteInBackground();
    MapListFragment.refreshList();
  }

  /**
   * Collects the ids to delete and the warning flags. DeleteTask keeps these same lists, so they
   * must not change once a task is started.
   */
  static class Deleter
  {
    private List<UUID> folderIds = new ArrayList<UUID>();
    private List<UUID> mapIds = new ArrayList<UUID>();
    private boolean hasPlacemarks = false;
    private boolean hasLockedLayers = false;
    private DeleteMapListener listener = null;

    final void showConfirmation(final Activity ownerActivity)
    {
      String dialogText;
      String message = "";

      // The count includes maps and folders at every nesting level. Only one warning is shown, and
      // locked layers take precedence over placemarks.
      if (mapIds.size() + folderIds.size() > 1)
      {
        if (hasLockedLayers)
        {
          message = ownerActivity.getResources().getString(R.string.delete_multiple_locked_layers_warning);
        }
        else if (hasPlacemarks)
        {
          message = ownerActivity.getResources().getString(R.string.delete_multiple_map_placemark_warning);
        }

        message += ownerActivity.getResources().getString(R.string.delete_maps_confirmation_message,
                                                          mapIds.size() + folderIds.size());
        dialogText = message;
      }
      else
      {
        //optional popup in case placemarks or locked layers exist
        if (hasLockedLayers)
        {
          message = ownerActivity.getResources().getString(R.string.delete_map_locked_layers_warning);
        }
        else if (hasPlacemarks)
        {
          message = ownerActivity.getResources().getString(R.string.delete_map_placemark_warning);
        }
        message += ownerActivity.getResources().getString(R.string.delete_map_confirmation_message);
        dialogText = message;
      }

      //at this point, we want to have a dialog that will handle deleting the selected maps
      AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
      builder.setTitle(R.string.delete_maps_confirmation_title);
      builder.setMessage(dialogText);
      builder.setIcon(R.drawable.warningyellow);

      // Add the buttons
      builder.setPositiveButton(R.string.ok, null);
      builder.setNegativeButton(R.string.cancel, null);

      final AlertDialog deleteDialog = builder.create();

      //The default behaviour of buttons (positive and negative) is to dismiss the dialog when a button is pressed.
      //But in this case, we are deleting in the background onClick so we don't want the dialog to dismiss just yet.
      //So we setup the onClick here instead of calling setPositiveButton with a click handler
      deleteDialog.setOnShowListener(new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface dialog)
        {
          attachPositiveListener(deleteDialog, ownerActivity, dialog);
        }
      });

      deleteDialog.show();
    }

    /**
     * Getting the button after the dialog is shown means it exists. Setting its listener directly
     * replaces the handler that would dismiss the dialog.
     */
    private void attachPositiveListener(final AlertDialog deleteDialog, final Activity ownerActivity, DialogInterface dialog)
    {
      Button positive = deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE);
      positive.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view)
        {
          startDeletion(deleteDialog, ownerActivity, view);
        }
      });
    }

    private void startDeletion(AlertDialog deleteDialog, Activity ownerActivity, View view)
    {
      // Both buttons are disabled and back-press cancel is turned off so deletion cannot start
      // twice. The dialog stays up until onPostExecute dismisses it.
      deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);

      deleteDialog.setTitle(R.string.deleting);
      deleteDialog.setMessage(ownerActivity.getResources().getString(R.string.this_may_take_a_moment_));
      deleteDialog.setCancelable(false);

      // The thread pool keeps deletion from queuing behind other AsyncTasks on the serial
      // executor.
      new DeleteTask(deleteDialog, folderIds, mapIds, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                                                  (Void)null);
    }

    /**
     * No dialog is used here. The listener is null unless set, as with both callers in this class.
     */
    final void deleteInBackground()
    {
      new DeleteTask(null, folderIds, mapIds, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    /**
     * Each lookup is skipped once its flag is set, so later maps cost fewer queries.
     */
    final void addMap(Map map)
    {
      //add user facing warnings in case map has any placemarks or locked layers
      if (!hasPlacemarks)
      {
        List<Placemark> placemarkList = Placemark.getPlacemarksForMapId(map.mapId);
        if (placemarkList != null && !placemarkList.isEmpty())
        {
          hasPlacemarks = true;
        }
      }
      if (!hasLockedLayers)
      {
        List<PlacemarkFolder> layers = PlacemarkFolder.getAllLayersForMap(map);
        for (PlacemarkFolder layer : layers)
        {
          if (layer.locked)
          {
            hasLockedLayers = true;
            break;
          }
        }
      }
      mapIds.add(map.getFolderItemID());
    }

    /**
     * Depth-first, a folder's contents are added before its own id, so child folders precede their
     * parents in folderIds. Other item types are ignored.
     */
    final void addFolderItems(List<FolderItem> items)
    {
      for (FolderItem item : items)
      {
        if (item.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap)
        {
          addMap((Map)item);
        }
        else if (item.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder)
        {
          addFolderItems(((MapFolder)item).getFolderItems());
          folderIds.add(item.getFolderItemID());
        }
      }
    }

    static class DeleteTask extends BaseAsyncTask<Void, Void>
    {
      private AlertDialog dialog;
      private List<UUID> folderIds;
      private List<UUID> mapIds;
      private DeleteMapListener listener;

      DeleteTask(AlertDialog dialog, List<UUID> folderIds, List<UUID> mapIds, DeleteMapListener listener)
      {
        this.dialog = dialog;
        this.folderIds = folderIds;
        this.mapIds = mapIds;
        this.listener = listener;
      }

      /**
       * Runs on the UI thread before background(). Jobs are paused and halted so no import writes
       * to a map while it is removed.
       */
      @Override
      protected void onPreExecute()
      {
        // Pause the job processor and halt import and placemark jobs for this map
        JobProcessor jobProcessor = JobProcessor.instance();
        jobProcessor.pauseProcessor(true);

        // Halt all import/placemark job processing
        for (UUID mapId : mapIds)
        {
          //get map import job
          ImportJob job = ImportJob.getJobForId(mapId);

          // A job exists only for a map still being imported. Map jobs are keyed by map id, and
          // layer jobs by the layer's folder id.
          if (job != null)
          {
            // Force halt of job
            jobProcessor.haltProcessingForJob(job, true);
          }

          // Get placemark import jobs for this map
          List<PlacemarkFolder> allLayersForMap = PlacemarkFolder.getAllLayersForMapId(mapId);

          for (PlacemarkFolder placemarkFolder : allLayersForMap)
          {
            job = ImportJob.getJobForId(placemarkFolder.folderId);

            if (job != null)
            {
              jobProcessor.haltProcessingForJob(job, true);
            }
          }
        }

        //get map folder import job
        for (UUID folderId : folderIds)
        {
          // Folder import jobs are keyed by the folder id.
          ImportJob job = DatabaseHelper.getForId(ImportJob.class, folderId);

          if (job != null)
          {
            jobProcessor.haltProcessingForJob(job, true);
          }
        }
      }

      @Override
      protected ETaskResult background(Void... params)
      {
        // Runs off the UI thread. Maps are deleted before folders.
        Map.deleteForMapIds(mapIds);
        MapFolder.deleteMapFoldersForIds(folderIds);
        return ETaskResult.SUCCESS;
      }

      @Override
      protected void onPostExecute(ETaskResult result)
      {
        // The listener runs before the dialog is dismissed.
        if (listener != null)
        {
          listener.mapsDeleted();
        }

        if (dialog != null)
        {
          dialog.dismiss();
        }

        // Resumes the processor paused in onPreExecute.
        JobProcessor.instance().pauseProcessor(false);
      }
    }
  }
}

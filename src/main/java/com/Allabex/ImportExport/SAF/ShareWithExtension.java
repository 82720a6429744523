package com.Allabex.ImportExport.SAF;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.Allabex.AllabexMaps;
import com.Allabex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

// This class provides an interface to add "extension" activities to the set that can be chosen for 'sending' a KMZ
// file or something else to.  It relies on all the parameters provided in activities where the class is actually used
//
// The user can also provide a mime type and File to use as data to "Share" to third party apps.
//
public class ShareWithExtension
{
    /**
     * Extra chooser entries. They are appended after the apps found for the share intent.
     */
    private List<LabeledIntent> extensions  = new ArrayList<>();
    private Activity            activity    = null;

    public ShareWithExtension(Activity parentActivity)
    {
        activity = parentActivity;
    }

    public void addExtension(Class activityClass, int tabTitle, int tabImage)
    {
        // Create an intent out of the activity
        Intent intent = new Intent(activity, activityClass);

        // Pass that intent into a labeled intent to use as our 'extension'
        LabeledIntent newIntent = new LabeledIntent(intent, "com.Allabex", tabTitle, tabImage);

        extensions.add(newIntent);
    }

    public void shareFile(String mimeType, File fileToSend)
    {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);

        String subject =  FilenameUtils.getName(fileToSend.toString());

        // Create the URI from the media
        Uri uri = FileProvider.getUriForFile(AllabexMaps.getAppContext(), activity.getString(R.string.allabex_content_provider), fileToSend);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // Find all the apps capable of handling the share intent
        final PackageManager pm = activity.getPackageManager();
        // Handlers are found by MIME type and stream only. The subject and text extras are added
        // to each target below.
        final List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);

        List<LabeledIntent> intents = new ArrayList<>();

        for (int i = 0; i < matches.size(); i++)
        {
            // We have found a file handler, so we can create an intent for that
            final ResolveInfo info = matches.get(i);
            final String packageName = info.activityInfo.packageName;
            final Intent intent = new Intent();

            // Setting the component makes each entry launch that specific activity.
            intent.setComponent(new ComponentName(packageName, info.activityInfo.name));
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.placemarks_export_email_message));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Add the "labled intent" to the list for the chooser
            intents.add(new LabeledIntent(intent, packageName, info.loadLabel(pm), info.getIconResource()));
        }


        for (LabeledIntent ext : extensions)
        {
            intents.add(ext);
        }

        // The first intent becomes the chooser's main target. The remaining handlers and all
        // extensions go in as initial intents.
        Intent chooserIntent = Intent.createChooser(intents.remove(0), activity.getResources().getString(R.string.sending_to_email_and_other_clouds));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new LabeledIntent[intents.size()]));

        // 2001 is the request code for the share chooser
        activity.startActivityForResult(chooserIntent, 2001);
    }

    //
    // Static function to help us determine whether onActivityResult was called from the Share menu
    //
    public static boolean isFromShare(int requestCode)
    {
        return requestCode == 2001;
    }
}

/*
 * Helpers for the Dropbox tests. serveNewFolder starts DropboxServer on a fresh temporary folder,
 * and write and bytes put files into it. link signs in by opening the import-map Dropbox screen,
 * waitFor pumps the main looper until background results arrive, and row finds a list row by its
 * shown name. reset, which the tests run after each case, clears the static Dropbox fields and
 * stops the server.
 */
package com.Allabex.ImportMap.Dropbox;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.Allabex.ImportMap.ImportMapDropboxActivity;
import com.Allabex.R;
import com.dropbox.core.android.AuthActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.DropboxServer;
import standin.ShadowDropboxAuth;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the Dropbox tests: a Dropbox folder served by the stand-in, waiting, and rows of the list. */
final class Cloud {
    private Cloud() {
    }

    /** Serves a fresh temporary folder (the test's Dropbox) and returns it. */
    static File serveNewFolder() throws IOException {
        // Each call makes a new temporary folder; nothing here deletes it.
        File root = Files.createTempDirectory("dropbox-test").toFile();
        DropboxServer.start(root);
        return root;
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        // Parent folders are created first, so a name such as "Maps/Trail map.pdf" also makes the
        // Maps folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // A lowercase pattern: i=0 gives 'a', 1 'h', 2 'o', 3 'v', and 4 gives 'c' since 28 %
            // 26 = 2. It repeats every 26 bytes.
            bytes[i] = (byte) ('a' + (i * 7) % 26);
        }
        return bytes;
    }

    /** Links as a user does: opening a Dropbox screen signs in (stand-in) and its resume keeps the token. */
    static void link() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportMapDropboxActivity.class);
        // setup runs through resume, which is when the screen keeps the token.
        Robolectric.buildActivity(ImportMapDropboxActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(BooleanSupplier condition) {
        // Counted, not timed: Robolectric's clock stands still in the app's (instrumented) classes.
        for (int tries = 0; !condition.getAsBoolean(); tries++) {
            // At most 2000 tries with a 10 ms sleep each, so about 20 seconds of sleeping before
            // it fails.
            if (tries > 2000) {
                throw new AssertionError("timed out");
            }
            // Idling runs everything already posted to the main looper; the sleep gives the
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after the condition holds, so results posted in that moment are handled
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of the Dropbox list showing this name, or null. */
    static View row(RecyclerView list, String name) {
        // The list is measured and laid out at a fixed 480 by 1600 so its children exist; only
        // rows that fit in that height are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Both the file-entry and the folder-name views are checked, so the same call finds
            // files and folders.
            for (int id : new int[]{R.id.dropbox_entry_name, R.id.dropbox_folder_name}) {
                TextView text = child.findViewById(id);
                if (text != null && name.contentEquals(text.getText())) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Drops what the Dropbox classes keep in static fields, and stops the stand-in. */
    static void reset() throws Exception {
        // client is set to null and revokedToken to an empty string, so a test's sign-in does not
        // carry into the next one.
        for (String name : new String[]{"client", "revokedToken"}) {
            Field field = DropboxClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("client") ? null : "");
        }
        AuthActivity.result = null;
        ShadowDropboxAuth.lastToken = null;
        DropboxServer.stop();
    }
}

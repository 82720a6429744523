/*
 * The archive is read in two passes: the first sums the entry sizes, counting unknown sizes as 0,
 * and the second writes the files. The method returns false on an IOException or RuntimeException,
 * on an entry whose path falls outside the destination, or on cancellation, and any files already
 * written stay in place. The task's private hooks are called through reflection.
 */
package standin;

import com.Allabex.Utilities.ZipExtractorTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the native zip extractor: extracts every entry of the archive under the destination
 * folder with java.util.zip, asking the task's checkCancelled between blocks and reporting the
 * bytes done of the archive's uncompressed total through its reportProgress.
 */
@Implements(ZipExtractorTask.class)
public class ShadowZipExtractorTask extends org.robolectric.shadows.ShadowPausedAsyncTask<Object, Object, Object> {

    @RealObject
    private ZipExtractorTask real;

    @Implementation
    protected boolean nativeExtractZipFile(String path, String destination) {
        File root = new File(destination);
        try (ZipFile zip = new ZipFile(path)) {
            long total = 0;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                long size = e.nextElement().getSize();
                total += Math.max(0, size);
            }
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            String rootPath = root.getCanonicalPath() + File.separator;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File out = new File(root, entry.getName());
                if (!out.getCanonicalPath().startsWith(rootPath)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (cancelled()) {
                            return false;
                        }
                        os.write(buffer, 0, n);
                        done += n;
                        progress(done, Math.max(total, done));
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private boolean cancelled() {
        return (Boolean) call("checkCancelled", new Class<?>[0]);
    }

    private void progress(long done, long total) {
        call("reportProgress", new Class<?>[]{long.class, long.class}, done, total);
    }

    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = ZipExtractorTask.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(real, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

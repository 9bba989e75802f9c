/*
 * Stand-in for UpdateEngine of the de.vxart.zipupdate library (JZipUpdate), which no registry
 * serves. Written from the launcher's calls: it brings each local archive up to the one at its
 * location by downloading the whole file over it, and reports the progress to its listeners
 * (a MultiProgressDialog also gets the progress over all archives).
 */
package de.vxart.zipupdate;

import de.vxart.zipupdate.ui.MultiProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Each archive is downloaded into a ".tmp" file beside it, its ZipFile closed, and the download
 * moved over it; listeners get init with the content length (-1 when URLConnection doesn't know
 * it), running byte totals, then finish, while each MultiProgressDialog's overall listener counts
 * finished archives.
 */
public class UpdateEngine
{
    private final List<ProgressListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgressListener listener)
    {
        listeners.add(listener);
    }

    public void removeProgressListener(ProgressListener listener)
    {
        listeners.remove(listener);
    }

    public void update(ZipFile[] archives, UpdateLocation[] locations, String[] messages) throws IOException
    {
        for (ProgressListener listener : overallListeners())
            listener.init("Updating", 0, archives.length);
        for (int i = 0; i < archives.length; i++)
        {
            File local = new File(archives[i].getName());
            File download = new File(local.getPath() + ".tmp");
            URLConnection connection = locations[i].getUrl().openConnection();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download))
            {
                for (ProgressListener listener : listeners)
                    listener.init(messages[i], 0, connection.getContentLength());
                byte[] buffer = new byte[8192];
                int done = 0;
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    for (ProgressListener listener : listeners)
                        listener.update(done);
                }
            }
            archives[i].close();
            Files.move(download.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (ProgressListener listener : listeners)
                listener.finish();
            for (ProgressListener listener : overallListeners())
                listener.update(i + 1);
        }
        for (ProgressListener listener : overallListeners())
            listener.finish();
    }

    private List<ProgressListener> overallListeners()
    {
        List<ProgressListener> overall = new ArrayList<>();
        for (ProgressListener listener : listeners)
            if (listener instanceof MultiProgressDialog)
                overall.add(((MultiProgressDialog) listener).getOverallProgressListener());
        return overall;
    }
}

/*
 * Stand-in for UpdateLocation of the de.vxart.zipupdate library (JZipUpdate), which no
 * registry serves. Written from the launcher's calls: where the current copy of an archive is.
 */
package de.vxart.zipupdate;

import java.net.URL;

public class UpdateLocation
{
    private final URL url;

    public UpdateLocation(URL url)
    {
        this.url = url;
    }

    public URL getUrl()
    {
        return url;
    }
}

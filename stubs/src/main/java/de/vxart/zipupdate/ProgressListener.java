/*
 * Stand-in for ProgressListener of the de.vxart.zipupdate library (JZipUpdate), which no
 * registry serves. Written from the launcher's calls: the progress of one task.
 */
package de.vxart.zipupdate;

public interface ProgressListener
{
    void init(String message, int min, int max);

    void update(int value);

    void finish();
}

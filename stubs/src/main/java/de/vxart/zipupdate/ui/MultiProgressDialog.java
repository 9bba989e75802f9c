/*
 * Stand-in for ui.MultiProgressDialog of the de.vxart.zipupdate library (JZipUpdate), which no
 * registry serves. Written from the launcher's calls: a window that is the progress listener of
 * the archive being updated and hands out a second listener for the progress over all archives.
 * The listeners may be called from any thread.
 */
package de.vxart.zipupdate.ui;

import de.vxart.zipupdate.ProgressListener;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Each listener call is queued to the Swing event thread with invokeLater, so the bars change
 * there in call order; the window's own calls drive the labelled upper bar, and the calls to
 * getOverallProgressListener's listener drive the unlabelled lower bar. Closing the window does
 * nothing.
 */
public class MultiProgressDialog extends JFrame implements ProgressListener
{
    private final ProgressListener current;
    private final ProgressListener overall;

    public MultiProgressDialog(String title)
    {
        super(title);
        JLabel label = new JLabel(" ");
        JProgressBar currentBar = new JProgressBar();
        JProgressBar overallBar = new JProgressBar();
        current = new BarListener(currentBar, label);
        overall = new BarListener(overallBar, null);
        JPanel panel = new JPanel(new GridLayout(3, 1, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(label);
        panel.add(currentBar);
        panel.add(overallBar);
        setContentPane(panel);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setSize(400, 140);
        setLocationRelativeTo(null);
    }

    public ProgressListener getOverallProgressListener()
    {
        return overall;
    }

    @Override
    public void init(String message, int min, int max)
    {
        current.init(message, min, max);
    }

    @Override
    public void update(int value)
    {
        current.update(value);
    }

    @Override
    public void finish()
    {
        current.finish();
    }

    private static class BarListener implements ProgressListener
    {
        private final JProgressBar bar;
        private final JLabel label;

        BarListener(JProgressBar bar, JLabel label)
        {
            this.bar = bar;
            this.label = label;
        }

        @Override
        public void init(String message, int min, int max)
        {
            SwingUtilities.invokeLater(() -> {
                if (label != null)
                    label.setText(message);
                bar.setMinimum(min);
                bar.setMaximum(max);
                bar.setValue(min);
            });
        }

        @Override
        public void update(int value)
        {
            SwingUtilities.invokeLater(() -> bar.setValue(value));
        }

        @Override
        public void finish()
        {
            SwingUtilities.invokeLater(() -> bar.setValue(bar.getMaximum()));
        }
    }
}

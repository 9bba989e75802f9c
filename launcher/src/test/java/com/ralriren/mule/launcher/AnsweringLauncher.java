package com.ralriren.mule.launcher;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Test support: runs the launcher (in a child JVM) and answers its question with Yes, as a user would
public class AnsweringLauncher
{
    public static void main(String[] args)
    {
        Thread answer = new Thread(() -> answer(JOptionPane.YES_OPTION));
        answer.setDaemon(true);
        answer.start();
        Launcher.main(args);
    }

    // waits for an option pane to show and closes it with the given answer
    static JOptionPane answer(int value)
    {
        while (true)
        {
            for (Window window : Window.getWindows())
            {
                if (!(window instanceof JDialog) || !window.isShowing())
                    continue;
                Container content = ((JDialog) window).getContentPane();
                if (content.getComponentCount() > 0 && content.getComponent(0) instanceof JOptionPane)
                {
                    JOptionPane pane = (JOptionPane) content.getComponent(0);
                    SwingUtilities.invokeLater(() -> pane.setValue(value));
                    return pane;
                }
            }
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }
}

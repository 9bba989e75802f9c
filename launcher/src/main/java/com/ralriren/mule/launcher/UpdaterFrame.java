package com.ralriren.mule.launcher;

import javax.swing.JOptionPane;

import de.vxart.zipupdate.ui.MultiProgressDialog;

// asks the user whether to update; shown, with the download's progress, only when the user agrees
public class UpdaterFrame extends MultiProgressDialog
{
    public UpdaterFrame(String currentBuild, String newBuild)
    {
        super(MuleProperties.gameName + " Updater");
        int answer = JOptionPane.showConfirmDialog(null,
                "A new version of " + MuleProperties.gameName + " is available (build " + currentBuild + " -> " + newBuild + ").\nDownload it now?",
                MuleProperties.gameName, JOptionPane.YES_NO_OPTION);
        if (answer == JOptionPane.YES_OPTION)
            setVisible(true);
    }
}

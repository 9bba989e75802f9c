package com.ralriren.mule.frame;

import javax.swing.JMenuBar;

/**
 * Window menu bar.
 */
public class MenuBar extends JMenuBar {
}

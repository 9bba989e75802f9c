/*
 * An empty borderless Swing window that adds nothing to JWindow.
 */
package com.ralriren.mule.launcher;

import javax.swing.JWindow;

public class SplashScreen extends JWindow
{
}

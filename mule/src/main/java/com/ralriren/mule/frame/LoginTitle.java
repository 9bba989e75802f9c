/*
 * Shows the splash image: the constructor reads it through ResourceLoader, wrapping any
 * IOException in MuleException, and paint draws the image at the origin.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.MuleException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.newdawn.slick.util.ResourceLoader;

/**
 * Splash Screen.
 */
public class LoginTitle extends JComponent {

    private static final long serialVersionUID = 1L;

    private BufferedImage titleImage;

    public LoginTitle() throws MuleException {
        try {
            titleImage = ImageIO.read(ResourceLoader.getResource("frame/splash.png"));
        }
        catch (IOException e) {
            throw new MuleException(e);
        }

        // Preferred size follows the image, so a different splash file resizes the component.
        int width = titleImage.getWidth();
        int height = titleImage.getHeight();
        setPreferredSize(new Dimension(width, height));
    }

    @Override
    public void paint(Graphics g) {
        g.drawImage(titleImage, 0, 0, null);
    }
}

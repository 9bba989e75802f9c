/*
 * A sprite sheet laid out as one horizontal strip of equal-width frames, drawn one frame at a time
 * at (x, y). setFrames picks the sequence of strip columns to cycle through. update advances
 * through that sequence by elapsed time, and draw blits the column that the current entry names.
 * Both update and draw index frames, so setFrames must be called first.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.view.ViewProperties;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.newdawn.slick.util.ResourceLoader;

public class Sprite
{
    public BufferedImage image;
    public int x = 0, y = 0;

    public final int width;
    public final int height;
	public final int numFrames;
    public int duration = 100;
    public int frame = 0;
	private int frameTime = 0;

    private int[] frames;
	
	public Sprite(String resource, int frameWidth, int frameHeight) throws IOException
	{
        width = frameWidth;
        height = frameHeight;
		image = ImageIO.read(ResourceLoader.getResource(resource));

        // The division truncates: a 200-pixel strip with 48-pixel frames gives 4 frames.
        numFrames = image.getWidth(null) / frameWidth;
	}

	public void update(int delta)
	{
		frameTime += delta;
		// Whole durations elapsed advance the frame and the remainder carries over. With duration
		// 100, frameTime 40 and delta 250, the total is 290, so the frame advances 2 steps and 90
		// is kept.
		int newFrames = frameTime / duration;
		frameTime %= duration;
		frame = (frame + newFrames) % frames.length;
	}

    public void swapColors(int defaultColor)
    {
        int[] defaultAvatar = ViewProperties.get().avatarSrcARGB;
        int[] newAvatar = ViewProperties.get().avatarDestARGB[defaultColor];
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int pixel = image.getRGB(x, y);
                // A pixel equal to the p-th source color is replaced by the p-th color of the
                // chosen palette. The break stops after the first match, so each pixel is replaced
                // at most once.
                for (int p = 0; p < defaultAvatar.length; p++)
                {
                    if (pixel == defaultAvatar[p])
                    {
                        image.setRGB(x, y, newAvatar[p]);
                        break;
                    }
                }
            }
        }
    }

	public void draw(Graphics g)
	{
        int f = frames[frame];
		g.drawImage(image, x, y, x + width, y + height, f * width, 0, (f + 1) * width, height, null);
	}

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setPos(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
	
	public void setFrames(int[] frames)
	{
		this.frames = frames;
		this.frame = 0;
		this.frameTime = 0;
	}
}

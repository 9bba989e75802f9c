/*
 * Decodes an image file's raw pixel data once and then builds any number of recoloured Slick
 * images from it. Each createImage call swaps listed source colours for their replacements and can
 * turn one key colour transparent. The result uses nearest-neighbour filtering.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.ImageBuffer;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.opengl.ImageDataFactory;
import org.newdawn.slick.opengl.InternalTextureLoader;
import org.newdawn.slick.opengl.LoadableImageData;
import org.newdawn.slick.util.ResourceLoader;

public class PaletteImage {

	private String path;

	private LoadableImageData imageData;

	private ByteBuffer buffer;
	
	public PaletteImage(String path) throws SlickException {
		try {
			this.path = path;
			
			imageData = ImageDataFactory.getImageDataFor(path);
			InputStream in = ResourceLoader.getResourceAsStream(path);
			try {
				// The buffer is kept for the object's lifetime, and each createImage call reads it
				// again from the start.
				buffer = imageData.loadImage(in,false,null);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new SlickException(e.toString());
		}
	}
	
	public Image createImage(Color[] colorMap) throws SlickException, MuleException {
		// Magenta is the default transparency key.
		return createImage(colorMap,Color.magenta);
	}
	
	/**
	 * colorMap holds pairs of source and replacement colors.
	 * Pixels matching alphaColor become transparent.
	 */
	public Image createImage(Color[] colorMap, Color alphaColor) throws SlickException, MuleException {
		buffer.rewind();
		int w = imageData.getWidth();
		int h = imageData.getHeight();
		// Only 32-bit data is read as RGBA; any other depth is read as 3 bytes per pixel with full
		// opacity.
		boolean hasAlpha = imageData.getDepth()==32;

		// Decoded rows are padded to a power-of-two texture width. With 100 pixels per row,
		// texWidth is 128, so an RGB row starts every 384 bytes and the rest of the padding is
		// skipped.
		int texWidth = InternalTextureLoader.get2Fold(w);
		int bytes = hasAlpha?4:3;
		ImageBuffer dstImage = new ImageBuffer(w,h);
		
		for(int y=0;y<h;y++) {
			buffer.position(y*texWidth*bytes);
			
			for(int x=0;x<w;x++) {
				int r = 0xFF & buffer.get();
				int g = 0xFF & buffer.get();
				int b = 0xFF & buffer.get();
				int a = hasAlpha?(0xFF & buffer.get()):255;
				// Fully transparent pixels keep their stored colour and are never remapped or
				// keyed.
				if(a>0) {
					if(alphaColor==null || alphaColor.getRed()!=r || alphaColor.getGreen()!=g || alphaColor.getBlue()!=b) {
						// Even indices hold source colours and the next odd index holds its
						// replacement. Only RGB is compared, the first matching pair wins, and an
						// odd-length map would read past the array end on a match of its last
						// entry.
						for(int i=0;i<colorMap.length;i+=2) {
							Color src = colorMap[i];
							if(src.getRed()==r && src.getGreen()==g && src.getBlue()==b) {
								Color dst = colorMap[i+1];
								r = dst.getRed();
								g = dst.getGreen();
								b = dst.getBlue();
								break;
							}
						}
					} else {
						a = 0;
					}
				}
				dstImage.setRGBA(x, y, r, g, b, a);
			}
		}

		Image image = dstImage.getImage(Image.FILTER_NEAREST);
		if(image==null || image.getTexture()==null)
			throw new MuleException("Couldn't create palette image\n"+path+
					"\n("+dstImage.getTexWidth()+"x"+dstImage.getTexHeight()+")");
		return image;
	}
	
	public int getWidth() {
		return imageData.getWidth();
	}
	
	public int getHeight() {
		return imageData.getHeight();
	}
	
}

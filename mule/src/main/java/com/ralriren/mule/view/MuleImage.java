package com.ralriren.mule.view;

import org.newdawn.slick.Color;
import org.newdawn.slick.Image;
import org.newdawn.slick.SlickException;

public class MuleImage extends Image {
	/**
	 * Loads without flipping and with nearest filtering. A null colour means no transparent key.
	 */
	public MuleImage(String ref) throws SlickException {
		this(ref, null);
	}

	public MuleImage(String ref, Color c) throws SlickException {
		super(ref,false,FILTER_NEAREST, c);
		// using FILTER_NEAREST for sharp pixel image even when scaling.
	}
}

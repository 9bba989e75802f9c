package com.ralriren.mule.frame;

import java.awt.Color;

public class FrameUtil {

	/**
	 * Transform java.awt.Color to an hexadecimal RGB value
	 * 
	 * @param color
	 * @return RGB representation of the color
	 */
	public static String toHexRGB(Color color){
		String hex = Integer.toHexString(color.getRGB());
		// Drops the alpha byte of getRGB: opaque red "ffff0000" becomes "ff0000".
		return hex.substring(2, hex.length());
	}
	
}

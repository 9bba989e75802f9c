package com.ralriren.mule.view;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.newdawn.slick.Image;
import org.newdawn.slick.SpriteSheet;

/**
 * A SpriteSheet's image is an OpenGL texture, so this needs a display (run under Xvfb) and the
 * LWJGL natives on java.library.path.
 */
public class MuleSpriteSheetFontTest {

	@BeforeClass
	public static void createDisplay() throws Exception {
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create();
	}

	@AfterClass
	public static void destroyDisplay() {
		Display.destroy();
	}

	@Test
	public void widthIsTheAdvanceTimesTheLength() throws Exception {
		MuleSpriteSheetFont font = new MuleSpriteSheetFont(new SpriteSheet(new Image(16 * 8, 32 * 6), 16, 32), ' ');
		font.setCharWidth(15);
		assertEquals(15 * 10, font.getWidth("CONNECTING"));
	}
}

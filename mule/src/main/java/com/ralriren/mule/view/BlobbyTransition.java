package com.ralriren.mule.view;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.opengl.renderer.Renderer;
import org.newdawn.slick.opengl.renderer.SGL;
import org.newdawn.slick.util.MaskUtil;

/**
 * Reveals the second view through random circles that grow inside a stencil mask over the first.
 * The transition completes after 0.5 s, and because the timer and finish flag never reset, an
 * instance runs only once.
 */
public class BlobbyTransition extends Transition {
	
    protected static SGL GL = Renderer.get();

    /** Signals that the transition is complete */
    private boolean finish;
    
    /** Blob array for the transition */
    private ArrayList<Blob> blobs = new ArrayList<Blob>();
    
    /** Time after which the transition is done */
    private float timer = 0.5f;
    
    /** Amount of blobs */
    private int blobCount = 8;
    
    /** The bounding box */
    private float x, y, width, height;
    
    public static BlobbyTransition createPlayAreaTransition(){
    	
    	// Bounding box of the play area: origin 10,10, size 620 by 360.
    	ViewProperties view = ViewProperties.get();
    	return new BlobbyTransition(view.playAreaX, view.playAreaY, view.playAreaWidth, view.playAreaHeight);

    }
    
	public BlobbyTransition(float x, float y, float width, float height){
		super();
		this.x = x; this.y = y;
		this.width = width; this.height = height;
	}

	@Override
	public boolean isComplete() {
		return finish;
	}

	@Override
	public void update(float deltaTime) {
		if (finish)
			return;

		// Blobs are created on the first update, so their positions are drawn at random when the
		// transition starts.
		if (blobs.size() == 0) {
			for (int i = 0; i < blobCount; ++i) {
				blobs.add(new Blob(x,y,width,height));
			}
		}

		for (int i = 0; i < blobs.size(); ++i) {
			blobs.get(i).update(deltaTime);
		}

		timer -= deltaTime;
		// Blobs grow at 500 to 800 px per second, reaching radii of 250 to 400 px by the time the
		// transition finishes.
		if (timer < 0) {
			finish = true;
		}
	}

	@Override
	void draw(Transitionable first, Transitionable second, Graphics g) {
		if (finish) {
			second.draw();
		} else {
			// The blobs define the mask. The first view is drawn outside the blobs and the second
			// inside them.
			MaskUtil.defineMask();
			for (int i = 0; i < blobs.size(); ++i) {
				blobs.get(i).render(g);
			}
			MaskUtil.finishDefineMask();
			MaskUtil.drawOffMask();
			first.draw();
			MaskUtil.drawOnMask();
			second.draw();
			// hack the depth rendering
			GL11.glDepthMask(false);
			GL11.glDisable(GL11.GL_DEPTH_TEST);
		}
	}

	private static class Blob {
		/** The x location of the blob */
		private float x;
		/** The y location of the blob */
		private float y;
		/** The rate at which the blob grows */
		private float growSpeed;
		/** The radius of the blob */
		private float rad;

		/**
		 * Create a new blob at a random position inside the bounding box
		 * 
		 * @param x
		 *            The left edge of the bounding box
		 * @param y
		 *            The top edge of the bounding box
		 * @param width
		 *            The width of the bounding box
		 * @param height
		 *            The height of the bounding box
		 */
		public Blob(float x, float y, float width, float height) {
			// Centers are uniform inside the box, and the radius starts at 0.
			this.x = x + (float) (Math.random() * width);
			this.y = y + (float) (Math.random() * height);
			this.growSpeed = (float) (500 + (Math.random() * 300));
		}

		/**
		 * Update the blob
		 * 
		 * @param deltaTime
		 *            The amount of time that has passed
		 */
		public void update(float deltaTime) {
			rad += (growSpeed * deltaTime);
		}

		/**
		 * Render the blob to the graphics context
		 * 
		 * @param g
		 *            The graphics context to render to
		 */
		public void render(Graphics g) {
			g.fillOval(x - rad, y - rad, rad * 2, rad * 2);
		}
	}
}

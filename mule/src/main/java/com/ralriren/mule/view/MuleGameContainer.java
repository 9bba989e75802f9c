/*
 * Hosts one game session on an LWJGL display that is either embedded in the frame's game canvas or
 * shown in its own window, and switches it between windowed and scaled fullscreen modes. The
 * constructor creates the display and GL state once. Each session then calls setup, then init,
 * then run, then release, and destroy ends the display. Other threads never touch GL: they queue
 * Runnables through invokeLater, and the game-loop thread drains that queue. The running and
 * stopped flags are volatile so other threads can poll or stop the loop. The run loop uses a fixed
 * update rate paced against wall-clock time, with rendering in between.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.MuleException;
import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.frame.MetaFrame;
import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.sound.SoundPlayer;

import java.io.IOException;
import java.nio.IntBuffer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.Music;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.opengl.InternalTextureLoader;
import org.newdawn.slick.opengl.renderer.Renderer;
import org.newdawn.slick.opengl.renderer.SGL;
import org.newdawn.slick.util.Log;

/**
 * MuleGameContainer contains a MuleGame instance to be run within a Canvas.
 * 
 */
public class MuleGameContainer {
	/**
	 * Shared logger for the whole game, not only for this class.
	 */
	static Logger logger = Logger.getLogger("mule");

	private MuleGame muleGame;

	private MetaFrame metaFrame;

	private GameInfo gameInfo;

	private UserInfo userInfo;

	/**
	 * True from construction until init, and again after release, so other threads can tell
	 * whether a session is active.
	 */
	private volatile boolean stopped;

	private boolean soundOn;

	/**
	 * Cleared by stop, release or a close request, which ends the run loop at its next check.
	 */
	private volatile boolean running;

	/**
	 * Filled from the game when it asks to close, and reset to null by each init.
	 */
	private String closeString;

	private DisplayMode originalDisplayMode;

	private DisplayMode windowedDisplayMode;

	/**
	 * Guarded by its own monitor and drained on the loop thread by processEventQueue.
	 */
	private ArrayList<Runnable> eventQueue;

	/**
	 * False after init, so the first rendered frame of each session reapplies windowed mode once.
	 */
	private boolean macSetWindowedMode;

	private Graphics graphics;

	/**
	 * Counts updates from frames that needed more than one update; logSkippedFrames logs it and
	 * resets it.
	 */
	private int skippedFrames;

	public MuleGameContainer(String title, MetaFrame metaFrame) throws MuleException, SlickException {
		logger.info("LWJGL Version: "+Sys.getVersion());
		logger.info("Desktop Display Mode: "+Display.getDesktopDisplayMode());
		logger.info("Current Display Mode: "+Display.getDisplayMode());
		logger.info("Display Adapter: "+Display.getAdapter());
		logger.info("Display Driver: "+Display.getVersion());

		this.muleGame = new MuleGame(title);
		this.metaFrame = metaFrame;
		this.eventQueue = new ArrayList<Runnable>();

		// The desktop mode is read before any change, so setVSync and setFullscreen can use the
		// monitor's real refresh rate and depth.
		originalDisplayMode = Display.getDesktopDisplayMode();
		windowedDisplayMode = new DisplayMode(ViewProperties.get().REFERENCE_VIEW_WIDTH, ViewProperties.get().REFERENCE_VIEW_HEIGHT);

		try {
			setParent(metaFrame);
			Display.setDisplayModeAndFullscreen(windowedDisplayMode);
		} catch (Throwable ex) {
			throw new MuleException(ex);
		}
		Display.setTitle(title);

		setVSync();
		
		stopped = true;
		soundOn = true;
		running = false;
		
		logger.info("Setting pixel format");
		// Display.create failures are only logged inside the privileged block; the isCreated check
		// below turns them into the user-facing error.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					PixelFormat pixelFormat = new PixelFormat();
					logger.info("Pixel format: Samples="+pixelFormat.getSamples()+" Alpha="+pixelFormat.getAlphaBits()+" Depth="+pixelFormat.getDepthBits()+" Stencil="+pixelFormat.getStencilBits());
					Display.create(pixelFormat);
				} catch(Exception ex) {
					logger.severe(ex.getMessage());
				}
				return null;
			}
		});
		
		if(!Display.isCreated())
			throw new MuleException("Failed to initialize LWJGL Display.\n" +
					"Please update your video card drivers.\n" +
					"More information at "+Properties.mule.masterServerUrl+"/faq.");

		logger.info("GL Vendor: "+GL11.glGetString(GL11.GL_VENDOR));
		logger.info("GL Renderer: "+GL11.glGetString(GL11.GL_RENDERER));
		logger.info("GL Version: "+GL11.glGetString(GL11.GL_VERSION));
		IntBuffer maxTextureSize = BufferUtils.createIntBuffer(16);
		GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE, maxTextureSize);
		logger.info("GL Max Texture Size: "+maxTextureSize.get(0));

		SGL renderer = Renderer.get();
		renderer.initDisplay(ViewProperties.get().REFERENCE_VIEW_WIDTH, ViewProperties.get().REFERENCE_VIEW_HEIGHT);
		graphics = new Graphics(ViewProperties.get().REFERENCE_VIEW_WIDTH, ViewProperties.get().REFERENCE_VIEW_HEIGHT);
		setOrthoProjection();

		logger.info("Display finished");
	}

	private void setOrthoProjection() {
		GL11.glMatrixMode(GL11.GL_PROJECTION);
		GL11.glLoadIdentity();
		// Bottom is the reference height and top is 0, so y grows downward from a top-left origin
		// in reference-view pixels.
		GL11.glOrtho(0, ViewProperties.get().REFERENCE_VIEW_WIDTH, ViewProperties.get().REFERENCE_VIEW_HEIGHT, 0, 1, -1);
		GL11.glMatrixMode(GL11.GL_MODELVIEW);
	}
	
	private void setVSync() {
		boolean vsync;
		int vsyncSetting = Settings.get().vsync;
		// A setting of 0 forces vsync off and 1 forces it on. Any other value enables vsync only
		// when the desktop refresh rate equals the target update rate.
		if(vsyncSetting==0) {
			vsync = false;
		} else if(vsyncSetting==1) {
			vsync = true;
		} else {
			vsync = originalDisplayMode.getFrequency()==Properties.mule.framesPerSecond;
		}
		logger.info("Setting vsync: "+vsync);
		Display.setVSyncEnabled(vsync);
	}

	/**
	 * Turns sound on/off
	 */
	public void setSoundOn(final boolean soundOn) {
		// The flag changes at once, but the SoundPlayer change is queued to run on the game-loop
		// thread.
		this.soundOn = soundOn;
		invokeLater(new Runnable() {
			public void run() {
				SoundPlayer.get().setSoundsOn(soundOn);
			}
		});
	}

	/**
	 * @return <code>true</code> if sound turned on
	 */
	public boolean isSoundOn() {
		return soundOn;
	}

	/**
	 * Does not process the event queue.
	 */
	public void setup(GameInfo gameInfo, UserInfo userInfo) {
		this.gameInfo = gameInfo;
		this.userInfo = userInfo;
	}

	/**
	 * Shows a loading screen and initializes the game.
	 * Requires setup().
	 */
	public void init(MasterClient masterClient) throws MuleException {
		logger.info("*** Starting Game ***");
		// This check guards init, the only place the value is used.
		if(userInfo==null)
			throw new MuleException("Game can't start without User Info.");
		closeString = null;
		stopped = false;

		logger.info("Display: Created="+ Display.isCreated() + " Active=" + Display.isActive() +
				" Visible=" + Display.isVisible());

		try {
			logger.info("Making display the current GL context");
			// A failure here is logged and startup goes on.
			Display.makeCurrent();
		} catch (LWJGLException e) {
			logger.log(Level.SEVERE, e.toString(), e);
		}
		// Drawing and presenting the loading text three times puts it in every buffer the display
		// may cycle through, so no stale frame shows while the game loads.
		for(int i=0;i<3;i++) {
			GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			getGraphics().setAntiAlias(false);
			getGraphics().setColor(Color.white);
			getGraphics().drawString("LOADING ...",20,20);
			Display.update();
		}

		// A 16-bit display mode switches the texture loader to 16-bit textures before the game
		// loads any images.
		if(Display.getDisplayMode().getBitsPerPixel()==16) {
			logger.info("Using 16 bit textures");
			InternalTextureLoader.get().set16BitMode();
		}

		muleGame.init(this, gameInfo, userInfo, masterClient);

		// metaFrame may be null at this point, so listener registration and focus are skipped
		// without it.
		if(this.metaFrame!=null) {
			muleGame.getController().addListener(metaFrame);
			metaFrame.focusDefaultComponent();
		}

		macSetWindowedMode = false;
	}

	/**
	 * Keeps the display responsive and drains queued events while no game loop is running.
	 */
	public void standBy() {
		Display.update();
		processEventQueue();
	}

	/**
	 * Requires init().
	 * Runs the game loop until the game is closed or stopped.
	 */
	public void run() throws MuleException {
		long framesPerSecond = Properties.mule.framesPerSecond;
		long updates = 0;

		long renders = 0;
		skippedFrames = 0;

		try {
			// Two swaps present both buffers before the first timed frame.
			Display.swapBuffers();
			Display.swapBuffers();
		} catch (LWJGLException e) {
			throw new MuleException(e.getMessage());
		}

		running = true;

		long startTime = System.currentTimeMillis()-1;
		
		long lastFPStime = startTime;
		while(running) {
			processEventQueue();

			int updatesThisRenderFrame = 0;
			
			// If the loop has fallen a full second behind schedule, the clock and update count
			// restart instead of running a burst of catch-up updates.
			if(System.currentTimeMillis()-startTime>=(1000+(updates*1000)/framesPerSecond)) {
				Log.info("Too much real time passed since last frame. Breaking sync with real time.");
				startTime = System.currentTimeMillis()-1;
				updates = 0;
			}
			
			// Update n is due at n*1000/framesPerSecond ms after startTime. For example, at 50
			// updates per second, update 10 is due at 200 ms, and if 245 ms have passed, updates
			// 10, 11 and 12 (due at 200, 220 and 240 ms) all run before the next render.
			while((System.currentTimeMillis()-startTime)>=(updates*1000)/framesPerSecond) {
				update();
				updatesThisRenderFrame++;
				updates++;
				// A close request ends run right away without a final render, keeping the game's
				// reason in closeString.
				if(muleGame.closeRequested()) {
					closeString = muleGame.getCloseString();
					running = false;
					return;
				}
				
				// The check comes after the increment, so at most six updates run per rendered
				// frame, and any remaining lag carries over to later frames.
				if(updatesThisRenderFrame>5) {
					break; // prevent accumulation
				}
			}

			// Zero updates means the sleep loop below returned before the next update was due.
			if(updatesThisRenderFrame==0) {
				logger.severe("Ignored update");
			} else {
				if(updatesThisRenderFrame>1) {
					skippedFrames += updatesThisRenderFrame;
					if(skippedFrames>1000) {
						logSkippedFrames();
					}
				}
			}
			
			renders++;
			long timeSinceLastFPS = System.currentTimeMillis()-lastFPStime;
			// FPS is renders*1000/elapsed, rounded. For example, 118 renders in 1970 ms gives
			// 59.9, shown as 60. The ping display is refreshed on the same one-second tick.
			if(timeSinceLastFPS>=1000) {
				metaFrame.setFpsCounter((int) Math.round((double)(renders*1000)/timeSinceLastFPS));
				lastFPStime = System.currentTimeMillis();
				renders = 0;
				int roundtripTime = muleGame.getController().getClient().getRoundtripTime();
				metaFrame.setPing(roundtripTime);
			}

			render();

			try {
				Display.swapBuffers();
			} catch (LWJGLException e) {
				throw new MuleException(e.getMessage());
			}
			
			if(!macSetWindowedMode) {
				setWindowedMode();
				macSetWindowedMode = true;
			}
			
			// Key code 10 forces windowed mode after any render.
			if(muleGame.getInput().isPressed(10)) {
				setWindowedMode();
			}
			
			// Sleeps in 1 ms steps until the next update is due, while still draining queued
			// events and letting the game idle.
			while((System.currentTimeMillis()-startTime) < (updates*1000)/framesPerSecond) {
				idle();
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
	
	private void processEventQueue() {
		// Runnables run on the loop thread while the queue lock is held, so callers of invokeLater
		// block until the whole batch finishes.
		synchronized(eventQueue) {
			for(Runnable runnable:eventQueue) {
				runnable.run();
			}
			eventQueue.clear();
		}
		// The lobby refresh runs on every call, even when the queue was empty.
		metaFrame.refreshLobby();
	}
	
	/**
	 * Requires run.
	 * Closes the game and returns to windowed mode.
	 */
	public void release() {
		logger.info("Closing game.");
		
		GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		getGraphics().setColor(Color.white);
		getGraphics().drawString("DISCONNECTING ...",20,20);
		// One update presents the disconnect notice before closing the game, which may block.
		Display.update();
		
		try {
			muleGame.close();
		} catch (IOException e) {
			e.printStackTrace(); // can't handle
		}

		running = false;
		stopped = true;

		// A session that ends in fullscreen hands the display back in windowed mode.
		if(Display.isFullscreen()) {
			setWindowedMode();
		}
		
		System.gc();
		logger.info("*** Game Over ***");
	}

	/**
	 * @return Why the last game closed
	 */
	public String getCloseString() {
		return closeString;
	}
	
	/**
	 * Updates the current game.
	 */
	private void update() {
		// Window messages and music streaming are serviced once per fixed update, not once per
		// render.
		Display.processMessages();
		Music.poll(16);

		// Key code 5 toggles fullscreen.
		if(muleGame.getInput().isPressed(5)) {
			setFullscreen(!Display.isFullscreen());
		}

		muleGame.update();
	}

	/**
	 * Renders the current game.
	 */
	private void render() {
		muleGame.render();
	}

	private void idle() {
		processEventQueue();
		muleGame.idle();
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean hasStopped() {
		return stopped;
	}

	private void invokeLater(Runnable runnable) {
		synchronized(eventQueue) {
			eventQueue.add(runnable);
		}
	}

	public void sendChatMessage(final String msg) {
		// Chat, kick and settings changes are queued for the loop thread. Each is dropped silently
		// if the game is already closed when the queue runs.
		invokeLater(new Runnable() {
			public void run() {
				if(!muleGame.isClosed()) {
					muleGame.getController().sendChatMessage(msg);
				}
			}
		});
	}

	public void kick(final int userNumber) {
		invokeLater(new Runnable() {
			public void run() {
				if(!muleGame.isClosed()) {
					muleGame.getController().kick(userNumber);
				}
			}
		});
	}

	public void settingsChanged(final Settings oldSettings, final Settings newSettings) {
		invokeLater(new Runnable() {
			public void run() {
				if(!muleGame.isClosed()) {
					muleGame.getController().settingsChanged(oldSettings, newSettings);
				}
			}
		});
	}

	/**
	 * Orders by height error first, then aspect ratio error,
	 * then by width.
	 */
	private class MuleDisplayMode implements Comparable<MuleDisplayMode> {
		public DisplayMode mode;
		public int scale;
		public int heightError;
		public float aspectError;

		public MuleDisplayMode(DisplayMode mode) {
			this.mode = mode;
			
			// Integer division gives the largest whole multiple that fits. For example, with a
			// reference height of 200, a 1080-pixel mode gets scale 5.
			scale = mode.getHeight()/ViewProperties.get().REFERENCE_VIEW_HEIGHT;

			heightError = mode.getHeight()%ViewProperties.get().REFERENCE_VIEW_HEIGHT;
			// The error is the distance to the nearest multiple, above or below. For 1080 and 200,
			// the remainder is 80, so the error is min(120, 80) = 80.
			heightError = Math.min(ViewProperties.get().REFERENCE_VIEW_HEIGHT-heightError, heightError);

			float aspect = (float)mode.getWidth()/mode.getHeight();
			aspectError = Math.abs(aspect-(float)ViewProperties.get().REFERENCE_VIEW_WIDTH/ViewProperties.get().REFERENCE_VIEW_HEIGHT);
		}

		public int compareTo(MuleDisplayMode rhs) {
			if(heightError<rhs.heightError) {
				return -1;
			} else if(heightError>rhs.heightError) {
				return 1;
			} else {
				if(aspectError<rhs.aspectError) {
					return -1;
				} else if(aspectError>rhs.aspectError) {
					return 1;
				} else {
					// The signs are reversed here, so wider modes sort first.
					if(mode.getWidth()<rhs.mode.getWidth()) {
						return 1;
					} else if(mode.getWidth()>rhs.mode.getWidth()) {
						return -1;
					} else {
						return 0;
					}
				}
			}
		}

		public String toString() {
			return mode.toString()+" Scale: "+scale+" Height-Diff: "+heightError+" Aspect-Diff: "+aspectError;
		}
	}

	public void setFullscreen(boolean fullscreen) {
		if(fullscreen) {
			MuleDisplayMode mode = null;
			logger.info("Setting fullscreen mode");

			ArrayList<MuleDisplayMode> modeCandidates = new ArrayList<MuleDisplayMode>();

			// With onlyUseOriginalDisplayMode set, the desktop mode is the only candidate and no
			// sorting is needed.
			if(Properties.mule.onlyUseOriginalDisplayMode) {
				modeCandidates.add(new MuleDisplayMode(originalDisplayMode));
			} else {
				try {
					for(DisplayMode dm:Display.getAvailableDisplayModes()) {
						// Only modes with the desktop's colour depth and refresh rate are kept. If
						// listing modes fails, the error is logged and sorting uses whatever was
						// collected.
						if(dm.isFullscreenCapable() &&
								dm.getBitsPerPixel()==originalDisplayMode.getBitsPerPixel() &&
								dm.getFrequency()==originalDisplayMode.getFrequency()) {
							modeCandidates.add(new MuleDisplayMode(dm));
						}
					}
				} catch (Throwable ex) {
					logger.log(Level.SEVERE, ex.toString(), ex);
				}
				Collections.sort(modeCandidates);
			}

			if (modeCandidates.size()==0) {
				logger.warning("No suitable fullscreen display mode candidate available.");
				// With no candidate, the display is left as it was and no keyboard check follows.
				return;
			}

			mode = modeCandidates.get(0);
			logger.info("Fullscreen mode: "+mode+" Snap Scale: "+Settings.get().snapFullscreenScale);

			// The frame position is saved here so the windowed branch can restore it later.
			metaFrame.storeLocation();
			try {
				Display.setDisplayModeAndFullscreen(mode.mode);
			} catch (Throwable ex) {
				logger.log(Level.SEVERE, ex.toString(), ex);
			}

			try {
				// Fullscreen needs the display detached from the embedding canvas.
				Display.setParent(null);
			} catch (Throwable ex) {
				logger.log(Level.SEVERE, ex.toString(), ex);
			}

			int x;
			int y;
			double scale;
			int w;
			int h;
			
			ViewProperties view = ViewProperties.get();

			// Snap mode uses the integer scale and centres the image. For a 1920x1080 mode and a
			// 320x200 reference, scale is 5, the image is 1600x1000, and x=160, y=40.
			if(Settings.get().snapFullscreenScale) {
				x = (mode.mode.getWidth()-mode.scale*view.REFERENCE_VIEW_WIDTH)/2;
				y = (mode.mode.getHeight()-mode.scale*view.REFERENCE_VIEW_HEIGHT)/2;
				scale = mode.scale;
				w = mode.scale*view.REFERENCE_VIEW_WIDTH;
				h = mode.scale*view.REFERENCE_VIEW_HEIGHT;
			} else {
				// Free scaling uses the smaller axis ratio and letterboxes the rest. For the same
				// 1920x1080 mode, the ratios are 6 and 5.4, so the image is 1728x1080 at x=96,
				// y=0.
				double scaleWidth = (double)mode.mode.getWidth()/view.REFERENCE_VIEW_WIDTH;
				double scaleHeight = (double)mode.mode.getHeight()/view.REFERENCE_VIEW_HEIGHT;
				scale = scaleWidth<scaleHeight?scaleWidth:scaleHeight;
				w = (int)(view.REFERENCE_VIEW_WIDTH*scale);
				h = (int)(view.REFERENCE_VIEW_HEIGHT*scale);
				x = (mode.mode.getWidth()-w)/2;
				y = (mode.mode.getHeight()-h)/2;
			}

			// The whole screen is cleared and swapped twice so both buffers are blanked, leaving
			// black borders around the scaled viewport.
			for (int i=0;i<2;i++) {
				// clear old screen
				GL11.glViewport(0,0,mode.mode.getWidth(),mode.mode.getHeight());
				GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GL11.glClear(GL11.GL_COLOR_BUFFER_BIT); // clear back buffer
				try {
					Display.swapBuffers();
				} catch (Throwable ex) {
					logger.log(Level.SEVERE, ex.toString(), ex);
				}
			}

			logger.info("Viewport: x="+x+" y="+y+" width="+w+" height="+h);
			// ViewProperties gets the same offset and scale, so its users agree with the GL
			// viewport.
			view.setView(x, y, scale);
			GL11.glViewport(x,y,w,h);
			setOrthoProjection();
		} else {
			setWindowedMode();
			metaFrame.restoreLocation();
		}
		// The keyboard is created here if it does not exist yet, after the display changes.
		if(!Keyboard.isCreated())
			try {
				Keyboard.create();
			} catch (Throwable ex) {
				logger.log(Level.SEVERE, ex.toString(), ex);
			}
	}

	/**
	 * Reattaches the display as setParent decides, restores the reference-size mode, and resets
	 * the view to scale 1 at the origin.
	 */
	private void setWindowedMode() {
		logger.info("Setting windowed mode: "+windowedDisplayMode.toString());
		try {
			setParent(metaFrame);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.toString(), ex);
		}
		try {
			Display.setDisplayMode(windowedDisplayMode);
		} catch (Throwable ex) {
			logger.log(Level.SEVERE, ex.toString(), ex);
		}
		ViewProperties view = ViewProperties.get();
		view.setView(0,0,1);
		GL11.glViewport(view.getViewX(),view.getViewY(),view.REFERENCE_VIEW_WIDTH,view.REFERENCE_VIEW_HEIGHT);
		setOrthoProjection();
	}

	private static void setParent(MetaFrame metaFrame) throws LWJGLException {
		// With useTwoWindows off, the display renders into the frame's canvas; with it on, the
		// display stays a separate window.
		if(!Settings.get().useTwoWindows) {
			Display.setParent(metaFrame.getGameCanvas());
		} else {
			Display.setParent(null);
		}
	}

	public GameInput getGameInput() {
		return muleGame.getInput();
	}

	public Graphics getGraphics() {
		return graphics;
	}
	
	public void destroy() {
		Display.destroy();
	}

	/**
	 * Public so other code can flush the count, such as at the end of a session.
	 */
	public void logSkippedFrames() {
		if(skippedFrames>0) {
			logger.info("Skipped frames: "+skippedFrames);
			skippedFrames = 0;
		}
	}


}

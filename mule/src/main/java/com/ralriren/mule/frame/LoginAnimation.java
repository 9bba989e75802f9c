/*
 * Plays a looping login-screen animation. The constructor loads a background, a title image and
 * sprites, builds three Animation sequences and begins the first. A background Animator thread
 * then advances the current sequence in fixed steps and calls repaint, while paint draws the
 * background, the current sequence and the title on top. The thread and paint share animations and
 * currentAnimation. Call start once to launch the thread and stop to end it, since a Thread cannot
 * be started a second time.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.MuleException;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.newdawn.slick.util.ResourceLoader;

/**
 * Login screen animation.
 */
public class LoginAnimation extends JComponent {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger("mule");

    private ArrayList<Animation> animations;

    private int currentAnimation;

    private BufferedImage background;
    private BufferedImage titleSrc;
    private BufferedImage title;

    private Sprite acidRain;
    private ArrayList<Sprite> avatars;

    private Sprite mule;

    private Thread thread;
    private Animator animator;

    private int width = 550;
    private int height = 220;

	ColorConvertOp convert;

    public LoginAnimation() throws MuleException
    {
        setDoubleBuffered(true);
        setBackground(Color.BLACK);
        // Preferred width is 548, two pixels narrower than the width field.
        setPreferredSize(new Dimension(width - 2, height));

        try {
            background = ImageIO.read(ResourceLoader.getResource("frame/login_background.png"));
            title = ImageIO.read(ResourceLoader.getResource("frame/planet_mule.png"));
            acidRain = new Sprite("images/events/acidrain.png", 54, 44);
            acidRain.setPos(-2000, 80);
            avatars = new ArrayList<Sprite>();
            for (int i = 0; i < 8; i++) {
                avatars.add(new Sprite("images/races/race" + i + ".png", 32, 48));
            }

            for (Sprite avatar : avatars) {
                avatar.swapColors(0);
            }

            // Each avatar is color-swapped and the list is put in random order before the
            // animations that use it are built.
            Collections.shuffle(avatars);

            mule = new Sprite("images/followers/sprite-mule.png", 64, 80);
        }
        catch (IOException e) {
            throw new MuleException(e);
        }

        animations = new ArrayList<Animation>();
        animations.add(new Animation.WalkingMule(mule));
        animations.add(new Animation.Parade(avatars));
        animations.add(new Animation.ChaseMule(avatars, mule));
        currentAnimation = 0;
        // The first sequence is begun here, before paint or the thread first use it.
        animations.get(currentAnimation).begin();

        animator = new Animator();
        thread = new Thread(animator);
    }

    public void start()
    {
        thread.start();
    }

    /**
     * Sets the volatile flag that the loop checks each frame, then waits for the thread to exit;
     * if start was never called, the thread is not alive and no wait happens.
     */
    public void stop()
    {
        animator.stop = true;

        try {
            if (thread.isAlive()) {
                thread.join();
            }
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void paint(Graphics g)
    {
        g.drawImage(background, 0, 0, null);
        animations.get(currentAnimation).draw(g);
        // Drawn last so the title sits above the animation, at x = 88 + 33 = 121.
        g.drawImage(title, 88 + 33, 14, null);
    }

    private class Animator implements Runnable
    {
        public volatile boolean stop = false;
        private long frame;

        public void run()
        {
            // Waits 600 ms before the first frame.
            try { Thread.sleep(600); } catch (InterruptedException e) { e.printStackTrace(); }

            frame = 0;
            // Each frame advances the animation by a fixed 16 ms and sleeps 16 ms, so the pace
            // ignores how long update and repaint actually take.
            int delta = 16;
            while (!stop) {
                Animation cur = animations.get(currentAnimation);
                // Keeps moving to the next sequence, and begins it, as long as the current one
                // reports completion.
                while (cur.isCompleted()) {
                    currentAnimation++;
                    if (currentAnimation >= animations.size()) {
                        // After the last sequence the order is reshuffled; if the sequence that
                        // just finished lands first, it is swapped to the end so it does not play
                        // twice in a row. Example: finishing ChaseMule and shuffling to
                        // [ChaseMule, Parade, WalkingMule] gives [WalkingMule, Parade, ChaseMule].
                        Collections.shuffle(animations);
                        Collections.shuffle(avatars);
                        if (cur == animations.get(0)) {
                            Collections.swap(animations, 0, animations.size() - 1);
                        }
                        currentAnimation = 0;
                    }
                    cur = animations.get(currentAnimation);
                    cur.begin();
                }

                cur.update(delta);
                frame++;

                repaint();
                try { Thread.sleep(delta); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }

    }
}

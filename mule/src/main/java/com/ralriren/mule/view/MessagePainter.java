/*
 * Holds and animates the view's on-screen text: a capped stack of info lines, rising floating
 * texts, and single slots for the terminal line, the title and a dropping big banner. Callers add
 * or set messages, call update() once per frame so each message advances by Properties.mule.delta
 * and finished list entries are dropped, and then call the draw methods. Terminal, scrolling and
 * title messages are inner classes that read the painter's current terminalStyle, both when built
 * and when drawn. Their fades count life down and scale alpha over the last TERMINAL_FADE units.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;
import com.ralriren.mule.model.Player;
import com.ralriren.mule.model.util.Vec2i;

import java.util.Iterator;
import java.util.LinkedList;

import org.newdawn.slick.Color;
import org.newdawn.slick.Graphics;
import org.newdawn.slick.geom.Vector2f;

public class MessagePainter {
    /**
     * Shared by every TerminalMessage, ScrollingTerminalMessage and TitleMessage of this painter,
     * so setTerminalStyle also changes how existing ones print.
     */
    private View.TextStyle terminalStyle = View.TextStyle.TERMINAL;
    private Graphics graphics;
    private LinkedList<InfoMessage> infoMessages;
    private LinkedList<FloatingMessage> floatingMessages;
    private TerminalMessage terminalMessage;
    private TitleMessage titleMessage;
    private BigMessage bigMessage;

    /**
     * addInfoMessage evicts the oldest entry when an eighth one arrives.
     */
    private static final int MAX_NUM_INFO_MESSAGES = 7;
    public static final Vec2i TITLE_POS = new Vec2i(320, 11);
    public static final Vec2i TERMINAL_POS = new Vec2i(320, 353);
    
    /**
     * Length of the closing fade in delta units; for example, with 0.25 life left the alpha is
     * 0.25 / 0.5 = 0.5.
     */
    private final float TERMINAL_FADE = 0.5f;

    /**
     * Starts every slot with an empty, infinitely lived message, so update() and the draw methods
     * have an object to call before anything is set.
     */
    MessagePainter(Graphics graphics) {
        this.graphics = graphics;
        this.infoMessages = new LinkedList<>();
        this.floatingMessages = new LinkedList<>();
        this.terminalMessage = new TerminalMessage("");
        this.titleMessage = new TitleMessage("");
        this.bigMessage = new BigMessage("");
    }

    public void setTerminalStyle(View.TextStyle style) {
        terminalStyle = style;
    }

    public void addInfoMessage(String content) {
        addInfoMessage(new InfoMessage(content));
    }

    /**
     * String.replace swaps every literal "%s" for the player's name, and the line is drawn in the
     * player's colour instead of the default red.
     */
    public void addInfoMessage(String content, Player player) {
        String text = content.replace("%s", player.getName());
        InfoMessage message = new InfoMessage(text);
        message.color = player.getColor();
        addInfoMessage(message);
    }

    /**
     * Works as a FIFO: poll() removes the head, which is the oldest message, so at most
     * MAX_NUM_INFO_MESSAGES stay listed.
     */
    public void addInfoMessage(InfoMessage message) {
        infoMessages.add(message);
        if (infoMessages.size() > MAX_NUM_INFO_MESSAGES) {
            infoMessages.poll();
        }
    }

    public void addFloatingMessage(FloatingMessage message) {
        floatingMessages.add(message);
    }

    public void setTerminalMessage(TerminalMessage message) {
        terminalMessage = message;
    }

    public Color getTerminalColor() {
        return terminalMessage.color;
    }

    public int getTitleWidth() {
        return titleMessage.getWidth();
    }

    public int getTerminalWidth() {
        return terminalMessage.getWidth();
    }

    /**
     * Shortens the message's life to the fade length, so it fades out instead of disappearing at
     * once.
     */
    public void removeTerminalMessage() {
        terminalMessage.kill();
    }

    /**
     * The width is not measured again, so getTerminalWidth still reports the width of the text the
     * message was built with.
     */
    public void changeTerminalMessage(String content) {
        terminalMessage.text = content;
    }

    public void setBigMessage(BigMessage message) {
        bigMessage = message;
    }

    public void setTitle(TitleMessage message) {
        titleMessage = message;
    }

    public void fadeTitle() {
        titleMessage.kill();
    }

    /**
     * Only the two lists lose finished entries; the three single slots keep their message, even
     * once it is done, until a setter replaces it.
     */
    void update() {
        update(infoMessages);
        update(floatingMessages);
        terminalMessage.update();
        titleMessage.update();
        bigMessage.update();
    }

    /**
     * Removes through the iterator so that entries can be dropped during the walk without a
     * ConcurrentModificationException.
     */
    private <T extends Message> void update(LinkedList<T> messages) {
        Iterator<T> iter = messages.iterator();
        while (iter.hasNext()) {
            Message msg = iter.next();
            msg.update();
            if (msg.isDone()) {
                iter.remove();
            }
        }
    }

    public void drawInfo(Graphics g) {
        draw(infoMessages, g);
    }

    public void drawFloating(Graphics g) {
        draw(floatingMessages, g);
    }

    public void drawTerminal(Graphics g) {
        if (terminalMessage != null) {
            terminalMessage.draw(g, 0);
        }
    }

    /**
     * Uses the Graphics given to the constructor rather than one passed in by the caller.
     */
    public void drawSimpleTitle() {
        if (titleMessage != null) {
            titleMessage.draw(graphics, 0);
        }
    }

    public void drawBig(Graphics g) {
        if (bigMessage != null) {
            bigMessage.draw(g, 0);
        }
    }

    /**
     * n is the message's position in the list; InfoMessage uses it as its row and FloatingMessage
     * ignores it.
     */
    private <T extends Message> void draw(LinkedList<T> messages, Graphics g) {
        int n = 0;
        for (Message message : messages) {
            message.draw(g, n);
            n++;
        }
    }

    /**
     * Common contract that lets update(list) and draw(list, g) treat every message kind alike.
     */
    private interface Message {
        void update();
        void draw(Graphics g, int n);
        boolean isDone();
    }

    /*********************************************************************************************
     * InfoMessage
     ********************************************************************************************/
    public static class InfoMessage implements Message {
        /**
         * Black shadow printed one pixel right of and below the text.
         */
        private static Color shadeColor = new Color(0, 0, 0, 1f);
        private static View.TextStyle style = View.TextStyle.TERMINAL;

        public String text;
        public Color color = Color.red;

        /**
         * age grows by delta on each update, and the message is done once it reaches lifeTime.
         */
        public float lifeTime = 5.5f;
        public float age = 0;

        public InfoMessage(String text) {
            this.text = text;
        }

        @Override
        public void update() {
            age += Properties.mule.delta;
        }

        @Override
        public void draw(Graphics g, int n) {
            // Rows are 14 pixels apart; for example, the third entry (n = 2) has its shadow at y
            // 57 and its text at y 56.
            style.print(text, shadeColor, 25, 29 + n * 14);
            style.print(text, color, 24, 28 + n * 14);
        }

        @Override
        public boolean isDone() {
            return age >= lifeTime;
        }
    }

    /*********************************************************************************************
     * FloatingMessage
     ********************************************************************************************/
    public static class FloatingMessage implements Message {
        private String text;
        private View.TextStyle style;
        private Color color;
        private float alpha;
        private Vector2f pos;

        public FloatingMessage(String text, View.TextStyle style, float x, float y) {
            this.text = text;
            this.style = style;
            this.color = new Color(style.color);
            // alpha starts at 2 and loses 1 per delta unit, while color.a is clamped to 0..1, so
            // the text stays opaque for the first unit and then fades; after 1.5 units color.a is
            // 0.5.
            this.alpha = 2;
            this.pos = new Vector2f(x, y);
        }

        @Override
        public void update() {
            // Rises 20 pixels per delta unit.
            pos.y -= 20 * Properties.mule.delta;
            alpha -= 1 * Properties.mule.delta;
            if (alpha > 1) {
                color.a = 1;
            } else if (alpha < 0) {
                color.a = 0;
            } else {
                color.a = alpha;
            }
        }

        @Override
        public void draw(Graphics g, int n) {
            // floor(v + 0.5) rounds each coordinate to the nearest whole pixel.
            style.font.drawString((float) Math.floor(pos.x + 0.5f),
                    (float) Math.floor(pos.y + 0.5f), text, color);
        }

        @Override
        public boolean isDone() {
            // True once the clamp in update() has pinned alpha to 0.
            return color.a == 0;
        }

    }

    /*********************************************************************************************
     * TerminalMessage
     ********************************************************************************************/
    public class TerminalMessage implements Message {
        protected String text;
        protected Color color;
        private float life;
        private int width;

        public TerminalMessage(String text) {
            this(text, Float.POSITIVE_INFINITY);
        }

        public TerminalMessage(String text, Color color) {
            this(text, color, Float.POSITIVE_INFINITY);
        }

        public TerminalMessage(String text, float life) {
            this(text, terminalStyle.color, life);
        }

        public TerminalMessage(String text, Color color, float life) {
            this.text = text;
            this.life = life;
            // A new Color object, so the fade's alpha changes never alter the colour that was
            // passed in.
            this.color = new Color(color);
            // Measured once, with the style current at construction.
            this.width = terminalStyle.getWidth(text);
        }

        public int getWidth() {
            return width;
        }

        @Override
        public void update() {
            // Clamping to zero lets isDone's exact comparison succeed; an infinite life stays
            // infinite and never fades. With 0.2 life left, the alpha is 0.2 / 0.5 = 0.4.
            life -= Properties.mule.delta;
            if (life < 0) life = 0;
            if (life < TERMINAL_FADE) {
                color.a = life / TERMINAL_FADE;
            }
        }

        @Override
        public void draw(Graphics g, int n) {
            if (life > 0) {
                terminalStyle.printCentered(text, color, TERMINAL_POS.x, TERMINAL_POS.y);
            }
        }

        public void kill() {
            // Only shortens life, so a message that is already fading keeps its remaining time.
            if (life > TERMINAL_FADE) {
                life = TERMINAL_FADE;
            }
        }

        @Override
        public boolean isDone() {
            return life == 0;
        }
    }

    /*********************************************************************************************
     * ScrollingTerminalMessage
     ********************************************************************************************/
    public interface ScrollingTerminalMessageListener {
        /**
         * Called by ScrollingTerminalMessage once its text has scrolled fully off the left edge.
         */
        void finished();
    }

    public class ScrollingTerminalMessage extends TerminalMessage {
        private int posX;
        private int width;
        private boolean done;
        private ScrollingTerminalMessageListener listener;

        public ScrollingTerminalMessage(String text, ScrollingTerminalMessageListener listener) {
            this(text, terminalStyle.color, listener);
        }

        public ScrollingTerminalMessage(String text, Color color, ScrollingTerminalMessageListener listener) {
            super(text, color);
            // Start just off the right edge of the screen
            this.posX = ViewProperties.get().screenWidth;
            // This field hides TerminalMessage's width and holds the same measured value.
            this.width = terminalStyle.getWidth(text);
            this.listener = listener;
            this.done = false;
        }

        @Override
        public void update() {
            // The inherited life countdown still runs, so kill() still fades the colour, but draw
            // below prints regardless of life.
            super.update();
            if (!done) {
                // Moves a fixed 2 pixels per update, whatever the delta. If screenWidth were 640
                // and the text 100 wide, the 371st update (640 - 742 = -102) would finish it.
                posX -= 2;
                if (posX < -width) {
                    // done is set before the callback and guards this block, so the listener is
                    // notified at most once.
                    done = true;
                    if (listener != null) {
                        listener.finished();
                    }
                }
            }
        }

        @Override
        public void draw(Graphics g, int n) {
            // Uses the same y as TERMINAL_POS, but x starts at posX, the left edge, instead of
            // centring the text.
            terminalStyle.print(text, color, posX, 353);
        }
    }

    /*********************************************************************************************
     * TitleMessage
     ********************************************************************************************/
    public class TitleMessage implements Message {
        private String text;
        private float life;
        private Color color;
        private int width;

        public TitleMessage(String text) {
            this(text, Float.POSITIVE_INFINITY);
        }

        /**
         * Fades and draws like TerminalMessage, but centred at TITLE_POS and always in the
         * terminal style's colour.
         */
        public TitleMessage(String text, float life) {
            this.text = text;
            this.life = life;
            this.color = new Color(terminalStyle.color);
            this.width = terminalStyle.getWidth(text);

        }

        public int getWidth() {
            return width;
        }

        @Override
        public void update() {
            life -= Properties.mule.delta;
            if (life < 0) life = 0;
            if (life < TERMINAL_FADE) {
                color.a = life / TERMINAL_FADE;
            }
        }

        @Override
        public void draw(Graphics g, int n) {
            if (life > 0) {
                terminalStyle.printCentered(text, color, TITLE_POS.x, TITLE_POS.y);
            }
        }

        public void kill() {
            if (life > TERMINAL_FADE) {
                life = TERMINAL_FADE;
            }
        }

        @Override
        public boolean isDone() {
            return life == 0;
        }

    }

    /*********************************************************************************************
     * BigMessage
     ********************************************************************************************/
    public static class BigMessage implements Message {
        private String text;
        private float y;
        private Color color;
        /**
         * The y at which the banner stops dropping and starts to fade.
         */
        private static float stopY = 120;

        public BigMessage(String text) {
            this.text = text;
            this.color = new Color(View.TextStyle.BIG.color);
            // Starts above the top edge, so the banner slides down into view.
            this.y = -16;
        }

        @Override
        public void draw(Graphics g, int n) {
            View.TextStyle.BIG.printCentered(text, color, 320, Math.round(y));
        }

        @Override
        public boolean isDone() {
            // The painter never removes the banner; once it is done it stays in its slot fully
            // transparent.
            return color.a == 0;
        }

        @Override
        public void update() {
            if (y < stopY) {
                // The step grows with the distance left plus one. For example, at y = -16 with
                // delta 0.016 it is (1 + 3.5 × 136) × 0.016 ≈ 7.6 pixels, and the clamp below
                // stops any overshoot past stopY.
                y += (1 + 3.5f * (stopY - y)) * Properties.mule.delta;
                if (y > stopY) {
                    y = stopY;
                }
            } else {
                // Once it has stopped, the banner loses 1.1 alpha per delta unit, so it fades out
                // in about 0.91 units.
                color.a -= 1.1f * Properties.mule.delta;
                if (color.a < 0) color.a = 0;
            }
        }
    }
}

/*
 * A Swing status strip that shows FPS, ping, server, game name, round and elapsed game time, and
 * stays current as a GameModelObserver. observe seeds the labels from the model's current state
 * and then registers for events. notifyEvent handles three event types and posts every label
 * change to the event dispatch thread. GAME_STARTED starts a one-second Swing Timer for the clock,
 * and clear hides the labels and stops that timer. setFpsCounter and setPing drop repeated values
 * and calls that come within 200 ms of the last applied update.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.model.GameInfo;
import com.ralriren.mule.model.GameModel;
import com.ralriren.mule.model.GameModelObserver;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class StatusBar extends JPanel implements GameModelObserver
{
    private static final long serialVersionUID = 4771063275781224750L;

    private JLabel fps;
    private JLabel ping;
    private JLabel serverAddress;
    private JLabel game;
    private JLabel round;
    private JLabel time;

    private long startTime;
    private Timer timer;

    private int lastFps;
    private long lastFpsUpdate;
    private int lastPing;
    private long lastPingUpdate;

    /**
     * These are fixed label sizes measured from sample strings such as "FPS: 99 ", so the strip
     * does not shift as the numbers change width.
     */
    private Dimension fpsDimension, pingDimension;

    public StatusBar()
    {
        super();
        fps = new JLabel();
        ping = new JLabel();
        serverAddress = new JLabel();
        game = new JLabel();
        round = new JLabel();
        time = new JLabel();

        int fpsTextWidth = fps.getFontMetrics(fps.getFont()).stringWidth("FPS: 99 ");
        fpsDimension = new Dimension(fpsTextWidth, fps.getFont().getSize() + 1);
        int pingTextWidth = ping.getFontMetrics(ping.getFont()).stringWidth("Ping: 9999ms ");
        pingDimension = new Dimension(pingTextWidth, ping.getFont().getSize() + 1);

        add(fps);
        add(new JSeparator(SwingConstants.VERTICAL));
        add(ping);
        add(new JSeparator(SwingConstants.VERTICAL));
        add(serverAddress);
        add(new JSeparator(SwingConstants.VERTICAL));
        add(game);
        add(new JSeparator(SwingConstants.VERTICAL));
        add(round);
        add(new JSeparator(SwingConstants.VERTICAL));
        add(time);

        // The preferred height is the font size plus 10; a width of 0 leaves the width to the
        // parent layout.
        setPreferredSize(new Dimension(0, getFont().getSize() + 10));
    }

    /**
     * The current values are pushed through notifyEvent before the bar registers as an observer,
     * so they appear even though the events that set them have already happened.
     */
    public void observe(GameModel model)
    {
        // Set current values to display
        notifyEvent(GameModelObserver.Event.SET_GAME_INFO, model.getGameInfo());
        notifyEvent(GameModelObserver.Event.NEXT_ROUND, model.getRound());
        if (model.isGameStarted())
        {
            notifyEvent(GameModelObserver.Event.GAME_STARTED, model.getGameStartTime());
        }
        
        model.addObserver(this);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setVisible(true);
            }
        });
    }

    /**
     * The type of args[0] depends on the event: GameInfo for SET_GAME_INFO, an Integer round
     * number for NEXT_ROUND and a Long start time in milliseconds for GAME_STARTED. Any other
     * event is ignored.
     */
    public void notifyEvent(Event e, Object... args)
    {
        if (e == Event.SET_GAME_INFO)
        {
            GameInfo info = (GameInfo) args[0];
            final String servAddr = info.getServerAddress();
            String game = info.getGameName();
            // The coordinate string is appended to the game name only when GameInfo reports it as
            // valid.
            if (info.validCoordinate())
            {
                game += " " + info.getCoordinateString();
            }
            final String finalName = game;

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    setFpsText("FPS:");
                    setPingText("Ping:");
                    serverAddress.setText("Server: " + servAddr);
                    StatusBar.this.game.setText("Game: " + finalName);
                    time.setText("Time: 00:00:00");
                    // Resetting the last values lets the next reading pass both checks: lastPing
                    // is -1 so that a ping of 0 still displays, and the update times of 0 make the
                    // 200 ms throttle pass at once.
                    lastFps = 0;
                    lastFpsUpdate = 0;
                    lastPing = -1;
                    lastPingUpdate = 0;

                    fps.setVisible(true);
                    ping.setVisible(true);
                    serverAddress.setVisible(true);
                    StatusBar.this.game.setVisible(true);
                    round.setVisible(true);
                    time.setVisible(true);
                }
            });
        }
        else if (e == Event.NEXT_ROUND)
        {
            final int roundNumber = (Integer) args[0];
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    round.setText("Round: " + roundNumber);
                }
            });
        }
        else if (e == Event.GAME_STARTED)
        {
            final long gameStartTime = (Long) args[0];
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    startTime = gameStartTime;
                    timer = new Timer(1000, new ActionListener()
                    {
                        public void actionPerformed(ActionEvent event)
                        {
                            // Calculate hh:mm:ss from milliseconds
                            int msec = (int) (System.currentTimeMillis() - startTime);
                            int hours = msec / 3600000;
                            int minutes = (msec / 60000) % 60;
                            int seconds = (msec / 1000) % 60;

                            String hms = "Time: ";
                            if (hours < 10)
                            {
                                hms += "0";
                            }
                            hms += hours + ":";
                            if (minutes < 10)
                            {
                                hms += "0";
                            }
                            hms += minutes + ":";
                            if (seconds < 10)
                            {
                                hms += "0";
                            }
                            hms += seconds;

                            time.setText(hms);
                        }
                    });
                    // An initial delay of 0 makes the first tick replace the placeholder right
                    // away instead of one second later.
                    timer.setInitialDelay(0);
                    timer.start();
                }
            });
        }
    }

    /**
     * Hides the labels; the next SET_GAME_INFO makes them visible again.
     */
    public void clear()
    {
        fps.setVisible(false);
        ping.setVisible(false);
        serverAddress.setVisible(false);
        game.setVisible(false);
        round.setVisible(false);
        time.setVisible(false);

        if (timer != null)
            timer.stop();
    }

    public void setFpsCounter(final int newFps)
    {
        // Both checks read values that only the queued runnable writes, so calls made before a
        // queued update has run still see the old values and can queue further updates.
        if (lastFps == newFps)
            return;
        if (System.currentTimeMillis() - lastFpsUpdate < 200)
            return;

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                lastFps = newFps;
                lastFpsUpdate = System.currentTimeMillis();
                setFpsText("FPS: " + newFps);
            }
        });
    }

    public void setPing(final int newPing)
    {
        if (lastPing == newPing)
            return;
        if (System.currentTimeMillis() - lastPingUpdate < 200)
            return;

        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                lastPing = newPing;
                lastPingUpdate = System.currentTimeMillis();
                setPingText("Ping: " + newPing + "ms");
            }
        });
    }

    /**
     * The fixed preferred size is set again after each text change so the label's width stays the
     * same.
     */
    private void setFpsText(String newText)
    {
        fps.setText(newText);
        fps.setPreferredSize(fpsDimension);
    }

    private void setPingText(String newText)
    {
        ping.setText(newText);
        ping.setPreferredSize(pingDimension);
    }
}

/*
 * Modal dialog that collects settings for a new hosted game: a name, training or tournament mode,
 * a round count and whether visitors may join after the start. showDialog fills in a generated
 * code name, shows the dialog and blocks until OK or Cancel hides it, then returns whether OK was
 * pressed; the getters are read afterwards. Until the user types in the name field, switching mode
 * regenerates the name to match the mode. Tournament mode locks the rounds at 12.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.model.GameMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog to create a new game to host on the master server.
 */
public class NewGameDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static Logger logger = Logger.getLogger("mule");

    /**
     * getGameName cuts longer names to this many characters.
     */
    private static int MAX_GAME_NAME_LENGTH = 30;

    /**
     * Last generated name; it stays as generated even if the user then edits the name field.
     */
    private String codeName;

    private JLabel nameLabel;
    private JTextField name;
    private JCheckBox allowSpectators;

    private EnumMap<GameMode, JRadioButton> modes;

    private JButton ok;
    private JButton cancel;

    /**
     * nameChanged is set by any key release in the name field and cleared by createGameName;
     * startGame holds the result that showDialog returns.
     */
    private boolean nameChanged;
    private boolean startGame;

    private Random random = new Random(System.currentTimeMillis());

    private JTextArea modeDescription;

    private JRadioButton sixRounds = new JRadioButton("6");
    private JRadioButton nineRounds = new JRadioButton("9");
    private JRadioButton twelveRounds = new JRadioButton("12");

    public NewGameDialog(JFrame frame) {
        super(frame, "New Game", true);

        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        nameLabel = new JLabel("Game Name");
        nameLabel.setAlignmentX(.5f);
        name = new JTextField(20);

        modes = new EnumMap<GameMode, JRadioButton>(GameMode.class);
        ButtonGroup group = new ButtonGroup();
        // Only these two modes get buttons, in this order, and the shared ButtonGroup keeps at
        // most one of them selected.
        for (GameMode mode : new GameMode[] {GameMode.TRAINING, GameMode.TOURNAMENT}) {
            JRadioButton button = new JRadioButton(mode.toString());
            group.add(button);
            modes.put(mode, button);
        }

        JPanel modePanel = new JPanel();
        for (JRadioButton button : modes.values()) {
            modePanel.add(button);
        }

        JTextArea portForward = new JTextArea();
        portForward.setText("To host a game behind a NAT router you\nmust forward both UDP and TCP traffic on\nport 6260. See www.portforward.com for\nmore information.");
        portForward.setEditable(false);
        portForward.setFocusable(false);

        modeDescription = new JTextArea();
        modeDescription.setEditable(false);
        modeDescription.setFocusable(false);

        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
        optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));

        JPanel roundsPanel = new JPanel();
        JLabel rounds = new JLabel("Rounds");
        ButtonGroup roundsGroup = new ButtonGroup();
        roundsGroup.add(twelveRounds);
        roundsGroup.add(nineRounds);
        roundsGroup.add(sixRounds);
        roundsPanel.add(rounds);
        roundsPanel.add(twelveRounds);
        roundsPanel.add(nineRounds);
        roundsPanel.add(sixRounds);

        JPanel spectatorsPanel = new JPanel();
        allowSpectators = new JCheckBox("Allow visitors after game start", false);
        spectatorsPanel.add(allowSpectators);

        optionsPanel.add(roundsPanel);
        optionsPanel.add(spectatorsPanel);

        JPanel buttons = new JPanel();
        ok = new JButton("OK");
        cancel = new JButton("Cancel");
        buttons.add(ok);
        buttons.add(cancel);

        // OK starts disabled; showDialog enables it once a generated name is in the field.
        ok.setEnabled(false);

        root.add(nameLabel);
        root.add(name);
        root.add(modePanel);
        root.add(modeDescription);
        root.add(optionsPanel);
        root.add(portForward);
        root.add(buttons);

        add(root);

        setResizable(false);
        pack();

        name.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e)
            {
                // Any released key, even an arrow key, marks the name as user-edited, so later
                // mode switches leave it alone.
                nameChanged = true;
                if (name.getText().length() == 0) {
                    ok.setEnabled(false);
                }
                else {
                    ok.setEnabled(true);
                    // Enter with a non-empty name acts as pressing OK.
                    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                        ok.doClick();
                    }
                }
            }
        });
        modes.get(GameMode.TOURNAMENT).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // The button is already selected when this runs, so createGameName reads the new
                // mode and builds a name in its format.
                if (!nameChanged) {
                    createGameName();
                }
                selectMode(GameMode.TOURNAMENT);
            }
        });
        modes.get(GameMode.TRAINING).addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                if (!nameChanged) {
                    createGameName();
                }
                selectMode(GameMode.TRAINING);
            }
        });

        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Hiding the modal dialog returns control to the setVisible call in showDialog.
                startGame = true;
                setVisible(false);
            }
        });

        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                startGame = false;
                setVisible(false);
            }
        });

        // setSelected fires no ActionListener, so selectMode is called directly to show the
        // tournament description and lock the rounds.
        modes.get(GameMode.TOURNAMENT).setSelected(true);
        selectMode(GameMode.TOURNAMENT);
    }

    private void selectMode(GameMode mode)
    {
        modeDescription.setText(mode.getDescription());
        boolean enabled = true;
        // Tournament forces 12 rounds and disables the round buttons; training enables them and
        // keeps whichever round button was already selected.
        if (mode == GameMode.TOURNAMENT) {
            twelveRounds.setSelected(true);
            enabled = false;
        }
        sixRounds.setEnabled(enabled);
        nineRounds.setEnabled(enabled);
        twelveRounds.setEnabled(enabled);
    }

    public String getGameName()
    {
        String name = this.name.getText();
        // Example: a 35-character name returns its first 30 characters.
        if (name.length() > MAX_GAME_NAME_LENGTH) {
            return name.substring(0, MAX_GAME_NAME_LENGTH);
        }
        return name;
    }

    public GameMode getGameMode()
    {
        // Returns the first mode, in enum order, whose button is selected, or null when none is.
        for (GameMode mode : GameMode.values()) {
            if (modes.get(mode).isSelected()) {
                return mode;
            }
        }
        return null;
    }

    public boolean isSingleDevelopment()
    {
        return true;
    }

    public boolean isDeserts()
    {
        return true;
    }

    public boolean isRiver()
    {
        return true;
    }

    public int numRounds()
    {
        // Falls back to 12 when neither 6 nor 9 is selected.
        if (sixRounds.isSelected()) {
            return 6;
        }
        else if (nineRounds.isSelected()) {
            return 9;
        }
        else {
            return 12;
        }
    }

    public String getCodeName()
    {
        return codeName;
    }

    public boolean isAllowSpectators()
    {
        return allowSpectators.isSelected();
    }

    public void setGameName(String name)
    {
        this.name.setText(name);
    }

    public boolean showDialog(JComponent owner)
    {
        // A fresh name is generated each time the dialog opens, discarding any earlier edit, and
        // startGame is reset so that closing the window without OK or Cancel returns false.
        createGameName();
        startGame = false;
        ok.setEnabled(true);
        setLocationRelativeTo(owner);
        // The dialog is modal, so this call blocks until the dialog is hidden.
        setVisible(true);
        return startGame;
    }

    private void createGameName()
    {
        // Clearing nameChanged lets the next mode switch regenerate the name.
        nameChanged = false;
        GameMode mode = getGameMode();
        StringBuffer sb = new StringBuffer(20);
        // Tournament names are three capital letters, a dash and four digits, such as QXF-0472;
        // training names are TRAINING- followed by five digits, such as TRAINING-38105, 14
        // characters in all.
        if (mode == GameMode.TOURNAMENT) {
            for (int i = 0; i < 3; i++) {
                sb.append((char)('A' + random.nextInt(26)));
            }
            sb.append("-");
            for (int i = 0; i < 4; i++) {
                sb.append((char)('0' + random.nextInt(10)));
            }
        }
        else {
            sb.append("TRAINING-");
            for (int i = 0; i < 5; i++) {
                sb.append((char)('0' + random.nextInt(10)));
            }
        }
        codeName = sb.toString();
        name.setText(codeName);
    }

}

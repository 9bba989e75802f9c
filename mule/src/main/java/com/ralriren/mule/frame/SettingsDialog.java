/*
 * A modal dialog that edits key bindings, the computer-player display option and the window and
 * map skin choices, storing them in the shared object returned by Settings.get(). loadSettings
 * copies the stored values into the widgets. applySettings writes the widget values back, rebuilds
 * the GameInput bindings and passes listeners a clone taken before the change together with the
 * updated settings. setInput has to be called before the OK button is used, because applySettings
 * calls methods on input. Each KeyField records key presses into a primary and a secondary text
 * field, and it accepts only key codes that GameKeyMap can translate.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.Properties;
import com.ralriren.mule.Settings;
import com.ralriren.mule.view.GameInput;
import com.ralriren.mule.view.MapSkinParser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultCaret;

public class SettingsDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger("mule");

    private JButton ok, cancel;
    private JComboBox mapSkins, windowSkins;
    /**
     * One entry per bindable control, in the row order of the Controls grid; each carries the
     * control index used with the Settings key arrays and GameInput.
     */
    private ArrayList<KeyField> keyFields;
    private GameKeyMap keyMap;
    private GameInput input;
    private JCheckBox showAiDevelopment;
    /**
     * Taken from the first text field at construction; focusLost puts these back after focusGained
     * has switched a field to the selection colors.
     */
    private Color keyFieldBackground, keyFieldForeground;
    private ArrayList<SettingsDialogListener> listeners;

    public SettingsDialog(JFrame parentFrame)
    {
        // The dialog is modal and owned by parentFrame.
        super(parentFrame, "Settings", true);
        listeners = new ArrayList<SettingsDialogListener>();
        keyMap = new GameKeyMap();

        // Find map skin names
        ArrayList<String> mapSkinNames = MapSkinParser.findSkins();

        // Key fields
        keyFields = new ArrayList<KeyField>();
        // The second argument is the control index into primaryKeys/secondaryKeys and GameInput;
        // the order of these adds sets only the row order, not the index.
        keyFields.add(new KeyField("Button", 4));
        keyFields.add(new KeyField("Up", 0));
        keyFields.add(new KeyField("Down", 1));
        keyFields.add(new KeyField("Left", 2));
        keyFields.add(new KeyField("Right", 3));
        keyFields.add(new KeyField("Fullscreen", 5));

        // Controls panel
        JPanel keysPanel = new JPanel(new SpringLayout());
        keysPanel.add(new JLabel("Key"));
        keysPanel.add(new JLabel("Primary"));
        keysPanel.add(new JLabel("Secondary"));
        for (KeyField keyField : keyFields)
        {
            keysPanel.add(keyField.getLabel());
            keysPanel.add(keyField.getTextField(0));
            keysPanel.add(keyField.getTextField(1));
        }
        keysPanel.add(new JLabel("Chat"));
        keysPanel.add(new JLabel("Enter"));
        keysPanel.add(Box.createHorizontalStrut(1));
        // Rows are one header row, one row per key field and the fixed Chat row: with six fields
        // that is 8 rows of 3 columns, 24 cells. The strut fills the third cell of the Chat row so
        // the cell count matches the grid.
        SpringUtilities.makeCompactGrid(keysPanel, keyFields.size() + 2, 3, 12, 6, 12, 6);
        this.keyFieldBackground = keyFields.get(0).getTextField(0).getBackground();
        this.keyFieldForeground = keyFields.get(0).getTextField(0).getForeground();

        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createTitledBorder("Controls"));
        controlPanel.add(keysPanel);

        // Game panel
        showAiDevelopment = new JCheckBox("Show computer player development (host option)");
        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new SpringLayout());
        checkBoxPanel.add(showAiDevelopment);
        checkBoxPanel.add(Box.createHorizontalGlue());
        SpringUtilities.makeCompactGrid(checkBoxPanel, 1, 2, 12, 6, 12, 6);
        
        JPanel gamePanel = new JPanel();
        gamePanel.setLayout(new BoxLayout(gamePanel, BoxLayout.Y_AXIS));
        gamePanel.setBorder(BorderFactory.createTitledBorder("Game"));
        gamePanel.add(checkBoxPanel);

        // Visual panel
        mapSkins = new JComboBox(mapSkinNames.toArray());
        windowSkins = new JComboBox(Properties.mule.windowSkins);
        JPanel skinPanel = new JPanel();
        skinPanel.setLayout(new SpringLayout());
        skinPanel.add(new JLabel("Window Skin"));
        skinPanel.add(windowSkins);
        skinPanel.add(new JLabel("Map Skin"));
        skinPanel.add(mapSkins);
        SpringUtilities.makeCompactGrid(skinPanel, 2, 2, 12, 6, 12, 6);

        // Create visual panel
        JPanel visualPanel = new JPanel();
        visualPanel.setLayout(new BoxLayout(visualPanel, BoxLayout.Y_AXIS));
        visualPanel.setBorder(BorderFactory.createTitledBorder("Visual"));
        visualPanel.add(skinPanel);

        // Ok & Cancel buttons
        ok = new JButton("OK");
        cancel = new JButton("Cancel");
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        // All together!
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(controlPanel);
        mainPanel.add(gamePanel);
        mainPanel.add(visualPanel);
        mainPanel.add(buttons);

        add(mainPanel);

        // OK applies and then hides. Cancel only hides, and unsaved widget edits are overwritten
        // by loadSettings the next time the dialog is shown.
        ok.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                applySettings();
                setVisible(false);
            }
        });
        cancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        pack();
        // Starts focus on Cancel rather than on a key field, where any key press would be recorded
        // as a binding.
        cancel.requestFocusInWindow();
    }

    /**
     * Stores the input that applySettings rebinds, then pushes the stored settings into the
     * widgets and into that input straight away.
     */
    public void setInput(GameInput input)
    {
        this.input = input;
        
        // Load & apply settings now, on the EDT
        try
        {
            // Runs on the event dispatch thread and waits, so the input already holds the stored
            // bindings when setInput returns.
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    loadSettings();
                    applySettings();
                }
            });
        }
        catch (InvocationTargetException e)
        {
            // An exception was thrown within the run method
            logger.log(Level.SEVERE, e.getTargetException().toString(), e.getTargetException());
            logger.log(Level.SEVERE, e.toString(), e);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.toString(), e);
        }
    }
    
    @Override
    public void setVisible(boolean b)
    {
        // Showing is queued on the event dispatch thread after loadSettings, so the widgets always
        // reflect the current Settings when the dialog appears. The caller returns at once, and
        // the modal show then blocks inside the runnable until the dialog is hidden.
        if (b)
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    loadSettings();
                    // The call goes to JDialog's setVisible; calling this override again would
                    // just queue another runnable.
                    SettingsDialog.super.setVisible(true);
                }
            });
        }
        else
        {
            super.setVisible(false);
        }
    }

    /**
     * Skin names are matched ignoring case. If no item matches, the combo box keeps its current
     * selection; if several match, the last one wins.
     */
    private void loadSettings()
    {
        Settings loaded = Settings.get();

        // Load selected skins
        for (int i = 0; i < mapSkins.getItemCount(); i++)
        {
            String skinName = (String) mapSkins.getItemAt(i);
            if (loaded.mapSkin.equalsIgnoreCase(skinName))
            {
                mapSkins.setSelectedIndex(i);
            }
        }
        for (int i = 0; i < windowSkins.getItemCount(); i++)
        {
            String skinName = (String) windowSkins.getItemAt(i);
            if (loaded.windowSkin.equalsIgnoreCase(skinName))
            {
                windowSkins.setSelectedIndex(i);
            }
        }

        // Load keys
        for (KeyField keyField : keyFields)
        {
            // The control index selects the slot in both stored key arrays.
            int primary = loaded.primaryKeys[keyField.getControl()];
            int secondary = loaded.secondaryKeys[keyField.getControl()];
            keyField.setKeyCode(0, primary);
            keyField.setKeyCode(1, secondary);
        }

        // Game settings
        showAiDevelopment.setSelected(!loaded.fastAiDevelopment);
    }

    /**
     * Changes the shared Settings object in place. The clone is taken before any field is written
     * so listeners can compare the old and new values.
     */
    private void applySettings()
    {
        Settings settings = Settings.get();
        Settings oldSettings = settings.clone();
        
        for (KeyField keyField : keyFields)
        {
            int control = keyField.getControl();
            settings.primaryKeys[control] = keyField.getKeyCode(0);
            settings.secondaryKeys[control] = keyField.getKeyCode(1);
        }

        // Game settings
        settings.fastAiDevelopment = !showAiDevelopment.isSelected();
        
        // Skins
        String selectedMapSkin = mapSkins.getSelectedItem().toString();
        String selectedWindowSkin = windowSkins.getSelectedItem().toString();
        // The map skin is compared ignoring case but the window skin is compared exactly, so a
        // change in case alone to the window skin still shows the restart notice.
        if (!settings.mapSkin.equalsIgnoreCase(selectedMapSkin))
        {
            logger.info("Changing map skin to " + selectedMapSkin);
            settings.mapSkin = selectedMapSkin;
        }
        if (!settings.windowSkin.equals(selectedWindowSkin))
        {
            // This message box is modal, so the rest of the apply waits until the user dismisses
            // it.
            JOptionPane.showMessageDialog(this,
                    "Window skin settings will be applied the next time you start the game.");
            settings.windowSkin = selectedWindowSkin;
        }
        
        // Make sure the input is up to date
        for (KeyField keyField : keyFields)
        {
            // The control's bindings are cleared first so that a replaced key no longer triggers
            // it. Each of the two key codes then maps to zero or more Slick keys, and a null list
            // means the code has no mapping and adds nothing. A slot that was never set keeps key
            // code 0.
            input.clearKeys(keyField.getControl());
            for (int i = 0; i < 2; i++)
            {
                ArrayList<Integer> slickKeys = keyMap.getSlickKeys(keyField.getKeyCode(i));
                if (slickKeys != null)
                {
                    for (Integer key : slickKeys)
                    {
                        input.setKey(keyField.getControl(), key);
                    }
                }
            }
        }
        
        // Notify listeners
        for (SettingsDialogListener listener : listeners)
        {
            listener.settingsApplied(oldSettings, settings);
        }
    }

    /**
     * One control row: a label plus two capture fields, where index 0 is primary and 1 is
     * secondary, each with the last accepted key code.
     */
    private class KeyField
    {
        private JLabel label;
        private int control;

        private JTextField[] fields;
        private int[] keyCodes;

        public KeyField(String name, int control)
        {
            this.control = control;

            label = new JLabel(name);
            fields = new JTextField[2];
            keyCodes = new int[2];
            for (int i = 0; i < fields.length; i++)
            {
                final int index = i;
                // The field shows "None" until setKeyCode accepts a code for its slot.
                final JTextField field = fields[i] = new JTextField("None");
                field.setPreferredSize(new Dimension(80, 18));
                field.setEditable(true);
                field.setFocusable(true);
                // The caret is never drawn and its dot and mark stay at 0, so the field never
                // shows a caret or a selection.
                field.setCaret(new DefaultCaret()
                {
                    private static final long serialVersionUID = 1L;

                    // Always hide caret
                    @Override
                    public boolean isSelectionVisible()
                    {
                        return false;
                    }

                    @Override
                    public boolean isVisible()
                    {
                        return false;
                    }

                    @Override
                    public int getDot()
                    {
                        return 0;
                    }

                    @Override
                    public int getMark()
                    {
                        return 0;
                    }
                });
                field.addFocusListener(new FocusAdapter()
                {
                    @Override
                    public void focusGained(FocusEvent e)
                    {
                        field.setBackground(field.getSelectionColor());
                        field.setForeground(field.getSelectedTextColor());
                    }

                    @Override
                    public void focusLost(FocusEvent e)
                    {
                        field.setBackground(keyFieldBackground);
                        field.setForeground(keyFieldForeground);
                    }
                });
                // keyPressed records the key and keyTyped is also consumed, so the typed character
                // is never added to the editable field. For example, pressing A stores VK_A and
                // shows "A".
                field.addKeyListener(new KeyAdapter()
                {
                    @Override
                    public void keyPressed(KeyEvent e)
                    {
                        setKeyCode(index, e.getKeyCode());
                        e.consume();
                    }

                    @Override
                    public void keyTyped(KeyEvent e)
                    {
                        e.consume();
                    }
                });
            }
        }

        /**
         * VK_UNDEFINED is ignored. A code without a Slick mapping is only logged, and the field's
         * text and stored code stay unchanged. Accepted codes are shown as KeyEvent.getKeyText
         * with the first letter uppercased.
         */
        public void setKeyCode(int index, int k)
        {
            if (k == KeyEvent.VK_UNDEFINED)
                return;

            String keyString = KeyEvent.getKeyText(k);
            if (keyMap.hasSlickKey(k))
            {
                // Capitalize the first letter
                if (keyString.length() > 0)
                {
                    keyString = keyString.substring(0, 1).toUpperCase() + keyString.substring(1);
                }

                fields[index].setText(keyString);
                keyCodes[index] = k;
            }
            else
            {
                logger.info("Key " + keyString + " " + k + " is not available in slick");
            }
        }

        public int getControl()
        {
            return control;
        }

        public JLabel getLabel()
        {
            return label;
        }

        public JTextField getTextField(int index)
        {
            return fields[index];
        }

        public int getKeyCode(int index)
        {
            return keyCodes[index];
        }
    }

    public static interface SettingsDialogListener
    {
        /**
         * Receives the settings as they were before the apply and the same shared instance after
         * it was updated.
         */
        public void settingsApplied(Settings oldSettings, Settings applied);
    }

    public void addListener(SettingsDialogListener listener)
    {
        listeners.add(listener);
    }

    public void removeListener(SettingsDialogListener listener)
    {
        listeners.remove(listener);
    }
}

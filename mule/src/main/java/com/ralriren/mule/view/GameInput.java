/*
 * Turns keyboard events into per-update states for the logical controls indexed by the constants
 * below. Each update clears the previous update's press flags, drains the keyboard event queue
 * into raw per-key arrays, then has every Control recompute its down and pressed flags from its
 * bound keys. Callers read isDown and isPressed between updates; setPressed injects a press that
 * the next update reports once and then consumes.
 */
package com.ralriren.mule.view;

import com.ralriren.mule.Properties;

import java.util.ArrayList;

import org.lwjgl.input.Keyboard;

// TODO: can I be sure that button presses are kept around in the mose cases when they're clicked?
// i.e. debug key presses between updates are fine?
public class GameInput {
    private ArrayList<Control> controls;
    private boolean[] keyDown;
    private boolean[] keyPressed;
    /**
     * Key codes flagged in keyPressed during the last update, so the next update can reset just
     * those entries instead of all 1024.
     */
    private int[] keyPressRecord;
    private int numKeysPressed;

    public static final int UP = 0;
    public static final int DOWN = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int BUTTON = 4;
    public static final int FULLSCREEN = 5;
    public static final int CHAT = 6;
    public static final int JOIN = 7;
    public static final int UNJOIN = 8;
    public static final int ADD_AI = 9;
    public static final int DEBUG1 = 10;
    public static final int DEBUG2 = 11;
    public static final int DEBUG3 = 12;

    public static final int NUM_KEYS = 13;

    GameInput() {
        keyDown = new boolean[1024];
        keyPressed = new boolean[1024];
        keyPressRecord = new int[1024];
        numKeysPressed = 0;
        controls = new ArrayList<>();
        for (int i = 0; i < NUM_KEYS; i++) {
            controls.add(new Control());
        }
        setKey(JOIN, Keyboard.KEY_J);
        setKey(UNJOIN, Keyboard.KEY_U);
        setKey(ADD_AI, Keyboard.KEY_A);
        setKey(CHAT, Keyboard.KEY_RETURN);
        // Debug controls get keys only when the debug property is set; without bindings they
        // report pressed only through setPressed.
        if (Properties.mule.debugButtons) {
            setKey(DEBUG1, Keyboard.KEY_1);
            setKey(DEBUG2, Keyboard.KEY_2);
            setKey(DEBUG3, Keyboard.KEY_3);
        }
    }

    public boolean isDown(int control) {
        return controls.get(control).down;
    }

    public boolean isPressed(int control) {
        return controls.get(control).pressed;
    }

    public void setPressed(int control) {
        Control c = controls.get(control);
        c.forcePressed = true;
    }

    public void clearKeys(int control) {
        Control c = controls.get(control);
        c.clear();
    }

    public void setKey(int control, int keyCode) {
        Control c = controls.get(control);
        c.addKey(keyCode);
    }

    void update() {
        for (int i = 0; i < numKeysPressed; i++) {
            int keyCode = keyPressRecord[i];
            keyPressed[keyCode] = false;
        }
        numKeysPressed = 0;

        Keyboard.poll();
        while (Keyboard.next()) {
            int key = Keyboard.getEventKey();
            boolean down = Keyboard.getEventKeyState();
            // A down event always counts as a press, and so does an up event for a key not
            // recorded as down. Example: pressing J makes JOIN pressed for this update; the next
            // update clears keyPressed[J], so JOIN stays down but not pressed until released.
            if (down || keyDown[key] == false) {
                keyPressed[key] = true;
                if (numKeysPressed < keyPressRecord.length) {
                    keyPressRecord[numKeysPressed] = key;
                    numKeysPressed += 1;
                }
            }
            keyDown[key] = down;
        }
        // Controls are refreshed only after the whole queue is drained, so a key pressed and
        // released within one update still shows as pressed.
        for (int i = 0; i < controls.size(); i++) {
            Control c = controls.get(i);
            c.update(this);
        }
    }
    
    /**
     * Resets only the raw arrays; control flags keep their values until the next update recomputes
     * them.
     */
    public void clearKeyStates() {
        for (int i = 0; i < keyDown.length; i++) {
            keyDown[i] = false;
            keyPressed[i] = false;
        }
        numKeysPressed = 0;
    }

    private static class Key {
        final int code;
        boolean pressed;

        public Key(int code) {
            this.code = code;
        }
    }

    private static final class Control {
        private ArrayList<Integer> keyCodes;
        private boolean pressed;
        private boolean down;
        private boolean forcePressed;

        public Control() {
            keyCodes = new ArrayList<>();
            clear();
        }

        public void update(GameInput input) {
            // Starts from the forced flag and ORs in every bound key, so any one bound key is
            // enough; clearing forcePressed afterwards makes a setPressed call last exactly one
            // update.
            pressed = forcePressed;
            down = false;
            for (int i = 0; i < keyCodes.size(); i++) {
                int key = keyCodes.get(i);
                if (input.keyDown[key]) {
                    down = true;
                }
                if (input.keyPressed[key]) {
                    pressed = true;
                }
            }
            // consume forcePressed
            forcePressed = false;
        }

        public void addKey(int keyCode) {
            // Binding the same key twice has no effect.
            if (!keyCodes.contains(keyCode)) {
                keyCodes.add(keyCode);
            }
        }

        public void clear() {
            keyCodes.clear();
            pressed = false;
            down = false;
            forcePressed = false;
        }
    }
}

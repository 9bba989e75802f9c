/*
 * Translates AWT key codes into Slick key codes so that Swing keyboard input can be fed to Slick.
 * The constructor fills a HashMap from each AWT code to a list of Slick codes through mapKey.
 * mapKey appends to that code's list, so one AWT code can yield several Slick codes, and several
 * AWT codes can share one Slick code. mapKey is private and only the constructor calls it, so
 * callers see a fixed table through hasSlickKey and getSlickKeys.
 */
package com.ralriren.mule.frame;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map swing keys to slick keys.
 * 
 */
public class GameKeyMap {

	/**
	 * Unknown key.
	 */
	public static final int	UNKNOWN_KEY	= -1;

	/** Map from swing key to slick key. */
	private HashMap<Integer, ArrayList<Integer>>	swingToSlickMap;

	/**
	 * Create new game key mapper.
	 */
	public GameKeyMap()
	{
		// Keyed by the boxed AWT code. Each value list holds Slick codes in the order they were
		// mapped.
		swingToSlickMap = new HashMap<Integer, ArrayList<Integer>>();

		mapKey(KeyEvent.VK_ESCAPE, org.newdawn.slick.Input.KEY_ESCAPE);

		mapKey(KeyEvent.VK_1, org.newdawn.slick.Input.KEY_1);
		mapKey(KeyEvent.VK_2, org.newdawn.slick.Input.KEY_2);
		mapKey(KeyEvent.VK_3, org.newdawn.slick.Input.KEY_3);
		mapKey(KeyEvent.VK_4, org.newdawn.slick.Input.KEY_4);
		mapKey(KeyEvent.VK_5, org.newdawn.slick.Input.KEY_5);
		mapKey(KeyEvent.VK_6, org.newdawn.slick.Input.KEY_6);
		mapKey(KeyEvent.VK_7, org.newdawn.slick.Input.KEY_7);
		mapKey(KeyEvent.VK_8, org.newdawn.slick.Input.KEY_8);
		mapKey(KeyEvent.VK_9, org.newdawn.slick.Input.KEY_9);
		mapKey(KeyEvent.VK_0, org.newdawn.slick.Input.KEY_0);
		mapKey(KeyEvent.VK_MINUS, org.newdawn.slick.Input.KEY_MINUS);
		mapKey(KeyEvent.VK_EQUALS, org.newdawn.slick.Input.KEY_EQUALS);
		mapKey(KeyEvent.VK_BACK_SPACE, org.newdawn.slick.Input.KEY_BACK);
		mapKey(KeyEvent.VK_TAB, org.newdawn.slick.Input.KEY_TAB);

		mapKey(KeyEvent.VK_Q, org.newdawn.slick.Input.KEY_Q);
		mapKey(KeyEvent.VK_W, org.newdawn.slick.Input.KEY_W);
		mapKey(KeyEvent.VK_E, org.newdawn.slick.Input.KEY_E);
		mapKey(KeyEvent.VK_R, org.newdawn.slick.Input.KEY_R);
		mapKey(KeyEvent.VK_T, org.newdawn.slick.Input.KEY_T);
		mapKey(KeyEvent.VK_Y, org.newdawn.slick.Input.KEY_Y);
		mapKey(KeyEvent.VK_U, org.newdawn.slick.Input.KEY_U);
		mapKey(KeyEvent.VK_I, org.newdawn.slick.Input.KEY_I);
		mapKey(KeyEvent.VK_O, org.newdawn.slick.Input.KEY_O);
		mapKey(KeyEvent.VK_P, org.newdawn.slick.Input.KEY_P);
		// Parentheses and square brackets share the Slick bracket codes, so either key returns the
		// same single code.
		mapKey(KeyEvent.VK_LEFT_PARENTHESIS, org.newdawn.slick.Input.KEY_LBRACKET);
		mapKey(KeyEvent.VK_RIGHT_PARENTHESIS, org.newdawn.slick.Input.KEY_RBRACKET);
		mapKey(KeyEvent.VK_OPEN_BRACKET, org.newdawn.slick.Input.KEY_LBRACKET);
		mapKey(KeyEvent.VK_CLOSE_BRACKET, org.newdawn.slick.Input.KEY_RBRACKET);
		mapKey(KeyEvent.VK_ENTER, org.newdawn.slick.Input.KEY_RETURN);
		// mapKey does not remove duplicates, so this second call appends again. Together with
		// NUMPADENTER further down, the list for ENTER ends as RETURN, RETURN, NUMPADENTER.
		mapKey(KeyEvent.VK_ENTER, org.newdawn.slick.Input.KEY_RETURN);
		// AWT uses one CONTROL code for both sides of the keyboard, so CONTROL gets LCONTROL here
		// and RCONTROL further down.
		mapKey(KeyEvent.VK_CONTROL, org.newdawn.slick.Input.KEY_LCONTROL);

		mapKey(KeyEvent.VK_A, org.newdawn.slick.Input.KEY_A);
		mapKey(KeyEvent.VK_S, org.newdawn.slick.Input.KEY_S);
		mapKey(KeyEvent.VK_D, org.newdawn.slick.Input.KEY_D);
		mapKey(KeyEvent.VK_F, org.newdawn.slick.Input.KEY_F);
		mapKey(KeyEvent.VK_G, org.newdawn.slick.Input.KEY_G);
		mapKey(KeyEvent.VK_H, org.newdawn.slick.Input.KEY_H);
		mapKey(KeyEvent.VK_J, org.newdawn.slick.Input.KEY_J);
		mapKey(KeyEvent.VK_K, org.newdawn.slick.Input.KEY_K);
		mapKey(KeyEvent.VK_L, org.newdawn.slick.Input.KEY_L);
		mapKey(KeyEvent.VK_SEMICOLON, org.newdawn.slick.Input.KEY_SEMICOLON);
		mapKey(KeyEvent.VK_QUOTE, org.newdawn.slick.Input.KEY_APOSTROPHE);
		// The dead-acute and back-quote codes both map to GRAVE.
		mapKey(KeyEvent.VK_DEAD_ACUTE, org.newdawn.slick.Input.KEY_GRAVE);
		mapKey(KeyEvent.VK_BACK_QUOTE, org.newdawn.slick.Input.KEY_GRAVE);

		// One AWT SHIFT code covers both shift keys. With the call after SLASH, its list ends as
		// LSHIFT then RSHIFT.
		mapKey(KeyEvent.VK_SHIFT, org.newdawn.slick.Input.KEY_LSHIFT);
		mapKey(KeyEvent.VK_BACK_SLASH, org.newdawn.slick.Input.KEY_BACKSLASH);
		mapKey(KeyEvent.VK_Z, org.newdawn.slick.Input.KEY_Z);
		mapKey(KeyEvent.VK_X, org.newdawn.slick.Input.KEY_X);
		mapKey(KeyEvent.VK_C, org.newdawn.slick.Input.KEY_C);
		mapKey(KeyEvent.VK_V, org.newdawn.slick.Input.KEY_V);
		mapKey(KeyEvent.VK_B, org.newdawn.slick.Input.KEY_B);
		mapKey(KeyEvent.VK_N, org.newdawn.slick.Input.KEY_N);
		mapKey(KeyEvent.VK_M, org.newdawn.slick.Input.KEY_M);
		mapKey(KeyEvent.VK_COMMA, org.newdawn.slick.Input.KEY_COMMA);
		mapKey(KeyEvent.VK_PERIOD, org.newdawn.slick.Input.KEY_PERIOD);
		mapKey(KeyEvent.VK_SLASH, org.newdawn.slick.Input.KEY_SLASH);
		mapKey(KeyEvent.VK_SHIFT, org.newdawn.slick.Input.KEY_RSHIFT);
		mapKey(KeyEvent.VK_MULTIPLY, org.newdawn.slick.Input.KEY_MULTIPLY);

		// CONTEXT_MENU gets LALT here and RMENU further down. ALT is given the same two codes at
		// the end, so both AWT codes return equal lists.
		mapKey(KeyEvent.VK_CONTEXT_MENU, org.newdawn.slick.Input.KEY_LALT);
		mapKey(KeyEvent.VK_SPACE, org.newdawn.slick.Input.KEY_SPACE);
		mapKey(KeyEvent.VK_CAPS_LOCK, org.newdawn.slick.Input.KEY_CAPITAL);

		mapKey(KeyEvent.VK_F1, org.newdawn.slick.Input.KEY_F1);
		mapKey(KeyEvent.VK_F2, org.newdawn.slick.Input.KEY_F2);
		mapKey(KeyEvent.VK_F3, org.newdawn.slick.Input.KEY_F3);
		mapKey(KeyEvent.VK_F4, org.newdawn.slick.Input.KEY_F4);
		mapKey(KeyEvent.VK_F5, org.newdawn.slick.Input.KEY_F5);
		mapKey(KeyEvent.VK_F6, org.newdawn.slick.Input.KEY_F6);
		mapKey(KeyEvent.VK_F7, org.newdawn.slick.Input.KEY_F7);
		mapKey(KeyEvent.VK_F8, org.newdawn.slick.Input.KEY_F8);
		mapKey(KeyEvent.VK_F9, org.newdawn.slick.Input.KEY_F9);
		mapKey(KeyEvent.VK_F10, org.newdawn.slick.Input.KEY_F10);

		mapKey(KeyEvent.VK_NUM_LOCK, org.newdawn.slick.Input.KEY_NUMLOCK);
		mapKey(KeyEvent.VK_SCROLL_LOCK, org.newdawn.slick.Input.KEY_SCROLL);
		mapKey(KeyEvent.VK_NUMPAD7, org.newdawn.slick.Input.KEY_NUMPAD7);
		mapKey(KeyEvent.VK_NUMPAD8, org.newdawn.slick.Input.KEY_NUMPAD8);
		mapKey(KeyEvent.VK_NUMPAD9, org.newdawn.slick.Input.KEY_NUMPAD9);
		mapKey(KeyEvent.VK_SUBTRACT, org.newdawn.slick.Input.KEY_SUBTRACT);
		mapKey(KeyEvent.VK_NUMPAD4, org.newdawn.slick.Input.KEY_NUMPAD4);
		mapKey(KeyEvent.VK_NUMPAD5, org.newdawn.slick.Input.KEY_NUMPAD5);
		mapKey(KeyEvent.VK_NUMPAD6, org.newdawn.slick.Input.KEY_NUMPAD6);
		mapKey(KeyEvent.VK_ADD, org.newdawn.slick.Input.KEY_ADD);
		mapKey(KeyEvent.VK_NUMPAD1, org.newdawn.slick.Input.KEY_NUMPAD1);
		mapKey(KeyEvent.VK_NUMPAD2, org.newdawn.slick.Input.KEY_NUMPAD2);
		mapKey(KeyEvent.VK_NUMPAD3, org.newdawn.slick.Input.KEY_NUMPAD3);
		mapKey(KeyEvent.VK_NUMPAD0, org.newdawn.slick.Input.KEY_NUMPAD0);
		mapKey(KeyEvent.VK_DECIMAL, org.newdawn.slick.Input.KEY_DECIMAL);

		mapKey(KeyEvent.VK_F11, org.newdawn.slick.Input.KEY_F11);
		mapKey(KeyEvent.VK_F12, org.newdawn.slick.Input.KEY_F12);

		mapKey(KeyEvent.VK_F13, org.newdawn.slick.Input.KEY_F13);
		mapKey(KeyEvent.VK_F14, org.newdawn.slick.Input.KEY_F14);
		mapKey(KeyEvent.VK_F15, org.newdawn.slick.Input.KEY_F15);

		mapKey(KeyEvent.VK_KANA, org.newdawn.slick.Input.KEY_KANA);
		mapKey(KeyEvent.VK_CONVERT, org.newdawn.slick.Input.KEY_CONVERT);
		mapKey(KeyEvent.VK_NONCONVERT, org.newdawn.slick.Input.KEY_NOCONVERT);
		// EQUALS already holds the main EQUALS code, so its list becomes EQUALS then NUMPADEQUALS.
		// A lookup cannot tell the main-row key from the keypad key.
		mapKey(KeyEvent.VK_EQUALS, org.newdawn.slick.Input.KEY_NUMPADEQUALS);
		mapKey(KeyEvent.VK_CIRCUMFLEX, org.newdawn.slick.Input.KEY_CIRCUMFLEX);
		mapKey(KeyEvent.VK_AT, org.newdawn.slick.Input.KEY_AT);
		mapKey(KeyEvent.VK_COLON, org.newdawn.slick.Input.KEY_COLON);
		mapKey(KeyEvent.VK_UNDERSCORE, org.newdawn.slick.Input.KEY_UNDERLINE);
		mapKey(KeyEvent.VK_KANJI, org.newdawn.slick.Input.KEY_KANJI);
		mapKey(KeyEvent.VK_STOP, org.newdawn.slick.Input.KEY_STOP);

		// ENTER's third entry, after the two RETURN mappings above.
		mapKey(KeyEvent.VK_ENTER, org.newdawn.slick.Input.KEY_NUMPADENTER);
		mapKey(KeyEvent.VK_CONTROL, org.newdawn.slick.Input.KEY_RCONTROL);
		// As with EQUALS, the list for COMMA ends as COMMA then NUMPADCOMMA.
		mapKey(KeyEvent.VK_COMMA, org.newdawn.slick.Input.KEY_NUMPADCOMMA);
		mapKey(KeyEvent.VK_DIVIDE, org.newdawn.slick.Input.KEY_DIVIDE);
		mapKey(KeyEvent.VK_CONTEXT_MENU, org.newdawn.slick.Input.KEY_RMENU);

		mapKey(KeyEvent.VK_PAUSE, org.newdawn.slick.Input.KEY_PAUSE);
		mapKey(KeyEvent.VK_HOME, org.newdawn.slick.Input.KEY_HOME);
		mapKey(KeyEvent.VK_UP, org.newdawn.slick.Input.KEY_UP);
		// Slick names Page Up and Page Down PRIOR and NEXT.
		mapKey(KeyEvent.VK_PAGE_UP, org.newdawn.slick.Input.KEY_PRIOR);
		mapKey(KeyEvent.VK_LEFT, org.newdawn.slick.Input.KEY_LEFT);
		mapKey(KeyEvent.VK_RIGHT, org.newdawn.slick.Input.KEY_RIGHT);
		mapKey(KeyEvent.VK_END, org.newdawn.slick.Input.KEY_END);
		mapKey(KeyEvent.VK_DOWN, org.newdawn.slick.Input.KEY_DOWN);
		mapKey(KeyEvent.VK_PAGE_DOWN, org.newdawn.slick.Input.KEY_NEXT);
		mapKey(KeyEvent.VK_INSERT, org.newdawn.slick.Input.KEY_INSERT);
		mapKey(KeyEvent.VK_DELETE, org.newdawn.slick.Input.KEY_DELETE);

		// AWT has a single WINDOWS code, so it returns both LWIN and RWIN.
		mapKey(KeyEvent.VK_WINDOWS, org.newdawn.slick.Input.KEY_LWIN);
		mapKey(KeyEvent.VK_WINDOWS, org.newdawn.slick.Input.KEY_RWIN);

		// Alt maps to both left and right alt.
		mapKey(KeyEvent.VK_ALT, org.newdawn.slick.Input.KEY_LALT);
		mapKey(KeyEvent.VK_ALT, org.newdawn.slick.Input.KEY_RMENU);
	}

	/**
	 * Create mapping between swing key and slick key.
	 * 
	 * @param swingKey The swing key code.
	 * @param slickKey The slick key code.
	 */
	private void mapKey(int swingKey, int slickKey)
	{
		Integer key = swingKey;
		// A null result means this AWT code has no entry yet, so a new list is created and stored.
		// Later calls for the same code append to that stored list.
		ArrayList<Integer> slickKeys = swingToSlickMap.get(key);
		if(slickKeys == null){
			// A capacity of 2 fits the usual one- or two-entry lists. ENTER, with three entries,
			// makes its list grow.
			slickKeys = new ArrayList<Integer>(2);
			swingToSlickMap.put(key, slickKeys);
		}
		// Appends with no duplicate check, so mapping the same pair twice stores it twice and
		// getSlickKeys returns it twice.
		slickKeys.add(slickKey);
	}

	/**
	 * Check if a swing key is present in the map.
	 * 
	 * @param swingKey The swing key code.
	 * @return true if the key is present.
	 */
	public boolean hasSlickKey(int swingKey)
	{
		// Every stored list receives an entry as soon as it is created, so a non-null result means
		// at least one Slick code.
		return swingToSlickMap.get(swingKey) != null;
	}

	/**
	 * Gets the slick keys for the specified swing key.
	 * 
	 * @param swingKey The swing key code.
	 * @return The slick keys or null if the swing key wasn't present in the
	 *         map.
	 */
	public ArrayList<Integer> getSlickKeys(int swingKey)
	{
		// Returns the map's stored list itself, so a caller that modifies it changes the result of
		// later lookups for that key.
		return swingToSlickMap.get(swingKey);
	}
}

/*
 * Checks that a system message puts the player's name, in that player's color, where %s stands,
 * and escapes HTML in both the name and the text. The Chat is an anonymous subclass with empty
 * hooks and a null argument, so no window is needed.
 */
package com.ralriren.mule.frame;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;

import org.junit.Test;

public class ChatTest {

	@Test
	public void systemMessageShowsNameAtPlaceholderAndEscapesHtml() {
		Chat chat = new Chat(null) {
			public JComponent getSwingComponent() { return chatPanel; }
			protected void chatInputKeyPressed(KeyEvent e) { }
			protected void focusLost() { }
			protected void mouseClicked() { }
			protected void chatCleared() { }
		};
		chat.addSystemMessage("%s bid 50% on <b>Food</b> & won", "<i>Bob", 1);
		String html = chat.getChatHistory();
		// The percent sign in "50% on" comes through as written, so only %s is treated as a
		// placeholder.
		assertTrue(html, html.contains("<font color=\"" + chat.getColor(1) + "\">&lt;i&gt;Bob</font>"
				+ " bid 50% on &lt;b&gt;Food&lt;/b&gt; &amp; won"));
	}
}

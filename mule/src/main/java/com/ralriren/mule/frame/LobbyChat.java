/*
 * Lobby chat panel tied to the master server connection. Incoming batches pass through
 * addLobbyMessages, which shows only messages newer than the last seen id and then advances that
 * id. Typed text is echoed locally in the user's colour, then sent through MasterClient. Names and
 * texts are HTML-encoded before they are wrapped in markup, and input is disabled if the
 * connection is already closed at construction.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.HTMLEncode;
import com.ralriren.mule.model.UserInfo;
import com.ralriren.mule.network.MasterClient;
import com.ralriren.mule.network.MasterResponse;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.swing.JComponent;

public class LobbyChat extends Chat {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger("mule");

	private MasterClient masterClient;
	private UserInfo userInfo;
	/**
	 * Highest message id shown so far; zero means none yet.
	 */
	private long lastLobbyChatId;
	/**
	 * Maps user ids to names; a later setUsers call overwrites the names of ids it repeats.
	 */
	private HashMap<Long, String> lobbyUserNames = new HashMap<Long, String>();
	private final String myTextColor;

	public LobbyChat(MetaFrame frame, MasterClient masterClient,
			UserInfo userInfo) {

		super(frame);
		this.masterClient = masterClient;
		this.userInfo = userInfo;
		// Blue is stored as a hex RGB string so it can go into a font colour attribute.
		myTextColor = FrameUtil.toHexRGB(new Color(0, 0, 255));
		lastLobbyChatId = 0;

		if (masterClient.isClosed()) {
			addSystemMessage("Connection to Master Server is closed");
			addSystemMessage("Chat is disabled");
			chatInput.setEnabled(false);
		} else {
			chatInput.setEnabled(true);
		}
	}

	public JComponent getSwingComponent() {
		return chatPanel;
	}

	public void addLobbyMessages(MasterResponse.RefreshLobby.Message[] messages) {
		if (messages == null) {
			return;
		}

		// Example: with lastLobbyChatId 5 and incoming ids 4, 7, 6, id 4 is skipped, 7 and 6 are
		// shown in that order, and the last id becomes 7.
		long maxId = lastLobbyChatId;

		for (int i = 0; i < messages.length; i++) {
			MasterResponse.RefreshLobby.Message chatMessage = messages[i];
			long chatId = chatMessage.getId();
			if (chatId <= lastLobbyChatId) {
				continue;
			}

			if (chatId > maxId) {
				maxId = chatId;
			}

			String name = chatMessage.getName();
			String text = chatMessage.getText();
			addMessage("<p><b>" + HTMLEncode.encode(name) + "</b>: "
					+ HTMLEncode.encode(text) + "</p>");
			logger.info("Lobby Chat (" + chatId + ") " + name + ": " + text);
		}

		// Updated only after the loop, so every message in the batch is checked against the id
		// from before this call.
		lastLobbyChatId = maxId;
	}

	protected void chatInputKeyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			String text = chatInput.getText();
			if (isValidChatText(text)) {
				logger.info("Lobby Chat Send: " + text);
				String name = HTMLEncode.encode(userInfo.getName());
				// The own message is added locally at once instead of waiting for the server to
				// echo it.
				addMessage("<p><font color=\"#" + myTextColor + "\"><b>" + name
						+ "</b>: " + HTMLEncode.encode(text) + "</font></p>");
				masterClient.sendChatMessage(text);
				// Cleared only after a valid send; invalid text stays in the field.
				chatInput.setText("");
			}
		}
	}

	protected void mouseClicked() {

	}

	protected void chatCleared() {
		chatInput.setText("");
	}

	public void setLastLobbyMessageId(long lastLobbyChatId) {
		this.lastLobbyChatId = lastLobbyChatId;
	}

	public long getLastLobbyMessageId() {
		return lastLobbyChatId;
	}

	public void setUsers(MasterResponse.RefreshLobby.User[] users) {
		if (users == null) {
			return;
		}

		for (MasterResponse.RefreshLobby.User u : users) {
			lobbyUserNames.put(u.getId(), u.getName());
		}
	}

	protected void focusLost() {

	}
}

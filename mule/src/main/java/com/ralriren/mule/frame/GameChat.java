package com.ralriren.mule.frame;

import com.ralriren.mule.HTMLEncode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Timer;

/**
 * Chat used in game.
 */
public class GameChat
				extends Chat {

	/** Our version ID so the IDE shuts up :P */
	private static final long	serialVersionUID	= 1L;

	/** Frame */
	private final MetaFrame		frame;

	/** Split pane holding chat and user list. */
	private JSplitPane			chatSplitPane;
	/** Model for <code>userList</code>. */
	private UserListModel		userListModel;
	/** List showing all users. */
	private JList				userList;

	/** Panel containing <code>userList</code> and <code>kick</code>. */
	private JPanel	userListPanel;

	/** Kick button. */
	private JButton	kick;

	/** Timer used to blink chat input field. */
	private Timer	blinkTimer;
	/**
	 * The color to blink chat input.
	 */
	private Color	blinkColor	= Color.cyan;

	/**
	 * When focus is gained by the chat input, should the input be cleared
	 **/
	private boolean	clearChatInputOnFocus;

	/**
	 * The string of the input when we initiate the chat input
	 **/
	private static final String START_CHAT_STRING = "Press [Enter] or click here to chat";

	/**
	 * Initialize the chat.
	 * 
	 * @param frame The frame.
	 */
	public GameChat(final MetaFrame frame)
	{
		// The super constructor already ran chatCleared; clearChatInputOnFocus keeps the true set
		// there because the field has no initializer.
		super(frame);
		this.frame = frame;
		userListModel = new UserListModel();
		userList = new JList(userListModel);
		userList.setCellRenderer(new UserListRenderer());
		userList.setFont(userList.getFont().deriveFont(Font.BOLD));
		userList.setFocusable(false);
		kick = new JButton("Kick");
		kick.setEnabled(false);
		kick.setFocusable(false);

		JScrollPane scrollPane = new JScrollPane(userList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		userListPanel = new JPanel();
		userListPanel.setLayout(new BorderLayout());
		userListPanel.add(scrollPane, BorderLayout.CENTER);
		userListPanel.add(kick, BorderLayout.SOUTH);

		chatSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, userListPanel, chatPanel);
		// Gives the user list 155 px; preferred width 0 leaves the width to the enclosing layout.
		chatSplitPane.setDividerLocation(155);
		chatSplitPane.setPreferredSize(new Dimension(0, 150));

		// One-shot flash: after 100 ms the background returns to white if the input is still
		// enabled, and the timer stops itself.
		blinkTimer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if(chatInput.isEnabled()){
					chatInput.setBackground(Color.white);
				}
				blinkTimer.stop();
			}
		});

		userList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				// Any key pressed in the user list hands focus back to the frame's default
				// component.
				frame.focusDefaultComponent();
			}
		});

	}

	/**
	 * {@inheritDoc}
	 */
	public JComponent getSwingComponent(){
		return chatSplitPane;
	}

	/**
	 * Get the user list.
	 * 
	 * @return The user list.
	 */
	public JList getUserList()
	{
		return userList;
	}

	/**
	 * Get the user list model.
	 * 
	 * @return The user list model.
	 */
	public UserListModel getUserListModel()
	{
		return userListModel;
	}

	/**
	 * Get the kick button.
	 * 
	 * @return The kick button.
	 */
	public JButton getKickButton()
	{
		return kick;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralriren.mule.frame.Chat#chatInputKeyPressed(java.awt.event.KeyEvent)
	 */
	@Override
	protected void chatInputKeyPressed(KeyEvent e)
	{
		int key = e.getKeyCode();

		switch(key){
			case KeyEvent.VK_ENTER:
				String msg = chatInput.getText();
				if(isValidChatText(msg)){
					frame.sendChatMessage(msg);
				}
				// The field is cleared on Enter even when blank text was not sent.
				chatInput.setText("");
				break;
			case KeyEvent.VK_ESCAPE:
				frame.focusDefaultComponent();
				break;
		}
	}

	/**
	 * Add message from a specific user to the chat panel.
	 * 
	 * @param message The message
	 * @param userIndex The index of the user who sent the message.
	 */
	protected void addUserMessage(String message, int userIndex)
	{
		UserListModel.UserItem user;
		String name;
		int colorIndex;

		user = userListModel.getUser(userIndex);
		// Users missing from the model are shown as "Unknown" in color 0.
		name = "Unknown";
		colorIndex = 0;

		if(user != null){
			name = user.name;
			colorIndex = user.colorIndex;
		}

		addMessage("<p><font color=\"" + getColor(colorIndex) + "\"><b>"
			+ HTMLEncode.encode(name) + ":</b></font> " + HTMLEncode.encode(message) + "</p>");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void focusLost()
	{
		// Blank input is replaced by the start prompt, which the next startChat removes.
		if(!isValidChatText(chatInput.getText())){
			// Re-initialize chat
			chatCleared();
		}

		chatInput.setEnabled(false);
		// A null background makes the field use its parent's background.
		chatInput.setBackground(null);
	}

	/**
	 * Blink chat input.
	 */
	private void blink()
	{
		chatInput.setBackground(blinkColor);
		blinkTimer.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void mouseClicked()
	{
		if(!chatInput.isEnabled()){
			startChat();
		}
	}

	/**
	 * Start/initiate the chat
	 */
	public void startChat()
	{
		// The prompt is removed only on the first start after a clear, so typed text survives
		// refocusing.
		if(clearChatInputOnFocus){
			chatInput.setText("");
			clearChatInputOnFocus = false;
		}
		chatInput.setEnabled(true);
		chatInput.requestFocusInWindow();
		chatInput.grabFocus();
	}

	/* (non-Javadoc)
	 * @see com.ralriren.mule.frame.Chat#chatCleared()
	 */
	@Override
	protected void chatCleared()
	{
		chatInput.setEnabled(false);
		chatInput.setText(START_CHAT_STRING);
		clearChatInputOnFocus = true;
	}
}

package com.ralriren.mule.frame;

import com.ralriren.mule.HTMLEncode;
import com.ralriren.mule.view.ViewProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

/**
 * Abstract chat implementation
 */
public abstract class Chat {

	/**
	 * Get the swing component
	 * 
	 * @return The swing component
	 */
	public abstract JComponent getSwingComponent();

	/** Our version ID so the IDE shuts up :P */
	private static final long	serialVersionUID	= 1L;

	/** Our logger */
	private static Logger		logger				= Logger.getLogger("mule");

	/** Used to store chat input and chat text */
	protected JPanel			chatPanel;
	/** Chat input field. */
	protected JTextField		chatInput;
	/** Button used to send a message. */
	private JButton				chatSend;
	/** Panel used for <code>chatInput</code>. */
	private JPanel				chatSendPanel;
	/** Scroll pane in which the chat messages will go. */
	private JScrollPane			chatScroll;
	/** HTML pane showing the chat messages */
	private JEditorPane	chatMessages;

	/**
	 * Built once from the pane's foreground color at construction; every clearChat reloads this
	 * same HTML.
	 */
	private String  emptyDocument;
	private HTMLDocument	htmlDocument;
	/**
	 * The "content" paragraph; messages are inserted before it, so it always stays last.
	 */
	private Element			htmlBody;

	/**
	 * Use this method to acquire the chat history (html) 
	 * @return The chat history as HTML
	 */
	public String getChatHistory(){
		return chatMessages.getText();
	}
	
	/**
	 * Get the base text color
	 * 
	 * @return base text color
	 */
	protected Color getTextColor()
	{
		return chatMessages.getForeground();
	}

	/** The maximum number of chars the user can enter */
	private static final int	MAX_CHAT_MESSAGE_LENGTH	= 300;

	/**
	 * Initialize the chat.
	 * 
	 * @param defaultComponent The frame whose default component gets focus
	 *            when the user presses escape.
	 */
	public Chat(final MetaFrame defaultComponent)
	{
		//
		// Init component.
		//
		chatMessages = new JEditorPane("text/html", "");
		chatMessages.setEditable(false);
		chatMessages.setFocusable(true);
		// Must run before clearChat, which loads this string into the pane.
		emptyDocument = createHTMLDocument(FrameUtil.toHexRGB(chatMessages.getForeground()));

		Chat.this.chatScroll = new JScrollPane(chatMessages, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		chatSend = new JButton("Send");
		chatSend.setEnabled(false);
		chatInput = new JTextField();
		chatSendPanel = new JPanel(new BorderLayout());
		chatSendPanel.add(chatInput, BorderLayout.CENTER);

		chatPanel = new JPanel();
		chatPanel.setLayout(new BorderLayout());
		chatPanel.add(chatScroll, BorderLayout.CENTER);
		chatPanel.add(chatSendPanel, BorderLayout.SOUTH);

		chatInput.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				chatInputKeyPressed(e);
			}

			@Override
			public void keyTyped(KeyEvent e)
			{
				// Blocks typed characters once the field holds 300 or more; text that arrives
				// without a key event is not limited here.
				if(chatInput.getText().length() >= MAX_CHAT_MESSAGE_LENGTH){
					e.consume();
				}
			}
		});

		chatInput.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e)
			{
			}

			public void focusLost(FocusEvent e)
			{
				Chat.this.focusLost();
			}
		});

		chatInput.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				Chat.this.mouseClicked();
			}
		});

		chatMessages.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e)
			{
				switch(e.getKeyCode()){
					case KeyEvent.VK_ESCAPE:
						defaultComponent.focusDefaultComponent();
						break;
				}
			}
		});

		// This runs the subclass chatCleared hook before the subclass constructor body, so that
		// hook may use only state Chat has already set up.
		clearChat();
	}

	/**
	 * Check if the text is valid, i.e. contains at least one non-space
	 * character.
	 * 
	 * @param text The text to check.
	 * @return true if the text is valid.
	 */
	protected boolean isValidChatText(String text)
	{
		if(text == null){
			return false;
		}
		for(int i = 0; i < text.length(); i++){
			// Only the plain space counts as blank: "" and "   " are invalid, while a lone tab is
			// valid.
			if(text.charAt(i) != ' '){
				return true;
			}
		}
		return false;
	}

	/**
	 * Clear chat log and reset chat.
	 */
	void clearChat()
	{
		chatMessages.setText(emptyDocument);

		// setText replaces the document, so both references are fetched again; older ones would
		// point at the discarded document.
		htmlDocument = (HTMLDocument) chatMessages.getDocument();
		htmlBody = htmlDocument.getElement("content");
		chatCleared();

	}

	/**
	 * Add system message to the chat window.
	 * 
	 * @param message The message to display. <code>&#37;s</code> will be
	 *            replaced with a colored version of <code>name</code>.
	 * @param name The name to substitute in <code>message</code>.
	 * @param colorIndex The color index of <code>name</code>.
	 */
	protected void addSystemMessage(String message, String name, int colorIndex)
	{
		message = HTMLEncode.encode(message);
		name = HTMLEncode.encode(name);
		// Substitution happens after encoding so the inserted font tag is not escaped; only the
		// first marker is replaced.
		message = message.replaceFirst("&#37;s",
			"<font color=\"" + getColor(colorIndex) + "\">" + name + "</font>");
		addMessage("<p><b>" + message + "</b></p>");
	}

	/**
	 * Add system message to the chat window.
	 * 
	 * @param message The message to display.
	 */
	protected void addSystemMessage(String message)
	{
		addMessage("<p><b>" + HTMLEncode.encode(message) + "</b></p>");
	}

	/**
	 * Add an HTML message to the document, before the content marker.
	 * @param message The HTML message
	 */
	protected void addMessage(String message)
	{
		try {
			htmlDocument.insertBeforeStart(htmlBody, message);
			// Moving the caret to the end scrolls the pane to the newest message.
			chatMessages.setCaretPosition(htmlDocument.getLength());
		} catch (BadLocationException e) {
			// Failures are logged together with the message, and the message is dropped; nothing
			// reaches the caller.
			logger.log(Level.SEVERE, e.toString(), e);
			logger.severe("Messages was: "+message);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.toString(), e);
			logger.severe("Messages was: "+message);
		}
	}


	/**
	 * Get the HTML color for the specified color index.
	 * 
	 * @param colorIndex The color index.
	 * @return The color in HTML format.
	 */
	protected String getColor(int colorIndex)
	{
		// colorIndex must be a valid index into metaFrameColors, or ArrayIndexOutOfBoundsException
		// is thrown.
		return ViewProperties.get().metaFrameColors[colorIndex];
	}

	/**
	 * Set focus to input field.
	 */
	public void focusChatInput()
	{
		chatInput.requestFocusInWindow();
	}

	
	/**
	 * Handle key pressed in chatInput text field.
	 * 
	 * @param e The event.
	 */
	protected abstract void chatInputKeyPressed(KeyEvent e);

	/**
	 * Handle focus loss on input field
	 */
	protected abstract void focusLost();

	/**
	 * Handle mouse clicked
	 */
	protected abstract void mouseClicked();

	/**
	 * A request has been made to clear the chat
	 */
	protected abstract void chatCleared();

	/**
	 * Builds an empty chat document with all CSS inline.
	 * 
	 * @param fontColor Hexadecimal representation of chat font
	 * @return The HTML of a new, empty document
	 */
	private String createHTMLDocument(String fontColor)
	{
		StringBuilder b = new StringBuilder();
		b.append("<html><head><style type=\"text/css\"><!--");
		b.append("body { ");
		b.append("\tfont-family: verdana, arial, sans-serif;");
		b.append("\tfont-size: 11 pt;");
		b.append("\tcolor: #").append(fontColor).append(";");
		b.append("\tpadding: 0;");
		b.append("\tmargin: 0;");
		b.append("}");
		b.append("p {");
		b.append("\tmargin: 0;");
		b.append("}");
		b.append("#content {");
		// Zero font size keeps the placeholder paragraph from adding height below the messages.
		b.append("\tfont-size: 0 pt;");
		b.append("}");
		b.append("--></style>");
		b.append("</head>");
		// clearChat looks this paragraph up by its id.
		b.append("<body><p id=\"content\">&nbsp;</p>");
		b.append("</body></html>");
		return b.toString();
	}

}

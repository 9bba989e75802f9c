/*
 * Builds a modal credits dialog. The constructor first calls initComponents, which creates the
 * close button and lays out a single vertical column of labels. It then attaches a listener that
 * hides the dialog when that button is pressed. Header labels use a bold form of the dialog's own
 * font, and spacers one font size tall separate the groups. The dialog is only hidden, never
 * disposed, so the same instance can be shown again.
 */
package com.ralriren.mule.frame;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog {

	private static final long	serialVersionUID	= 1L;

	private JButton	closeButton;

	public AboutDialog(JFrame parent)
	{
		// Modal with the parent frame as owner, so a setVisible(true) call blocks until the dialog
		// is hidden. The title passed here is replaced in initComponents.
		super(parent, "About", true);
		// Must run before the listener is attached, because closeButton is only created inside
		// initComponents and is still null before that.
		initComponents();

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Hides rather than disposes, which matches the HIDE_ON_CLOSE operation set for
				// the window's own close box.
				setVisible(false);
			}
		});
	}

	/** Init components. */
	private void initComponents()
	{
		closeButton = new JButton("Close");

		// ORing Font.BOLD into the current style adds bold and keeps italic if present. For
		// example, a plain 12-point font yields bold 16.
		Font smallLargeFont = getFont().deriveFont(getFont().getStyle() | Font.BOLD,
			getFont().getSize() + 4);
		// Same style change at the unchanged size. Every header label uses this font.
		Font boldFont = getFont().deriveFont(getFont().getStyle() | Font.BOLD, getFont().getSize());
		// The size of the plain font sets the height of each spacer below.
		Font font = getFont();

		//== General
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setTitle("About Planet M.U.L.E.");
		setModal(true);
		setResizable(false);

		JLabel developerLabel = new JLabel("Developed by Example Studio");
		developerLabel.setFont(boldFont);
		JLabel programmer1Label = new JLabel("Alex Example");
		JLabel programmer2Label = new JLabel("Sam Sample");
		JLabel graphicsHeaderLabel = new JLabel("Graphics");
		graphicsHeaderLabel.setFont(boldFont);
		JLabel graphicsLabel = new JLabel("Jordan Placeholder");
		JLabel soundHeaderLabel = new JLabel("Audio by Echo Works");
		soundHeaderLabel.setFont(boldFont);
		JLabel soundLabel = new JLabel("Casey Doe (sound)");
		JLabel musicLabel = new JLabel("Jamie Example (music)");
		
		JLabel aiHeaderLabel = new JLabel("Artificial Intelligence");
		aiHeaderLabel.setFont(boldFont);
		JLabel aiLabel = new JLabel("devuser");
		
		JLabel manyThanksHeaderLabel = new JLabel("Many Thanks to");
		manyThanksHeaderLabel.setFont(boldFont);

		JLabel manyThanksLabel = new JLabel("Morgan Tester for general assistance");
		
		JLabel bottomHeaderLabel = new JLabel("Produced by Example Publisher, 2009");
		bottomHeaderLabel.setFont(boldFont);
		
		JPanel contentPanel = new JPanel();
		// Adds a 20-pixel empty margin on all four sides of the column.
		contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		// Y_AXIS stacks children top to bottom in the order they are added, so the add order below
		// is the on-screen order.
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.add(developerLabel);
		// Each rigid area is 1 pixel wide and one font size tall, for example 12 pixels for a
		// 12-point font. This leaves a blank line between groups.
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(programmer1Label);
		contentPanel.add(programmer2Label);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(graphicsHeaderLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(graphicsLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(soundHeaderLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(soundLabel);
		contentPanel.add(musicLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(aiHeaderLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(aiLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(manyThanksHeaderLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(manyThanksLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(bottomHeaderLabel);
		contentPanel.add(Box.createRigidArea(new Dimension(1, font.getSize())));
		contentPanel.add(closeButton);

		add(contentPanel);
		// pack sizes the dialog to the column's preferred size. Because setResizable(false) was
		// called, the user cannot change that size.
		pack();
	}

}

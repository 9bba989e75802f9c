/*
 * Renders lobby table cells with one reused JLabel, showing the two section label rows in bold and
 * user rows in the label's default font.
 */
package com.ralriren.mule.frame;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class UserTableRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private Font nameFont;
	private Font labelFont;
	
	public UserTableRenderer() {
		nameFont = getFont();
		labelFont = getFont().deriveFont(Font.BOLD);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, 
			boolean isSelected, boolean hasFocus, int row, int column) {

		UserTableModel model = (UserTableModel) table.getModel();
		
		String text = (String) value;
		
		// These row numbers match UserTableModel's layout: Waiting at row 0 and Playing right
		// after the waiting users, so with 2 waiting users it is row 3.
		if (row == 0 || row == 1 + model.numWaiting()) {
			setFont(labelFont);
		} else {
			setFont(nameFont);
		}
		
		setText(text);
		
		return this;
	}

}

/*
 * Draws each UserItem row with one reused JLabel. Label rows take the list's normal or selection
 * foreground. User rows always take their avatar colour, even when selected. Background, enabled
 * state and font follow the list, and the label is made opaque so its background is painted.
 */
package com.ralriren.mule.frame;

import com.ralriren.mule.view.ViewProperties;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class UserListRenderer extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = -8429109923550784477L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		UserListModel.UserItem userItem = (UserListModel.UserItem) value;

		setText(userItem.toString());
		
		if (userItem.number == 0) {
			// this is just a label
			if (isSelected) {
				setForeground(list.getSelectionForeground());
			} else {
				setForeground(list.getForeground());
			}
		} else {
			// it's an actual user
			setForeground(ViewProperties.get().getAvatarMainAWTColor(userItem.colorIndex));
		}
		
		if (isSelected) {
			setBackground(list.getSelectionBackground());
		} else {
			setBackground(list.getBackground());
		}
		setEnabled(list.isEnabled());
		
		setFont(list.getFont());
		
		setOpaque(true);

		return this;
	}

}

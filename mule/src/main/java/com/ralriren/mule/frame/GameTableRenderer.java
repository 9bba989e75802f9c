/*
 * Draws each lobby table cell with one reused label. Text of games whose status is not "waiting"
 * is grayed, and the table's own selection and background colours are kept otherwise. It reads
 * each row's game back through GameTableModel, so it works only on a table whose model is that
 * class.
 */
package com.ralriren.mule.frame;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class GameTableRenderer extends JLabel 
							   implements TableCellRenderer {
	private static final long serialVersionUID = 1L;
	private Color startedColor;
	private Color startedColorSelected;
	
	public GameTableRenderer(JTable table) {
		this.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		// Opaque so that the background set for each cell is actually painted.
		this.setOpaque(true);
		this.startedColor = Color.GRAY;
		this.startedColorSelected = Color.LIGHT_GRAY;
	}
	
	public Component getTableCellRendererComponent(JTable table, 
			Object value, boolean isSelected, boolean hasFocus, int row, 
			int column) {
		
		GameTableModel model = (GameTableModel) table.getModel();
		String sval = value.toString();
		
		// Without games the only row is the placeholder, so no game is looked up for it.
		if (model.hasGames()) {
			boolean started = !model.getGame(row).getStatus().equals("waiting");
			
			if (isSelected) {
				this.setBackground(table.getSelectionBackground());
				if (started) {
					// Selected started rows use light gray so they stay readable on the selection
					// background.
					this.setForeground(this.startedColorSelected);
				} else {
					this.setForeground(table.getSelectionForeground());
				}
			} else {
				this.setBackground(table.getBackground());
				if (started) {
					this.setForeground(this.startedColor);
				} else {
					this.setForeground(table.getForeground());
				}
			}
		} else {
			this.setBackground(table.getBackground());
			this.setForeground(table.getForeground());
		}
		
		this.setText(sval);
		
		return this;
	}
}

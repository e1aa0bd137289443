/*
 * Draws an updater task as a list cell: a title row with the title, start date and a bracketed id,
 * and an indented grey italic comment below it. Every call builds a fresh panel around the same
 * four label fields, fills them from the task, then applies the list's normal or selection
 * background.
 */
package ru.seltevo.bgbilling.kernel.updater.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.kernel.updater.common.bean.UpdaterTask;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.function.TryCall;

/**
 * Отображает значение ячейки в списке.
 */
public class UpdaterTaskListRenderer
	implements ListCellRenderer<UpdaterTask>
{
	private JPanel rendererComponent = null;

	private JLabel idLabel = new JLabel();
	private JLabel dateLabel = new JLabel();
	private JLabel titleLabel = new JLabel();
	private JLabel commentLabel = new JLabel();

	@Override
	public Component getListCellRendererComponent(JList<? extends UpdaterTask> list, UpdaterTask value, int index,
												  boolean isSelected, boolean cellHasFocus) {
		// getRendererComponent must run first: it clears the comment label and re-adds the shared
		// labels to new panels, and only then does setPanelData write this task's values into
		// them.
		JPanel panel = getRendererComponent(isSelected);
		setPanelData(value);

		Color bgColor = null;
		Color fgColor = null;
		if (isSelected) {
			// Selected cells take the list's selection colours; the comment label keeps the grey
			// foreground set when the panel was built.
			panel.setBackground(bgColor == null ? list.getSelectionBackground() : bgColor);
			panel.setForeground(fgColor == null ? list.getSelectionForeground() : fgColor);
			commentLabel.setBackground(bgColor == null ? list.getSelectionBackground() : bgColor);
		} else {
			panel.setBackground(list.getBackground());
			panel.setForeground(list.getForeground());
			commentLabel.setBackground(list.getBackground());
		}

		return panel;
	}

	private JPanel getRendererComponent(boolean isSelected) {
		commentLabel.setText("");
		commentLabel.setFont(new Font("SansSerif",  Font.ITALIC, 11));
		commentLabel.setForeground(new Color(150, 150, 150));

		// The title label has weightx 1, so it takes the free width and pushes the date and id
		// labels to the right; the id gets a 20-pixel left gap.
		JPanel titlePanel = new JPanel(new GridBagLayout());
		titlePanel.setOpaque(false);
		titlePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		titlePanel.add(dateLabel,  new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		titlePanel.add(idLabel,    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,   GridBagConstraints.NONE, new Insets(3, 20,3, 3), 0, 0));

		rendererComponent = new JPanel(new GridBagLayout());
		rendererComponent.setPreferredSize(new Dimension(500, 100));
		rendererComponent.add(titlePanel,    new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		rendererComponent.add(commentLabel,  new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 30,3, 3), 0, 0));
		return rendererComponent;
	}

	private void setPanelData(UpdaterTask value) {
		TryCall.call(() -> {

			titleLabel.setText(value.getTitle());
			// An id of zero or below shows nothing; id 42 shows " [#42]".
			idLabel.setText(value.getId() > 0 ? " [#" + value.getId() + "]" : "");
			dateLabel.setText("Запуск: " + TimeUtils.formatFullDate(value.getRunDate()));
			// Wrapping the text in html makes the label render it as HTML, which lets a long
			// comment wrap inside the 550x50 preferred size; any markup in the comment is
			// interpreted as well.
			commentLabel.setText("<html>" + value.getComment() + "</html>");
			commentLabel.setPreferredSize(new Dimension(550, 50));

		});
	}
}

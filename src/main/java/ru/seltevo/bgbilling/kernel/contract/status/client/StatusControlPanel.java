/*
 * Single-row form for entering a status change: a date range, a status chosen from a combo box, a
 * comment and an optional apply button. The caller fills the combo with setStatusList, listens on
 * the button, and reads the values back through the getters when it fires.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelDateNoB;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.client.BGUComboBox;

public class StatusControlPanel extends BGUPanel {

    private BGControlPanelDateNoB dateFromP = new BGControlPanelDateNoB();
    private BGControlPanelDateNoB dateToP = new BGControlPanelDateNoB();
    private BGUComboBox<Status> statusCb = new BGUComboBox<>();
    private BGTextField commentTf = new BGTextField(30);
    private BGButton okButton = new BGButton("Применить");
    /**
     * Read by jbInit, so it decides whether the apply button is laid out; the button exists and
     * accepts listeners either way.
     */
    private boolean showOkButton;

    /**
     * Shows the apply button by default.
     */
    public StatusControlPanel() {
        this(true);
    }

    public StatusControlPanel(boolean showOkButton) {
        this.showOkButton = showOkButton;
    }

    @Override
    protected void jbInit() throws Exception {
        setLayout( new GridBagLayout());

        // Column RELATIVE places each component to the right of the previous one in row 0.
        add(new JLabel("Период:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
        add(dateFromP, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
        add(new JLabel("-"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
        add(dateToP, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));

        add(statusCb, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,15,0,0), 0, 0));

        add(new JLabel( "Комментарий:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,15,0,0), 0, 0));
        // The comment field alone has horizontal weight, so it takes any spare width.
        add(commentTf, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));

        if (showOkButton) {
            add(okButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));
        }
   }

    /**
     * Listeners attach to the apply button whether or not it is shown.
     */
    public void addActionListener(ActionListener actionListener) {
        okButton.addActionListener(actionListener);
    }

    public void setStatusList( List<Status> statusList) {
        statusCb.setData(statusList);
    }

    public BGButton getOkButton() {
        return okButton;
    }

    /**
     * Reads the id of the currently selected status, so a status must be selected before this is
     * called.
     */
    public int getStatusId() {
        return statusCb.getSelectedItem().getId();
    }

    /**
     * Converts the picker's calendar value to a java.util.Date through TimeUtils.
     */
    public Date getDateFrom() {
        return TimeUtils.convertCalendarToDate(dateFromP.getDateCalendar());
    }

    public Date getDateTo() {
        return TimeUtils.convertCalendarToDate(dateToP.getDateCalendar());
    }

    /**
     * Leading and trailing spaces are dropped from the comment.
     */
    public String getComment() {
        return commentTf.getText().trim();
    }
}

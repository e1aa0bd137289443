/*
 * Lets the operator set one domain on, or clear the domain from, a group of contracts. setData
 * fills the combo box with leaf domains from the domain directory. doItemOperation turns the
 * contract id string into integers and passes them to ContractService.contractsDomainUpdate with
 * the chosen domain id, or with 0 for the delete choice. The combo box is enabled only while the
 * set button is selected.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

public class AddDomain extends ContractGroupOperation.ContractGroupOperationItem {

    /**
     * Kept as a field because doItemOperation reads its state to choose between the selected
     * domain id and 0.
     */
    private JRadioButton set = null;

    private BGUComboBox<IdTitle> domains = new BGUComboBox<>();

    public AddDomain() {
        super(new GridBagLayout());
    }

    protected void jbInit() throws Exception {

        set = new JRadioButton("Установть домен", true);
        // Each button needs its own listener because only the clicked button fires. Both take the
        // enabled state from set, not from themselves.
        set.addActionListener(e -> {
            domains.setEnabled(set.isSelected());
        });

        JRadioButton del = new JRadioButton("Удалить домен", false);
        del.addActionListener(e -> {
            domains.setEnabled(set.isSelected());

        });

        ButtonGroup group = new ButtonGroup();
        group.add(set);
        group.add(del);

        int gridy = 0;
        JPanel panel = new JPanel(new GridBagLayout());
        // gridy++ places set, the combo and del in rows 0, 1 and 2. The combo's left inset of 25
        // indents it under the set button.
        panel.add(set, new GridBagConstraints(0, gridy++, 1, 1, 1., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 5, 0, 5), 0, 0));
        panel.add(domains, new GridBagConstraints(0, gridy++, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 25, 0, 5), 0, 0));
        panel.add(del, new GridBagConstraints(0, gridy++, 1, 1, 0., 0., GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 5, 0, 5), 0, 0));

        add(panel, new GridBagConstraints(0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    @Override
    protected void setData() {
        tryCall(() -> {
            // Parent ids are gathered first so each domain can be tested as a parent with one
            // lookup. For example, with A (id 1, parent 0), B (id 2, parent 1) and C (id 3, parent
            // 1) the set is {0, 1}, so A is dropped and B and C are listed.
            List<Domain> list = getDirectory(Domain.class, 0).directoryItems();
            Set<Integer> parentIds = list.stream().map(Domain::getParentId).collect(Collectors.toSet());
            // в список попадают только конечные домены, не являющиеся родителями других
            domains.setData(list.stream().filter(d -> !parentIds.contains(d.getId())).map(IdTitle::toIdTitle).toList());
        });
    }

    @Override
    protected boolean doItemOperation(String contractIds) {

        // Nothing is sent when the id string yields no integers, and the method returns true
        // either way.
        List<Integer> list = Utils.toIntegerList(contractIds);
        if (Utils.notEmptyCollection(list)) {
            // The service port is fetched on each call. 0 as the domain id is what the delete
            // choice sends.
            tryCall(() -> getContext().getPort(ContractService.class, 0).contractsDomainUpdate(list, set.isSelected()?domains.getSelectedItem().getId():0));
        }

        return true;
    }

    @Override
    protected String getOperationTitle() {
        return "Установка(удаление) домена";
    }

}

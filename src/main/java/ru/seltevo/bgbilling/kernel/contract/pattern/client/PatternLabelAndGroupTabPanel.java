/*
 * Shows a tree of all contract labels, ticks the labels and groups stored in a contract pattern,
 * and writes the ticked ids into a request. setData loads the whole tree through
 * ContractLabelService, and setPatternData then marks the pattern's ids in it. setRequestData
 * sends the current ticks as a comma-separated "contractLabels" attribute, and resetData clears
 * them.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;

public class PatternLabelAndGroupTabPanel
    extends PatternBaseTabPanel
{
    private ContractLabelTree contractLabelTree;

    public PatternLabelAndGroupTabPanel(Document moduleDoc)
    {
        this.contractLabelTree = new ContractLabelTree();

        setLayout(new GridBagLayout());
        add(new JScrollPane(contractLabelTree),
            new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    @Override
    public void setData(PatternData patternData)
    {
        tryCall(() -> contractLabelTree.setData(getContext().getPort(ContractLabelService.class).getContractLabelTreeItemList(-1, false)));
    }

    @Override
    public void setPatternData(ContractPattern contractPattern) throws Exception
    {
        // Groups are stored as a 64-bit mask. Each set bit i stands for label id i + 2, so groups
        // = 5 (bits 0 and 2) selects ids 2 and 4, and bit 63 gives id 65.
        long groups = contractPattern.getGroups();

        Set<Integer> selectedLabelsInPattern = new HashSet<>();

        for(int i = 0; i < 64; i++)
        {
            if((groups & (1L << i)) != 0L)
                selectedLabelsInPattern.add(i + 2);
        }

        // Explicit label ids are merged with the ids taken from the mask; the set drops any
        // duplicates.
        selectedLabelsInPattern.addAll(contractPattern.getContractLabels());

        contractLabelTree.setSelectedIds(selectedLabelsInPattern);
    }

    @Override
    public void resetData()
    {
        contractLabelTree.setSelectedIds(new ArrayList<Integer>());
    }

    @Override
    public boolean setRequestData(Request request)
    {
        List<Integer> selectedIds = contractLabelTree.getSelectedIds();

        // When any selected id is above 100, id 100 is added to the list as well. For example, [3,
        // 105] becomes [3, 105, 100].
        if(selectedIds.stream().anyMatch(el -> el > 100))
            selectedIds.add(100);

        // Every id is followed by a comma, including the last, so [3, 105, 100] gives "3,105,100,"
        // and an empty selection gives an empty string.
        String ids =  selectedIds.stream()
                .collect(StringBuilder::new,
                        (accumulator, element) -> accumulator.append(element).append(","),
                        StringBuilder::append).toString();

        request.setAttribute("contractLabels", ids);

        // Always reports success, since no selection is rejected.
        return true;
    }
}

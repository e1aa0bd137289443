/*
 * Swing panel for picking a subset of a fixed item list: chosen items sit in the left list, the
 * rest in the right, and two arrow buttons move highlighted entries between them. Two working
 * lists hold this split and are pushed into the widgets after every change. setSelect rebuilds the
 * split from an id string and getSelect reads the ids back. An optional radio pair holds an or/and
 * mode.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.editor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class MultiSelectEditor<T extends IdTitle> extends JPanel
{
    /**
     * Master list, kept as given. setSelect splits it anew into the two working lists.
     */
    private List<T> items;
    /**
     * Working lists behind the left (selected) and right (available) widgets. moveIdTitle and
     * setSelect edit them in place.
     */
    private List<T> selectItems;
    private List<T> availableItems;

    private BGUList<T> selectList;
    private BGUList<T> availableList;

    private ButtonGroup modeButtonGroup = new ButtonGroup();
    private JRadioButton orButton  = new JRadioButton("ИЛИ");
    private JRadioButton andButton = new JRadioButton("И");

    public MultiSelectEditor(List<T> items)
    {
        this(items, false);
    }

    public MultiSelectEditor(List<T> items, boolean showModePanel)
    {
        super(new GridBagLayout());

        this.items = items;

        selectItems = new ArrayList<T>();

        selectList = new BGUList<T>();
        availableItems = new ArrayList<T>();

        // All items start as available. The left widget gets no data until a move or setSelect.
        availableItems.addAll(items);

        availableList = new BGUList<T>();
        availableList.setData(availableItems);

        this.add(new JLabel("Выбранные:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(BGSwingUtilites.wrapScrollPane(selectList, 300, 200), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(getAddDeletePanel(), new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        this.add(new JLabel("Доступные:"), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        this.add(BGSwingUtilites.wrapScrollPane(availableList, 300, 200), new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The buttons join modeButtonGroup, and or is preselected, only inside getModePanel.
        // Without this panel no mode is ever selected.
        if(showModePanel) {
            this.add(getModePanel(), new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        }
    }

    private JPanel getModePanel()
    {
        andButton.setActionCommand("and");
        modeButtonGroup.add(andButton);

        orButton.setActionCommand("or");
        modeButtonGroup.add(orButton);

        orButton.setSelected(true);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Режим: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(orButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(andButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getAddDeletePanel()
    {
        JButton addButton = new JButton(ClientUtils.getIcon("arrow_left"));
        // The left arrow moves highlighted available entries into the selected list. The right
        // arrow does the reverse.
        addButton.addActionListener(e -> moveIdTitle(true,  availableItems, selectItems, availableList.getSelectedValuesList()));
        JButton deleteButton = new JButton(ClientUtils.getIcon("arrow_right"));
        deleteButton.addActionListener(e -> moveIdTitle(false, selectItems, availableItems, selectList.getSelectedValuesList()));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(deleteButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Moves each entry of the parameter selectList, which shadows the field, from one list to the
     * other. The flag add says which of the two lists is the selected one.
     */
    private void moveIdTitle(boolean add, List<T> from, List<T> to, List<T> selectList)
    {
        for(T idTitle: selectList)
        {
            boolean inserted = false;
            // Inserts before the first entry whose title sorts after the moved one, keeping a
            // title-sorted list sorted. For example, B moved into [A, C] stops at C, index 1,
            // giving [A, B, C]; D finds no greater title and is appended. Titles must be non-null.
            for(int i = 0; i< to.size(); i++)
            {
                T toIdTitle = to.get(i);
                if(toIdTitle.getTitle().compareTo(idTitle.getTitle())>0)
                {
                    to.add(i, idTitle);
                    inserted = true;
                    break;
                }
            }

            if(!inserted)
            {
                to.add(idTitle);
            }

            // Removes the first equal element from the source.
            from.remove(idTitle);
        }
        // to is selectItems when add is true, and from is when it is false. Either way, the left
        // widget gets selectItems and the right widget gets availableItems.
        this.selectList.setData(add ? to : from);
        availableList.setData(add ? from : to);
    }

    public void setMode(String mode)
    {
        // Selects the button whose action command equals mode. getModePanel sets these commands to
        // or and and; before that, getActionCommand returns the button text.
        orButton.setSelected(orButton.getActionCommand().equals(mode));
        andButton.setSelected(andButton.getActionCommand().equals(mode));
    }

    public String getMode()
    {
        // getSelection() returns null when no button in the group is selected.
        return modeButtonGroup.getSelection().getActionCommand();
    }

    public void setSelect(String selectedIds)
    {
        // Both lists are rebuilt from the master list in its order, which discards earlier moves
        // and title sorting. Ids matching no item are ignored.
        selectItems.clear();
        availableItems.clear();

        List<Integer> ids = Utils.toIntegerList(selectedIds);
        for(T idTitle: items)
        {
            if(ids.contains(idTitle.getId()))
            {
                selectItems.add(idTitle);
            }
            else
            {
                availableItems.add(idTitle);
            }
        }

        selectList.setData(selectItems);
        availableList.setData(availableItems);
    }

    public String getSelect()
    {
        List<Integer> ids = new ArrayList<Integer>();
        // Ids come from the left widget's model, which holds whatever data was last passed to its
        // setData.
        Enumeration<T> enumeration = selectList.getModel().elements();
        while(enumeration.hasMoreElements())
        {
            ids.add(Integer.valueOf(enumeration.nextElement().getId()));
        }
        return Utils.toString(ids);
    }
}

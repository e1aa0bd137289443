/*
 * Shows a list of object directories on the left and the matching directory panel on the right,
 * one card per directory. The constructor reads numbered "directory.N." entries from the resource
 * bundle, creates each panel by reflection, adds it as a card and builds the list from the titles.
 * Choosing a list entry reloads that card and brings it to the front. Toolbar actions reach
 * actionPerformed, which passes them to whichever card is visible: a BGPanel gets the raw event,
 * and a BGUPanel gets a translated action name.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

public class DirectoryEditor extends BGTabPanel {

    public static final String TAB_ID = "objectDirectoryEditor";

    /**
     * Cards are named by their index as a string, so a list item with id N maps to card "N" and to
     * component N.
     */
    private CardLayout cardLayout = new CardLayout();
    private JPanel directoryPanel = new JPanel(cardLayout);
    private BGUList<BGUListItem> directoryList = new BGUList<>();

    public DirectoryEditor() {
        super(TAB_ID, "Справочники объектов");
        this.module = "contract.object";
        jbInit();

        List<BGUListItem> directoryListItems = new ArrayList<>();
        // The loop has no upper bound. It stops at the first index whose title or class key cannot
        // be read, or whose class cannot be loaded, built or cast. Entries must therefore be
        // numbered from 0 with no gaps; with keys 0, 1 and 3, only 0 and 1 are loaded.
        for (int i = 0; true; i++) {
            String prefix = "directory." + i + ".";

            try {
                String title = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("title"));
                String className = ClientUtils.getValueFromResourceBundle(rb_name, prefix.concat("class"));
                // The class needs a no-argument constructor and must be a Component, because the
                // next line casts it and any failure ends the loop.
                Object directoryClass = Class.forName(className).getDeclaredConstructor().newInstance();
                directoryPanel.add(String.valueOf(i), (Component) directoryClass);

                if (directoryClass instanceof BGPanel) {
                    BGPanel panel = (BGPanel) directoryClass;
                    panel.init(this.module, this.getModuleId());
                    // Only directory 0 is loaded here, because CardLayout shows the first card
                    // added. The others load when they are first selected in the list.
                    if (i == 0) {
                        panel.trySetData();
                    }
                } else if (directoryClass instanceof BGUPanel) {
                    BGUPanel uPanel = (BGUPanel) directoryClass;
                    if (i == 0) {
                        uPanel.performAction("refresh");
                    }
                }

                // The item id is i, which is also the card name and the component index. That is
                // what lets listValueChanged find the card with getComponent(id).
                directoryListItems.add(new BGUListItem(i, title));

            } catch (Exception ex) {
                break;
            }
        }

        directoryList.setData(directoryListItems);
    }

    private void jbInit() {
        JPanel jPanel = new JPanel(new GridBagLayout());
        jPanel.setBorder(new BGTitleBorder(" Справочники "));
        jPanel.add(new JScrollPane(directoryList), new GridBagConstraints(0, 0, 1, 1, 1d, 1d,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        directoryList.addListSelectionListener(e -> listValueChanged(e));

        // The list sits on the left and the card area on the right, with an initial divider of
        // 300.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT,
                jPanel, directoryPanel, 300L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1d, 1d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public void actionPerformed(ActionEvent e) {
        Component panel = null;
        // CardLayout keeps only the shown card visible, so the first visible component is the
        // current directory.
        for (int i = 0; i < directoryPanel.getComponentCount(); i++) {
            panel = directoryPanel.getComponent(i);
            if (panel.isVisible()) {

                if (panel instanceof BGPanel) {
                    ((BGPanel) panel).actionPerformed(e);
                    return;
                } else if (panel instanceof BGUPanel) {

                    String actionCommand = e.getActionCommand();

                    // BGUPanel uses its own action names, so each toolbar command is mapped here:
                    // newItem to new, editItem to edit, deleteItem to delete, and refresh to
                    // refresh.
                    if ("newItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("new");
                        return;
                    } else if ("editItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("edit");
                        return;
                    } else if ("deleteItem".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("delete");
                        return;
                    } else if ("refresh".equals(actionCommand)) {
                        ((BGUPanel) panel).performAction("refresh");
                        return;
                    }

                    // Any other command is dropped for a BGUPanel, and the loop does not go on to
                    // look at other cards.
                    return;
                }
            }
        }
    }

    private void listValueChanged(ListSelectionEvent listSelectionEvent) {
        // Events fired while a selection is still changing, and events that leave nothing
        // selected, are skipped, so each choice reloads its card only once.
        if (!listSelectionEvent.getValueIsAdjusting() && !directoryList.isSelectionEmpty()) {
            directoryList.optSelectedValue().ifPresent(i -> {
                Component component = directoryPanel.getComponent(i.getId());
                if (component instanceof BGPanel) {
                    ((BGPanel) component).trySetData();
                } else if (component instanceof BGUPanel) {
                    ((BGUPanel) component).performAction("refresh");
                }
                // The card's data is reloaded first and the card is shown after, so it never
                // appears with stale contents.
                cardLayout.show(directoryPanel, String.valueOf(i.getId()));
            });
        }
    }
}

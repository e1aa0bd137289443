/*
 * Adds allowed services of one module to a group of contracts for a period, with a comment.
 * setData builds the module combo from those modules whose client package provides a
 * ServicePropertiesPanel class that ServicePanel accepts. Picking a module points the
 * PatternModuleServicePanel at that module id and reloads it. doItemOperation requires a start
 * date and serialises the services chosen in that panel. It sends them with the dates, comment,
 * contract ids and module id as an addResolvedService request and returns the checked status of
 * the reply.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.services.ServicePanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.admin.common.service.AdminService;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternModuleServicePanel;
import ru.seltevo.common.Utils;

public class AddResolvedService extends ContractGroupOperation.ContractGroupOperationItem {

    /**
     * Created with -1, the same value used below when no module id can be read; setMid later
     * points it at the chosen module.
     */
    PatternModuleServicePanel servicePanel = new PatternModuleServicePanel(-1);
    private JTextArea comment = new JTextArea();

    /**
     * The top panel holds the module combo and the period. The bottom panel holds the service
     * panel and the comment side by side with equal weights.
     */
    JPanel topPanel = new JPanel(new GridBagLayout());
    JPanel bottomPanel = new JPanel(new GridBagLayout());

    private BGComboBox<ComboBoxItem> modules_CB = new BGComboBox<>();

    private BGControlPanelPeriod period = new BGControlPanelPeriod();

    public AddResolvedService() {
        super(new GridBagLayout());
    }

    protected void jbInit() throws Exception {

        add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
        add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
        JPanel modulePanel = new JPanel();
        modulePanel.setBorder(new BGTitleBorder("Модуль"));
        modulePanel.setLayout(new GridBagLayout());
        
        modulePanel.add(modules_CB, new GridBagConstraints(0, 0, 1, 1, 1., 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 
                new Insets(0, 5, 0, 5), 0, 0));
        
        topPanel.add(modulePanel, new GridBagConstraints(0, 0, 1, 1, 1., 0., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // The period takes no extra width (weightx 0) and fills only horizontally, so the module
        // panel gets the spare width of the top row.
        topPanel.add(period, new GridBagConstraints(1, 0, 1, 1, 0.0, 1., GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel commentPanel = new JPanel();
        commentPanel.setBorder(new BGTitleBorder("Комментарий"));
        commentPanel.setLayout(new GridBagLayout());
        commentPanel.add(new JScrollPane(comment), new GridBagConstraints(0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
        
        bottomPanel.add(servicePanel, new GridBagConstraints(0, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        
        bottomPanel.add(commentPanel, new GridBagConstraints(1, 0, 1, 1, 1., 1., GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(5, 0, 5, 5), 0, 0));

        // The period start defaults to the current date, so the required start date is already
        // filled unless the operator clears it.
        period.setDateCalendar1(new GregorianCalendar());

        // Every item event, whether a selection or a deselection, reloads the service panel for
        // the combo's current id.
        modules_CB.addItemListener((ItemEvent e) -> {
            showConfigPanel();
        });
    }

    @Override
    protected void setData() {
        setModule();
    }

    @Override
    protected boolean doItemOperation(String cids) {
        // начало периода обязательно
        if (Utils.isEmptyString(period.getDateString1())) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");
            return false;
        }

        List<String> serviceList = new ArrayList<>();
        // The service panel writes its chosen services into the list, which is then joined into
        // the single sids attribute.
        servicePanel.serialise(serviceList);

        Request request = new Request().setModule("contract").setAction("ContractGroupOperation")
                .setAttribute("type", "addResolvedService")
                .setAttribute("date1", period.getDateString1())
                .setAttribute("date2", period.getDateString2())
                .setAttribute("comment", comment.getText())
                .setAttribute("cids", cids)
                .setAttribute("mids", Utils.parseInt(ClientUtils.getIdFromComboBox(modules_CB), -1))
                .setAttribute("sids", Utils.toString(serviceList));

        return ClientUtils.checkStatus(TransferManager.getDocument(request));
    }

    @Override
    protected String getOperationTitle() {
        return "Добавление разрешенных услуг";
    }

    /**
     * The model is built in full and then set at once. showConfigPanel is then called directly, so
     * the service panel matches the first module even if setting the model fires no item event.
     */
    private void setModule() {

        if (modules_CB == null) {
            return;
        }

        DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
        tryCall(() -> {
            getContext().getWebService(AdminService.class).getModules().forEach(module -> {
                int moduleId = module.getId();
                String itemName = module.getTitle();
                String pkg = module.getInstalledModule().getPackageClient();
                try {
                    // A module is offered only if its client package has a class named
                    // ServicePropertiesPanel and ServicePanel.isAllowedServiceAvaliable accepts
                    // that class.
                    Class <?> clazz = Class.forName(pkg + ".ServicePropertiesPanel");
                    if (ServicePanel.isAllowedServiceAvaliable(clazz)) {
                        model.addElement(new ComboBoxItem(moduleId, itemName));
                    }
                } catch (ClassNotFoundException e) {
                    // модуль без панели услуг пропускается
                } catch (Exception ex) {
                    // Any other failure for one module shows an error, and the loop goes on with
                    // the remaining modules.
                    ClientUtils.showErrorMessageDialog(ex);
                }
            });
        });
        modules_CB.setModel(model);
        showConfigPanel();
    }

    /**
     * setMid and then setData(null) reload the panel for the newly read module id. Both run inside
     * tryCall.
     */
    private void showConfigPanel() {
        tryCall(() -> {
            servicePanel.setMid(Utils.parseInt(ClientUtils.getIdFromComboBox(modules_CB), -1));
            servicePanel.setData(null);
        });
    }
}

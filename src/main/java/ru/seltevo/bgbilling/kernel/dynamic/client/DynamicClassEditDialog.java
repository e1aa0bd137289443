/*
 * A modal dialog that collects a package, a class or resource name, and a generator template for a
 * new piece of dynamic code. The constructor lays out the fields and fills the template list:
 * first with built-in templates, then with custom templates fetched from DynamicCodeService. It
 * then centers the window. OK checks the name and, for a chosen template, its extension, then sets
 * result to "ok" and disposes the dialog; Cancel sets "cancel". The caller then reads
 * getGeneratorOptions or getSelectedTemplate, which use the field values as they were left at
 * close.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomContractSearchTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GeneratorTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GlobalScriptClassTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.ReportsClassTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.ReportsXmlTemplate;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGButtonPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGDialog;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.GuiTitlable;

public class DynamicClassEditDialog extends BGDialog {

    /**
     * The package text loses one trailing dot both when it is filled in the constructor and when
     * it is read back in getFullClassName.
     */
    private BGTextField cPackage = new BGTextField();

    private BGTextField cName = new BGTextField();

    /**
     * Holds a mix of separators, built-in templates and CustomTemplate entries from the service,
     * so every reader checks the selected item with instanceof before casting.
     */
    private BGComboBox<GuiTitlable> templateBox = new BGComboBox<>();

    /**
     * диалог ввода названия нового объекта
     */
    public DynamicClassEditDialog(String className, String classPackage, boolean addmode) {

        getContentPane().setLayout(new GridBagLayout());

        setTitle("Создание класса");
        
        // Because the dialog is modal, setVisible(true) blocks the caller until one of the two
        // buttons disposes it.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        getContentPane().add(new JLabel("Пакет:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(cPackage, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        getContentPane().add(new JLabel("Имя класса (ресурса):"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(cName, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        getContentPane().add(new JLabel("Шаблон:"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        getContentPane().add(templateBox, new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        // This glue row is the only one with vertical weight, so any extra height goes here and
        // the button panel stays at the bottom.
        getContentPane().add(Box.createVerticalGlue(), new GridBagConstraints(0, 6, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
        okCancelPanel.addActionListener( e -> okCancelPanelActionPerformed( e ) );

        getContentPane().add(okCancelPanel, new GridBagConstraints(0, 7, 1, 1, 1, 0, GridBagConstraints.PAGE_END, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        // Pressing Enter fires OK, which runs the same checks as a click.
        getRootPane().setDefaultButton(okCancelPanel.getButtonOk());

        // For example, "ru.example." becomes "ru.example"; a null package stays null.
        classPackage = truncdot(classPackage);

        cPackage.setText(classPackage);
        cName.setText(className);
        cPackage.setColumns(40);
        cName.setColumns(40);

        // Focus is requested once the window has opened, because requestFocusInWindow only works
        // on a displayable, visible component.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                cName.requestFocusInWindow();
            }
        });

        // The blank separator is item 0; the OK handler skips the extension check when index 0 is
        // selected.
        templateBox.addItem(new BGComboBox.Separator(""));
        templateBox.addItem(new GlobalScriptClassTemplate());
        templateBox.addItem(new ReportsClassTemplate());
        templateBox.addItem(new ReportsXmlTemplate());
        templateBox.addItem(new CustomContractSearchTemplate());

        // Custom templates come from the server through the context's DynamicCodeService port.
        // Their heading separator is added only when the returned list is non-empty, and the
        // built-in entries are already in the box before this call runs.
        TryCall.call(() -> {
            DynamicCodeService dyncodeService = getContext().getPort(DynamicCodeService.class);
            List<CustomTemplate> customTemplateList = dyncodeService.getTemplateList(null).getList();
            if (Utils.notEmptyCollection(customTemplateList)) {
                templateBox.addItem(new BGComboBox.Separator("Пользовательские шаблоны"));
                for (CustomTemplate template : customTemplateList) {
                    templateBox.addItem(template);
                }
            }
        });

        // pack runs after every item is added, so the dialog is sized to the final contents.
        pack();
        moveWindowToCenterScreen();
    }

    /**
     * Removes at most one trailing dot: "a.b." gives "a.b", "a.." gives "a.", and null is returned
     * unchanged.
     */
    private static String truncdot(String src) {
        if (src != null)
            if (src.endsWith("."))
                return src.substring(0, src.length() - 1);

        return src;
    }
    
    /**
     * Both buttons share this listener and are told apart by their action command.
     */
    private void okCancelPanelActionPerformed(ActionEvent e) {
        
        if (BGButtonPanel.OK.getActionCommand().equals(e.getActionCommand())) {            
            // A blank name shows a message and returns focus to the name field; the dialog stays
            // open with result unset.
            if (Utils.isBlankString(cName.getText())) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Пустое имя");
                cName.requestFocusInWindow();
                return;
            }
            if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
                // проверка расширения
                GeneratorTemplate template = templateBox.getSelectedItem() == null ? null
                        : (GeneratorTemplate) templateBox.getSelectedItem();

                // The extension is checked only for a real template past index 0. On failure, the
                // message shows the template's extension, or a word meaning empty when the
                // extension is blank.
                if (template != null &&
                        templateBox.getSelectedIndex() > 0 &&
                        !template.checkResourceName(cName.getText())) {
                    JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Расширение должно быть \"" +
                            (Utils.notBlankString(template.getExtension()) ? template.getExtension() : "пустое") + "\"");
                    cName.requestFocusInWindow();
                    return;
                }
            }
            // result is set before dispose so the caller can read it after the modal call returns.
            result = "ok";

            setVisible(false);
            dispose();
        }
        else if (BGButtonPanel.CANCEL.getActionCommand().equals(e.getActionCommand())) {
            result = "cancel";
            setVisible(false);
            dispose();
        }
    }
    
    /**
     * Example: package "ru.test." and name "a.b.java" give "ru.test" and "a.b", then "a:b", so the
     * result is "ru.test.a:b". A blank package yields just the name. Only the package part keeps
     * dots.
     */
    private String getFullClassName() {
        String packname = truncdot(cPackage.getText());
        String clasname = cName.getText();
        
        if (clasname.endsWith(".java")) {
            clasname = clasname.substring(0, clasname.length() - 5);
        }
        
        clasname = clasname.replace(".", ":");

        return (Utils.isBlankString(packname) ? "" : packname + ".") + clasname;
    }

    /**
     * Options come from the selected template, or are fresh when the selection is not a
     * GeneratorTemplate; in both cases the full class name is overwritten from the current fields.
     */
    public GeneratorOptions getGeneratorOptions() {
        GeneratorTemplate template = null;
        if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
            template = (GeneratorTemplate) templateBox.getSelectedItem();
        }
        GeneratorOptions options = template == null ? new GeneratorOptions() : template.getGeneratorOptions();
        options.setFullClassName(getFullClassName());
        return options;
    }

    /**
     * Returns null for separators and any other item that is not a GeneratorTemplate.
     */
    public GeneratorTemplate getSelectedTemplate() {
        if (templateBox.getSelectedItem() instanceof GeneratorTemplate) {
            return (GeneratorTemplate) templateBox.getSelectedItem();
        }
        return null;
    }
}

/*
 * A panel for creating or editing a custom code template, shown in place of the parent's template
 * table. fillPanelEditor loads either the parent table's selected row or an empty template, then
 * shows the editor and hides the table. Save requires a title and a body, sends the editor
 * contents to DynamicCodeService.updateTemplate, refreshes the parent and hides the editor. Cancel
 * may offer to save unsaved work before hiding. currentTemplate carries the id of the record being
 * edited, and getCurrectExtension cleans the stored extension.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BSHEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.Utils;

public class DynamicCodeTemplateEditPanel extends BGUTabPanel {

    /**
     * Supplies the context, the selected table row, the table panel toggled by showHidePanel, and
     * the "refresh" action run after a save.
     */
    private DynamicCodeTemplatePanel parentPanel;

    private BGTextField titleField;

    private BGTextField extensionField;
    
    /**
     * Reapplied as the prompt whenever the form is cleared for a new template.
     */
    private String extensionPromptText = "(например, java)";

    private JTextArea commentArea;
    
    private BSHEditor codeEditor;
    
    /**
     * Set by fillPanelEditor, which must run before Save or Cancel read its id; an id above 0
     * marks an existing record.
     */
    private CustomTemplate currentTemplate;
    
    private DynamicCodeService dynamicService;
        
    public DynamicCodeTemplateEditPanel(DynamicCodeTemplatePanel parentPanel) {

        this.parentPanel = parentPanel;
        
        // The service port is resolved here, but the widgets are created later in jbInit, so
        // fillPanelEditor depends on jbInit having run first.
        dynamicService = parentPanel.getContext().getPort( DynamicCodeService.class );
    }

    
    @Override
    protected void jbInit() throws Exception {
        JPanel leftPanel = new JPanel(new GridBagLayout());
        
        JPanel rightPanel = new JPanel(new GridBagLayout());
        
        titleField = new BGTextField();
        
        extensionField = new BGTextField();
        extensionField.setPromptText(extensionPromptText);
        
        commentArea = new JTextArea();
        commentArea.setMargin(new Insets(2, 2, 2, 2));
        commentArea.setLineWrap(true);
        
        BGButton saveButton = new BGButton("Сохранить");
        BGButton cancelButton = new BGButton("Отмена");
        codeEditor = new BSHEditor();

        // левая панель
        leftPanel.add(new Label("Введите название шаблона: *"), new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 10), 0, 0));

        leftPanel.add(titleField, new GridBagConstraints(0, 1, 2, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        leftPanel.add(new Label("Расширение"), new GridBagConstraints(0, 2, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        
        leftPanel.add(extensionField, new GridBagConstraints(0, 3, 2, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        leftPanel.add(new Label("Комментарий"), new GridBagConstraints(0, 4, 1, 1, 0, 0,
                GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));

        leftPanel.add(new JScrollPane(commentArea), new GridBagConstraints(0, 5, 1, 1, 0, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        leftPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 8, 1, 1, 1, 1,
                GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        
        leftPanel.add(Box.createVerticalGlue(), new GridBagConstraints(0, 9, 1, 1, 1, 1,
                GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

        // правая панель
        JPanel okCancelPanel = new JPanel(new GridBagLayout());
        
        okCancelPanel.add(saveButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        
        okCancelPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
       
        // Row 1 column 1 sits under the editor; the glue in column 0 of the same row takes the
        // spare width and pushes the buttons to the right.
        rightPanel.add(okCancelPanel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        
        // The editor spans three columns of row 0 and has both weights, so it takes all the spare
        // space in the right panel.
        rightPanel.add(codeEditor, new GridBagConstraints(0, 0, 3, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 10, 0, 10), 0, 0));

        rightPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        // основная панель
        this.setLayout(new GridBagLayout());
        // gridheight 0 equals GridBagConstraints.REMAINDER. The left panel has weightx 0, so the
        // right panel (weightx 1) gets all the extra width.
        this.add(leftPanel, new GridBagConstraints(0, 0, 1, 0, 0.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        this.add(rightPanel, new GridBagConstraints(1, 0, 0, 0, 1.0, 1.0, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        // Title is checked before body, and the error tooltip appears on the first empty field;
        // nothing is sent until both are non-blank.
        saveButton.addActionListener(event -> {
            if (Utils.isBlankString(titleField.getText())) {
                BGToolTip.showErrorMessage(titleField, "Введите название шаблона!");
            } else if (Utils.isBlankString(codeEditor.getText())) {
                BGToolTip.showErrorMessage(codeEditor, "Тело шаблона не должно быть пустым!");
            } else {
                saveCustomTemplate();
            }
        });

        cancelButton.addActionListener(event -> {
            // The save prompt appears only when both title and body are non-blank; otherwise the
            // editor just closes.
            if (Utils.notBlankString(titleField.getText()) && Utils.notBlankString(codeEditor.getText())) {
                // An unsaved new template always triggers the prompt, since there is no stored
                // copy to compare with.
                if (currentTemplate.getId() <= 0) {
                    if (ClientUtils.confirm("В редакторе есть несохраненные изменения. Хотите сохранить данные"
                            + " перед закрытием вкладки?", "Предупреждение")) {
                        saveCustomTemplate();
                    }
                } else {
                    // For an existing template, the stored copy is fetched by id and compared with
                    // a fresh editor snapshot through CustomTemplate.equals. currentTemplate is
                    // replaced by that snapshot, which keeps the same id.
                    tryCall(() -> {
                        CustomTemplate template = dynamicService.getTemplateById(currentTemplate.getId());
                        currentTemplate = getTemplateFromEditor();
                        if (!(currentTemplate.equals(template))) {
                            if (ClientUtils.confirm("В редакторе есть несохраненные изменения. Хотите сохранить данные"
                                    + " перед закрытием вкладки?", "Предупреждение")) {
                                saveCustomTemplate();
                            }
                        }
                    });
                }
            }
            // Runs on every cancel path, including after a save, which also hides the editor
            // itself.
            showHidePanel(false);
        });
    }

    /**
     * Сохранить шаблон
     */
    private void saveCustomTemplate() {
        // If updateTemplate throws, the lambda stops there, so the refresh and hide are skipped
        // and the editor stays open with its contents.
        tryCall(() -> {
            dynamicService.updateTemplate(this.getTemplateFromEditor());
            // Обновить список шаблонов в таблице
            this.parentPanel.performAction("refresh");
            // Скрыть редактор
            showHidePanel(false);
        });
    }

    /**
     * Получить данные для заполнения шаблона { CustomTemplate }
     *
     * @return CustomTemplate
     */
    private CustomTemplate getTemplateFromEditor() {
        // Always builds a new object; the id is copied only when it is above 0, so a new template
        // is sent with CustomTemplate's default id.
        CustomTemplate template = new CustomTemplate();
        if (currentTemplate.getId() > 0) {
            template.setId(currentTemplate.getId());
        }
        template.setTemplateData(codeEditor.getText());
        template.setComment(commentArea.getText());
        template.setExtension(getCurrectExtension(titleField.getText(), extensionField.getText()));
        template.setTitle(titleField.getText());
        return template;
    }

    protected void fillPanelEditor(CustomTemplate template) {
        if (template != null) {
            // The argument only picks this branch; the values are read from the parent model's
            // selected row.
            currentTemplate = parentPanel.model.getSelectedRow();
            codeEditor.setText(currentTemplate.getTemplateData());
            titleField.setText(currentTemplate.getTitle());
            extensionField.setText(currentTemplate.getExtension());
            commentArea.setText(currentTemplate.getComment());
        } else {
            // A template without an id, so a later Save goes out without one and Cancel treats it
            // as new.
            currentTemplate = new CustomTemplate();
            codeEditor.setText("");
            titleField.setText("");
            extensionField.setText("");
            extensionField.setPromptText(extensionPromptText);
            commentArea.setText("");
        }
        showHidePanel(true);
    }
    
    /**
     * Вычислить правильное расширение шаблона
     *
     * @param titleTemplate название шаблона
     * @param extension     значение поля расширение
     * @return String
     */
    private String getCurrectExtension(String titleTemplate, String extension) {
        StringBuilder result = new StringBuilder("");
        // The character class excludes whitespace, '|', digits and non-word characters, which
        // leaves letters and underscore; the alternative also keeps dots.
        Pattern pattern = Pattern.compile("[^\\s|\\d|\\W]|\\.");
        // A dot in the title wins over the field: everything after the first dot is used, so
        // "Report.xml" gives "xml" and "My.report.xml" gives "report.xml".
        Matcher matcher;
        // если в названии есть расширение разбираем название
        if(titleTemplate.contains(".")){
            // получаем расширение
            matcher = pattern.matcher(titleTemplate.substring(titleTemplate.indexOf(".") + 1));
        } else {
            // проверяем поле расширение
            if(extension.contains(".") && extension.indexOf(".") == 0){
                // Only a dot at index 0 is dropped: ".java" becomes "java", while " .java" keeps
                // its dot and yields ".java".
                extension = extension.replaceFirst("\\.","");
            }
            matcher = pattern.matcher(extension);
        }

        // Concatenates the kept characters, so "j ava1" gives "java"; input with none of them
        // gives an empty extension.
        while(matcher.find()) {
            result.append(matcher.group());
        }
        return result.toString();
    }

    /**
     * Скрыть/показать панель редактора и таблицу
     */
    private void showHidePanel(boolean show){
        // The editor and the parent's table are always toggled together, so exactly one of them is
        // visible after this call.
        this.setVisible(show);
        this.parentPanel.getTablePanel().setVisible(!show);
    }
}

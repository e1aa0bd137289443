/*
 * A Swing tab that opens a DBF file chosen by the user, shows its fields and records in a table,
 * and can export the same records to a semicolon-separated CSV file. Both paths build a fresh
 * reader through prepareReader, which applies the optional encoding typed into the tab, and turn
 * each cell into text through parseRecordValue. The table keeps each numeric field's own decimal
 * places, while the export always uses two. Both buttons first check the file through
 * getSelectedFile and stop quietly once it has warned.
 */
package ru.seltevo.bgbilling.kernel.util.dbfviewer.client;

import au.com.bytecode.opencsv.CSVWriter;

import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSelectFilePanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Плагин для чтения dbf-файлов.
 */
public class DBFViewer extends BGTabPanel{
    /**
     * Идентификатор вкладки.
     */
    public static final String TAB_ID = "dbfViewer";

    /**
     * new JTable(0, 0) gets a DefaultTableModel, which readDBF relies on when it casts the model.
     */
    private JTable table = new JTable(0,0);
    private BGSelectFilePanel selectFile = new BGSelectFilePanel(false, false, false);
    private BGButton openButton = new BGButton("Открыть");
    private BGButton saveButton = new BGButton("Сохранить в ...");
    private BGTextField encoding = new BGTextField();

    public DBFViewer() {
        super(TAB_ID, "Просмотрщик DBF");
        module="dbfviewer";

        // A failure while building the layout is only printed, so the constructor still returns a
        // panel.
        try {
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initialize()
            throws Exception
    {
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(openButton, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        // Rows hold the file, encoding, buttons and table; column 1 takes the spare width, and the
        // table row, with weighty 1, takes the spare height.
        setLayout(new GridBagLayout());

        add(new JLabel("Файл DBF:"), new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(selectFile, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        add(new JLabel("Кодировка:"), new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(encoding, new GridBagConstraints(1, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 1.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, 3, 2, 1, 1.0D, 1.0D, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

        openButton.addActionListener(e -> {
            File file = getSelectedFile();

            // getSelectedFile has already warned the user, so a null simply ends the action.
            if(file == null)
                return;

            try {
                readDBF(file);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog("Ошибка чтения dbf-файла!\n"+ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        });

        saveButton.addActionListener(e -> {
            File file = getSelectedFile();

            if(file == null)
                return;

            BGFileChooser chooser = new BGFileChooser(this);
            chooser.setFileFilter(new FileFilter() {
                public String getDescription() {
                    return "CSV";
                }

                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().endsWith(".csv");
                }
            });

            if(chooser.showSaveDialog() == JFileChooser.APPROVE_OPTION)
            {
                try {
                    File selected = chooser.getSelectedFile();

                    // Adds the extension when it is missing; for example, a chosen name "report"
                    // is saved as "report.csv".
                    if(!selected.getName().endsWith(".csv"))
                        selected = new File(selected.getAbsolutePath()+".csv");

                    CSVWriter writer = new CSVWriter(new FileWriter(selected), ';');

                    // A new reader starts at the first record, independent of any table already
                    // shown.
                    DBFReader reader = prepareReader(file);

                    for(int i = 0; i<reader.getRecordCount(); i++)
                    {
                        Object[] record = reader.nextRecord();
                        String[] csvRecord = new String[record.length];

                        for(int j = 0; j<record.length; j++)
                            csvRecord[j] = parseRecordValue(record[j], reader.getField(j), 2);

                        writer.writeNext(csvRecord, false);
                    }

                    writer.flush();
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns the chosen file only if it exists; otherwise it warns in a dialog and returns null,
     * which callers must check.
     */
    private File getSelectedFile()
    {
        File file = selectFile.getSelectedFile();

        if(file == null || !file.exists())
        {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите файл!", "Сообщение", JOptionPane.WARNING_MESSAGE);
            return null;
        }

        return file;
    }

    private void readDBF(File dbfFile)
        throws Exception
    {
        DBFReader reader = prepareReader(dbfFile);

        DefaultTableModel model = (DefaultTableModel)table.getModel();
        // Resizing columns and rows replaces whatever an earlier file left in the model.
        model.setColumnCount(reader.getFieldCount());

        Object[] columns = new Object[reader.getFieldCount()];

        for(int i = 0; i<reader.getFieldCount(); i++)
            columns[i] = reader.getField(i).getName();

        model.setColumnIdentifiers(columns);
        // Rows are sized up front so that setValueAt can fill each cell by index.
        model.setRowCount(reader.getRecordCount());

        for(int j = 0; j<reader.getRecordCount(); j++)
        {
            // nextRecord returns records in file order, so the j-th call fills row j.
            Object[] data = reader.nextRecord();

            for(int i = 0; i<reader.getFieldCount(); i++)
            {
                // -1 tells parseRecordValue to use the field's own decimal count.
                String value = parseRecordValue(data[i], reader.getField(i), -1);

                model.setValueAt(value, j, i);
            }
        }
    }

    private DBFReader prepareReader(File dbfFile)
        throws DBFException, FileNotFoundException
    {
        DBFReader reader = new DBFReader(new FileInputStream(dbfFile));

        // Blank encoding text leaves the reader's default character set in place; otherwise the
        // text is passed on as a charset name.
        if(Utils.notBlankString(encoding.getText()))
            reader.setCharactersetName(encoding.getText());

        return reader;
    }

    /**
     * Converts one cell to trimmed text according to the field's DBF type. Null becomes an empty
     * string, character fields are used as they are, dates are formatted as dd.MM.yyyy HH:mm:ss,
     * numbers go through formatBigDecimal and any other type uses toString. A decimalCount of -1
     * takes the field's own count, so a numeric field declared with 3 decimals is formatted with 3
     * in the table but with 2 in the export.
     */
    private String parseRecordValue(Object data, DBFField field, int decimalCount)
    {
        String value = "";

        if(data != null)
        {
            switch(field.getDataType()) {
                case DBFField.FIELD_TYPE_C:{
                    // Строка
                    value = (String)data;
                    break;
                }
                case DBFField.FIELD_TYPE_D:{
                    // Дата
                    value = TimeUtils.format((Date)data, "dd.MM.yyyy HH:mm:ss");
                    break;
                }
                case DBFField.FIELD_TYPE_N:{
                    // Число
                    value = Utils.formatBigDecimal((BigDecimal)data, decimalCount != -1 ? decimalCount : field.getDecimalCount());
                    break;
                }
                default:{
                    value = data.toString();
                }
            }
        }

        // Trimming strips the blank padding of fixed-width DBF values, such as the spaces after
        // short text in a character field.
        return value.trim();
    }
}

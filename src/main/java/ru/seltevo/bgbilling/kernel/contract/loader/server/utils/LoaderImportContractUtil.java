/*
 * Imports contracts from delimited text whose first line is a header of column names. The config
 * can clear labelled contracts first, fix a contract pattern, set the separator, name the columns
 * holding title, date and password, and map columns to contract parameters under contractParams.
 * Entries marked -1 there are resolved to an existing text parameter, or a new one is created,
 * before any row is read. Each later line then becomes a column-to-value map for doImport, which
 * creates the contract from its pattern, or finds it by title, and writes the mapped parameters.
 * execute sets every field that parse and doImport read before parsing starts.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import seltevo.billing.server.contract.ContractRemover;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.server.util.PswdGen;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class LoaderImportContractUtil
    extends LoaderBase
{
    /**
     * Read by parse; only the first character of the configured value is used.
     */
    private char fieldSeparator = ',';
    /**
     * Values below 1 make doImport take the pattern id from each row's contractPatternId column.
     */
    private int contractPatternId = -1;
    private String contractTitleField = null;
    private String contractDateField = null;
    private String contractPasswordField = null;
    private String contractPatternDateField = null;

    @Override
    public String execute(String data, String config)
            throws Exception
    {
        // Turns each marker followed by a line break into the two characters backslash and n, so
        // such a pair no longer splits a record when lines are split on "\n".
        data = data.replace("_x000D_\n", "\\n");
        final JSONObject configJsonObject = new JSONObject(config);
        JSONObject contractClearJsonObject = configJsonObject.optJSONObject("contractClear");
        if( contractClearJsonObject != null && contractClearJsonObject.optBoolean("value", false) ) {
            // Runs before any parsing, so existing contracts are removed even if the import later
            // fails.
            doClean();
        }
        JSONObject contractPatternJsonObject = configJsonObject.optJSONObject("contractPattern");
        if( contractPatternJsonObject != null ) {
            contractPatternId = contractPatternJsonObject.optInt("contractPatternId");
            // optInt gives 0 when contractPatternId is missing, and that 0 stays unless
            // fieldContractPatternId is true. Either way doImport reads the column, passing this
            // value as the default to Utils.parseInt.
            if( contractPatternId < 1 && contractPatternJsonObject.optBoolean("fieldContractPatternId") ) {
                contractPatternId = -1;
            }
        }
        // The configured separator must be non-empty, since charAt(0) throws on an empty string.
        fieldSeparator = configJsonObject.optString("fieldSeparator", ",").charAt(0);
        // A missing JSON pointer path gives null, and doImport then uses its own default for that
        // field: no title, the current time as date, or a generated password.
        contractTitleField = (String)configJsonObject.optQuery("/contractTitle/field");
        contractDateField = (String)configJsonObject.optQuery("/contractDate/field");
        contractPasswordField = (String)configJsonObject.optQuery("/contractPassword/field");
        contractPatternDateField = (String)configJsonObject.optQuery("/contractDate/fieldPattern");
        JSONArray contractParamsJsonArray = configJsonObject.optJSONArray("contractParams");
        // Fills in the "value" of entries marked -1 in place, so doImport sees real parameter ids.
        createContractParameters(contractParamsJsonArray);
        configJsonObject.put("contractParams", contractParamsJsonArray);
        int importCounter = 0;
        if( Utils.notBlankString(data) ) {
            boolean header = true;
            List<String> headers = new ArrayList<>();
            List<String> values = new ArrayList<>();
            for( String line : data.split("\n") ) {
                if( header ) {
                    parse(line.toCharArray(), headers);
                    header = false;
                } else {
                    values.clear();
                    parse(line.toCharArray(), values);
                    // A row whose field count differs from the header aborts the whole import;
                    // earlier rows are already imported. A blank line in the middle parses to no
                    // fields and hits this too, while trailing empty lines are dropped by split.
                    if( (headers.size()) != (values.size()) ) {
                        throw new BGException("Не совпадают количество столбцов в заголовке и в строке с данными\n[" + line + "]");
                    }
                    // If two header names are the same, the later column's value wins.
                    Map<String, String> valuesMap = new HashMap<>();
                    for( int index = 0; index < headers.size(); index++ ) {
                        valuesMap.put(headers.get(index), values.get(index));
                    }
                    // doImport logs its own failures, so a failed row is still counted.
                    doImport(valuesMap, configJsonObject, con, setup);
                    importCounter++;
                }
            }
        }
        return "Обработано  записей -> " + importCounter;
    }

    /**
     * Removes every contract carrying any of the labels listed under the setup key
     * loader.import.contract.clean.label.ids, skipping closed, hidden and sub-contracts. Contracts
     * are removed one at a time, so one failure only logs its error text and the rest go on. Any
     * exception is logged and not rethrown, so the import continues.
     */
    private void doClean()
    {
        try (ContractRemover contractRemover = new ContractRemover(con, "/")) {
            final ContractSearchParam contractSearchParam = new ContractSearchParam()
                    .setContractId(0)
                    .setFaceType(-1)
                    .setContractLabelsIds(Utils.toIntegerSet(Setup.getSetup().get("loader.import.contract.clean.label.ids", "-1")))
                    .setShowClosed(false)
                    .setShowHidden(false)
                    .setShowSubContracts(false)
                    .setPage(new Page(1, -1))
                    .setInAllLabels(false);
            for( ContractSearchDto contract : getContractService().searchContractList(contractSearchParam).getList() ) {
                if( getLogger().isDebugEnabled() ) {
                    getLogger().debug("Удаление договора #" + contract.getContractId() + " [" + contract.getContractTitle() + "]");
                }
                List<Integer> contractIds = new ArrayList<>();
                contractIds.add(contract.getContractId());
                String error = contractRemover.removeContracts(contractIds, false);
                if( error != null && error.length() > 0 ) {
                    getLogger().error(error);
                }
            }
        } catch (Exception ex) {
            logError(ex);
        }
    }

    private void doImport(Map<String, String> values, JSONObject configJsonObject, final Connection con, final Setup setup)
    {
        try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(con);
             ContractDao contractDao = new ContractDao(con, 0)) {

            // The date column is parsed with the configured pattern, or dd.MM.yyyy by default;
            // without a date column the current time is used, and without a password column one is
            // generated from the setup.
            String title = contractTitleField != null ? values.get(contractTitleField) : null;
            String pattern = contractPatternDateField != null ? contractPatternDateField : "dd.MM.yyyy";
            Calendar date = contractDateField != null ? TimeUtils.parseCalendar(values.get(contractDateField), pattern) : new GregorianCalendar();
            String passwd = contractPasswordField != null ? values.get(contractPasswordField) : PswdGen.generatePassword(setup);
            int patternId = contractPatternId > 0 ? contractPatternId : Utils.parseInt(values.get("contractPatternId"), contractPatternId);

            // Stays 0 when creating from the pattern fails or returns null, which triggers the
            // lookup by title below.
            int contractId = 0;
            {
                try {
                    ContractCreateData data = new ContractCreateData()
                            .setPatternId(patternId)
                            .setTitle(title)
                            .setDateFrom(date.getTime())
                            .setPassword(passwd);
                    Contract contract = contractDao.createFromPattern(data, true);
                    if( contract != null ) {
                        contractId = contract.getId();
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }

            // With a non-blank title the existing contract is updated instead, so a row for a
            // contract that already exists still gets its parameters written.
            if( contractId < 1 && Utils.notBlankString(title) ) {
                try {
                    Contract contract = contractDao.getByTitle(title);
                    if( contract != null ) {
                        contractId = contract.getId();
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
            if( contractId > 0 ) {
                JSONArray contractParamsJsonArray = configJsonObject.optJSONArray("contractParams");
                // Only entries with a positive parameter id are applied, each taking the value of
                // the column named by "name".
                for( int index = 0; index < contractParamsJsonArray.length(); index++ ) {
                    JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject(index);
                    int paramId = paramJsonObject.getInt("value");
                    if( paramId > 0 ) {
                        EntityAttr entityAttr = null;
                        String name = paramJsonObject.getString("name");
                        ContractParameterGroupAttr attr = contractParameterGroupAttrDao.get(paramId);
                        if( attr != null ) {
                            switch (attr.getTypeName()) {
                                case "text":
                                    entityAttr = new EntityAttrText(contractId, paramId, values.get(name));
                                    break;
                                case "date":
                                    // Dates are always parsed as dd.MM.yyyy here, whatever pattern
                                    // is configured for the contract date.
                                    entityAttr = new EntityAttrDate(contractId, paramId, TimeUtils.parseDate(values.get(name), "dd.MM.yyyy"));
                                    break;
                                case "boolean":
                                    // Only "true", in any letter case, gives true; a missing
                                    // column or any other text gives false.
                                    entityAttr = new EntityAttrBoolean(contractId, paramId, Boolean.valueOf(values.get(name)));
                                    break;
                                case "email":
                                    entityAttr = EntityAttrEmail.parse(contractId, paramId, values.get(name));
                                    break;
                                case "address":
                                    entityAttr = new EntityAttrAddress(contractId, paramId, values.get(name));
                                    break;
                                default:
                            }
                            // Each parameter is written on its own, so one rejected value is
                            // logged and the rest are still written.
                            try {
                                contractDao.updateContractParameter(contractId, entityAttr);
                            } catch (BGException ex) {
                                logError(ex);
                            }
                        }
                    }
                }
            }
            contractDao.updateContractComment(contractId);
        } catch (Exception ex) {
            logError(ex);
        }
    }

    // Splits a CSV-like line into fields; quoted fields may contain the separator and "" as an escaped quote
    private void parse(char[] data, List<String> values)
    {
        int fieldStart = 0;
        int pos = 0;
        while( pos < (data.length) ) {
            char c = data[pos];
            if( c == '"' ) {
                pos++;

                while( pos < (data.length) ) {
                    c = data[pos];
                    if( c != '"' ) {
                        pos++;
                        continue;
                    }
                    // A quote followed by another quote is an escaped quote and the scan
                    // continues; a quote followed by anything else, or at the end of the line,
                    // closes the field.
                    if( pos != ((data.length) - 1) ) {
                        c = data[pos + 1];
                        if( c != '"' ) {
                            pos++;
                            break;
                        }
                        pos += 2;
                        continue;
                    }
                    pos++;
                    break;
                }
            } else {
                // An unquoted field runs up to the next separator or the end of the line.
                while( pos < (data.length) ) {
                    c = data[pos];
                    if( c != fieldSeparator ) {
                        pos++;
                        continue;
                    }
                    break;
                }
            }
            if( fieldStart == pos ) {
                values.add("");
            } else {
                // The surrounding quotes are dropped only when the first and last characters of
                // the field are quotes.
                values.add(new String(Arrays.copyOfRange(data, data[fieldStart] == '"' ? (fieldStart + 1) : fieldStart, data[pos - 1] == '"' ? (pos - 1) : pos)).replace("\"\"", "\""));
            }
            // Steps past the separator that ended the field.
            pos++;
            fieldStart = pos;
        }
        // A line ending in a separator gets one more empty field, so a,b, yields three fields.
        if( data.length > 0 && fieldStart == data.length ) {
            values.add("");
        }
    }

    /**
     * For each entry whose value is -1, the name without its first nine characters is taken as the
     * parameter title. An existing text parameter with exactly that title is reused; otherwise a
     * new text parameter is saved through the DAO, added to the server directory, and its id is
     * written back into the entry. A name shorter than nine characters makes substring throw and
     * stops the import before any row.
     */
    private void createContractParameters(JSONArray contractParamsJsonArray)
            throws Exception
    {
        if( contractParamsJsonArray != null ) {
            for( int index = 0; index < contractParamsJsonArray.length(); index++ ) {
                JSONObject paramJsonObject = contractParamsJsonArray.getJSONObject(index);
                int value = paramJsonObject.getInt("value");
                if( value == -1 ) {
                    String name = paramJsonObject.getString("name").substring(9);
                    for( ContractParameterGroupAttr attr : getContractParameterService().contractParameterGroupAttrList() ) {
                        if( attr.getType() == EntitySpecAttrType.TEXT.getCode() && attr.getTitle().equals(name) ) {
                            paramJsonObject.put("value", attr.getId());
                            break;
                        }
                    }
                    // A match found among the existing parameters skips creation.
                    if( paramJsonObject.getInt("value") != -1 ) {
                        continue;
                    }
                    try (ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(con)) {
                        ContractParameterGroupAttr contractParameterGroupAttr  = new ContractParameterGroupAttr();
                        contractParameterGroupAttr.setTitle(name);
                        contractParameterGroupAttr.setType(EntitySpecAttrType.TEXT.getCode());
                        contractParameterGroupAttrDao.update(contractParameterGroupAttr);
                        context.getDirectory(ContractParameterGroupAttr.class, 0).updateDirectoryItem(contractParameterGroupAttr);
                        paramJsonObject.put("value", contractParameterGroupAttr.getId());
                    }
                }
            }
        }
    }
}

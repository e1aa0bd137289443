/*
 * Serves as the shared base for table descriptions: a subclass fills in the column set, page and
 * key/value attributes, and row cells are built either by reflection over an object's getters or
 * by small helpers that each return one named BGUTableRowValue. toValueList reads the columns
 * through getColumns, so a subclass must assign columns before rows are built. Directories come
 * from the server context returned by ServerContext.get(). toTableDto derives the table's key and
 * title from the concrete class name.
 */
package ru.seltevo.bgbilling.kernel.table.server.bean;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableColumn;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableRowValue;
import ru.seltevo.bgbilling.kernel.table.common.dto.TableDto;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public abstract class BGTableInfoBase implements BGTableInfo {

    /**
     * Cache used by getUserInfoDirectory; null until that method first runs.
     */
    private Directory<UserInfo> userInfoDirectory;

    /**
     * Set through setUserId; stays 0 if it is never called.
     */
    protected int usetId = 0;
    /**
     * Returned as is by getPage; null unless a subclass assigns it.
     */
    protected Page page = null;
    /**
     * While this is null, getColumns throws a NullPointerException, and so does toValueList.
     */
    protected BGUTableColumn[] columns;

    @Override
    public void setUserId(int userId) {
        this.usetId = userId;
    }

    @Override
    public List<BGUTableColumn> getColumns() throws Exception {
        // Returns a fixed-size view over the array, so add or remove on the result throws, and
        // element writes reach the array.
        return Arrays.asList(columns);
    }

    @Override
    public Page getPage() {
        return page;
    }

    /**
     * Keeps insertion order and may hold repeated keys, since addAttribute appends without
     * checking.
     */
    protected List<KeyValue> attributes = new ArrayList<>();

    @Override
    public List<KeyValue> getAttributes() {
        return attributes;
    }

    protected BGTableInfoBase addAttribute(String key, String value) {
        attributes.add(new KeyValue(key, value));
        return this;
    }

    /**
     * Each row gives the key at index 0 and the value at index 1. Rows with fewer than two
     * elements are skipped, elements past the second are ignored, and a null array adds nothing.
     */
    protected void addAttributes(String[][] attributes) {
        if (attributes == null) return;
        for (int i = 0; i < attributes.length; i++) {
            String[] keyValue = attributes[i];
            if (keyValue.length > 1) {
                addAttribute(keyValue[0], keyValue[1]);
            }
        }
    }

    //значения строки таблицы: геттеры объекта, имена которых совпадают с именами столбцов
    protected List<BGUTableRowValue> toValueList(Object object) throws Exception {
        List<BGUTableRowValue> values = new ArrayList<>();

        List<BGUTableColumn> columns = getColumns();

        // Only public no-argument methods count, including those inherited from Object, so
        // getClass yields the name class. The order of the values follows getMethods and is not
        // fixed.
        for (Method method : object.getClass().getMethods()) {
            if (method.getParameterCount() == 0) {
                final String name;
                if (method.getName().startsWith("get")) {
                    // For example getUserName gives userName and isClosed gives closed.
                    name = StringUtils.uncapitalize(method.getName().substring(3));
                } else if (method.getName().startsWith("is")) {
                    name = StringUtils.uncapitalize(method.getName().substring(2));
                } else {
                    name = null;
                }

                if (name != null) {
                    // A property is kept only when some column has exactly that name; if several
                    // do, the first one decides the renderer.
                    BGUTableColumn column = columns.stream()
                            .filter(tableColumn -> tableColumn.getName().equals(name))
                            .findFirst()
                            .orElse(null);
                    if (column == null) {
                        continue;
                    }

                    // Any exception from the getter or from formatting, including a null renderer
                    // reaching the switch, is swallowed, and that property gets no value.
                    try {
                        Object value = method.invoke(object);
                        BGUTableRowValue rowValue = new BGUTableRowValue();
                        rowValue.setName(name);

                        // A Date or LocalDateTime is formatted as dd.MM.yyyy HH:mm:ss only for a
                        // DATE_TIME column; any other renderer gets the toString form.
                        if (value instanceof Date) {
                            String s = null;
                            switch (column.getTableCellRenderer()) {
                                case DATE_TIME:
                                    s = TimeUtils.format((Date) value, "dd.MM.yyyy HH:mm:ss");
                                    break;
                                default:
                                    s = String.valueOf(value);
                            }
                            rowValue.setValue(s);
                        } else if (value instanceof LocalDateTime) {
                            String s = null;
                            switch (column.getTableCellRenderer()) {
                                case DATE_TIME:
                                    s = TimeUtils.format(((LocalDateTime) value), "dd.MM.yyyy HH:mm:ss");
                                    break;
                                default:
                                    s = String.valueOf(value);
                            }
                            rowValue.setValue(s);
                        } else {
                            // A null result becomes the text "null" through String.valueOf.
                            rowValue.setValue(String.valueOf(value));
                        }
                        values.add(rowValue);
                    } catch (Exception ignored) {}
                }
            }
        }
        return values;
    }

    protected BGUTableRowValue getUserName(Directory<UserInfo> directory, int userId) throws Exception {
        UserInfo userInfo = directory.getDirectoryItem(userId);
        BGUTableRowValue tableRowValue = new BGUTableRowValue();
        tableRowValue.setName("userName");
        // An unknown user shows a placeholder, e.g. ??? [ID=42] for userId 42.
        tableRowValue.setValue(userInfo != null ? userInfo.getName() : "??? [ID=" + userId + "]");
        return tableRowValue;
    }

    protected BGUTableRowValue getId(int id) {
        return new BGUTableRowValue("id", String.valueOf(id));
    }

    protected BGUTableRowValue getPeriod(Period period) {
        return new BGUTableRowValue("period", period.toString());
    }

    protected BGUTableRowValue getPeriodWithTime(Period period) {
        return new BGUTableRowValue("period", TimeUtils.formatPeriodWithTime(period));
    }

    protected BGUTableRowValue getComment(String comment) {
        BGUTableRowValue tableRowValue = new BGUTableRowValue();
        tableRowValue.setName("comment");
        tableRowValue.setValue(comment);
        return tableRowValue;
    }

    protected BGUTableRowValue getDateTime(String name, Date value) {
        return getDateTime(name, value, "dd.MM.yyyy HH:mm:ss");
    }

    protected BGUTableRowValue getDate(String name, Date value) {
        return getDateTime(name, value, "dd.MM.yyyy");
    }

    protected BGUTableRowValue getDecimal(String name, BigDecimal value) {
        BGUTableRowValue tableRowValue = new BGUTableRowValue();
        tableRowValue.setName(name);
        // value must not be null.
        tableRowValue.setValue(value.toString());
        return tableRowValue;
    }

    protected BGUTableRowValue getDateTime(String name, Date value, String dateFormat) {
        BGUTableRowValue tableRowValue = new BGUTableRowValue();
        tableRowValue.setName(name);
        tableRowValue.setValue(TimeUtils.format(value, dateFormat));
        return tableRowValue;
    }

    @Override
    public TableDto toTableDto() {
        // Drops the first five characters of the simple class name and lowercases the next, so
        // TableUserLog gives userLog; a name shorter than five characters throws
        // StringIndexOutOfBoundsException.
        String key = StringUtils.uncapitalize(getClass().getSimpleName().substring(5));

        TableDto dto = new TableDto();
        dto.setKey(key);
        dto.setTitle(key);
        return dto;
    }

    protected ServerContext getContext() {
        // If the context returned is of another type, the cast throws ClassCastException.
        return (ServerContext) ServerContext.get();
    }

    protected <K extends Id> Directory<K> getDirectory(Class<K> clazz, int moduleID) throws BGException {
        return getContext().getDirectory(clazz, moduleID);
    }

    protected Directory<UserInfo> getUserInfoDirectory() throws BGException {
        // The orElse argument is evaluated before orElse runs, so on every call the directory is
        // fetched with module id 0 and stored in the field. The returned value is the previously
        // stored one when it was non-null, otherwise the new one.
        return Optional.ofNullable(userInfoDirectory).orElse(userInfoDirectory = getContext().getDirectory(UserInfo.class, 0));
    }
}

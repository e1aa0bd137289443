package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Класс предназначен для работы с закрытыми периодами.
 *
 */
public class ClosedDateChecker {

    /**
     * Fallback closed date of 1 January 1990 (GregorianCalendar months start at 0). The field is
     * shared and mutable, so this class always hands out a clone of it.
     */
    private static Calendar DEFAULT_CLOSED_DATE = new GregorianCalendar(1990, 0, 1);

    /**
     * The single shared instance that the static entry points delegate to.
     */
    private static ClosedDateChecker instance = new ClosedDateChecker();

    public static ClosedDateChecker getInstance() {
        return instance;
    }

    /**
     * Возвращает дату закрытого периода по типу.
     *
     * @param typeId -Тип закрытого периода.
     * @return дата закрытого периода или дата по умолчанию, если она не задана.
     */
    public Calendar getClosePeriodDate(int typeId) {

        Calendar dt = null;

        // The setup key is "closed_date_" plus the type, so type 2 reads "closed_date_2".
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        dt = TimeUtils.convertStringToCalendar(ServerUtils.getSetupValue(con, "closed_date_" + typeId ));
        // The pooled connection is released right after the single read, before the fallback
        // below.
        ServerUtils.closeConnection( con );

        if( dt == null ) {
            // A clone is returned so that a caller changing the result cannot shift the shared
            // default.
            dt = (Calendar) DEFAULT_CLOSED_DATE.clone();
        }

        return dt;
    }

    /**
     * Возвращает тип закрытого периода для указанных конфигурации и модуля.
     *
     * @param key -конфигурация.
     * @param moduleId -ид модуля сервера.
     * @return Номер типа закрытого периода.
     */
    private int getClosePeriodType( String key, int moduleId ) {

        Setup setup = Setup.getSetup();
        // A positive module id reads that module's own setup; zero or a negative id reads the
        // global setup. The type falls back to 1, so key "x" with nothing configured selects
        // "closed_date_1".
        if( moduleId > 0 ) {
            return setup.getModuleSetup( moduleId ).getInt( "closed.date.type." + key, 1 );
        } else {
            return setup.getInt( "closed.date.type." + key, 1 );
        }
    }

    /**
     * Установить дату закрытия периода.
     *
     * @param typeId тип закрытого периода.
     * @param dt - новая дата закрытия периода.
     */
    public void setClosePeriodDate( int typeId, Date dt ) {

        Connection con = Setup.getSetup().getDBConnectionFromPool();
        // Written under the same "closed_date_" key that getClosePeriodDate reads back.
        ServerUtils.setSetupValue(con, "closed_date_" + typeId, TimeUtils.formatDate( dt ));
        ServerUtils.closeConnection( con );
    }

    /**
     * Возвращает дату в закрытом периоде в зависимости от конфигурации проверки закрытого периода.
     *
     * @param key - configuration.
     * @param moduleId - id модуля для получения конфигурации.
     * @param userId - id пользователя.
     * @return дата закрытого периода или дата по умолчанию, если проверка не нужна.
     */
    public static Calendar getClosePeriodDateIfChecking( String key, int moduleId, int userId ) {

        return instance.getClosePeriodDateIfCheckingNoStatic( key, moduleId, userId );
    }

    private Calendar getClosePeriodDateIfCheckingNoStatic( String key, int moduleId, int userId ) {

        // When checking is off, the default date is compared against instead of a configured
        // closed date.
        if( !isDateCheckingEnabled( key, moduleId, userId ) ) {
            return (Calendar) DEFAULT_CLOSED_DATE.clone();
        }

        // The configured type picks which stored closed date applies to this key.
        return getClosePeriodDate( getClosePeriodType( key, moduleId ) );
    }

    /**
     * Возвращает true, если нужна проверка даты на попадание в закрытый период.
     * @param key - с каким настройкам искать признак.
     * @param moduleId - ид модуля в котором искать настройку.
     * @param userId - id пользователя (исключения из проверки).
     * @return true, если надо проверять дату.
     */
    private boolean isDateCheckingEnabled(String key, int moduleId, Integer userId) {

        Setup setup = Setup.getSetup();
        if (!setup.getBoolean(KernelSetupKeys.CLOSED_DATE_ENABLED))
        {return false;}

        List<Integer> listUsers = setup.getIntegerList(KernelSetupKeys.CLOSED_DATE_USERS_ID);
        // The role is looked up once here and reused by the role exclusion check below.
        Optional<Role> roleOpt = PermissionOfRoles.getRoleByUserId(userId);

        //без роли и не в списке исключенных
        if((listUsers != null) && (!listUsers.contains(userId)) && (PermissionOfRoles.getRoleByUserId(userId)).isEmpty())
        {return true;}

        //в исключенных ролях
        List<Integer> nonCheckedRolesIds = setup.getIntegerList("closed.date.roles.id", null);
        // Role exclusion is tested before the user list, and both are tested before any per-key
        // flag.
        if(Utils.notEmptyCollection(nonCheckedRolesIds) && roleOpt.isPresent() && nonCheckedRolesIds.contains(roleOpt.get().getId()))
        {return false;}

        // в списке исключений
        if((listUsers != null) && (listUsers.contains(userId)))
        {return false;}

        // With no key there is no per-key flag to consult.
        if (key == null) {
            return true;
        }

        // A nonzero "closed.date.disabled." flag turns checking off. Module setup is read for
        // positive ids and global setup only for -1. Any other id falls through to true.
        if (moduleId > 0 && setup.getModuleSetup(moduleId).getInt("closed.date.disabled." + key, 0) != 0) {
            return false;
        }

        if (moduleId == -1 && setup.getInt("closed.date.disabled." + key, 0) != 0) {
            return false;
        }

        return
            true;
    }

    /**
     * Бросает BGMessageException если переданная дата пересекает закрытый период.
     * @param closedDate - дата закрытого периода
     * @param date - дата, которую надо проверить
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForDelete(Calendar closedDate, Date date) throws BGMessageException {
        // Converts the date and delegates, so the Calendar overload holds the only check.
        checkDatesForDelete(closedDate, TimeUtils.convertDateToCalendar(date));
    }

    /**
     * Бросает BGMessageException если переданная дата (java.time.LocalDate) пересекает закрытый период.
     * @param closedDate - дата закрытого периода
     * @param date - дата, которую надо проверить
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForDelete(Calendar closedDate, LocalDate date) throws BGMessageException {
        // A LocalDate goes through Date and then Calendar before it is checked.
        checkDatesForDelete(closedDate, TimeUtils.convertLocalDateToDate(date));
    }

    /**
     * Бросает BGMessageException если переданная дата пересекает закрытый период.
     * @param closedDate - дата закрытого периода
     * @param dateFrom - дата1, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForDelete(Calendar closedDate, Calendar dateFrom) throws BGMessageException {

        // A null date never throws.
        boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore(dateFrom, closedDate);

        if( leftBeforeClosed ) {
            throw new BGMessageException("Дата пересекает закрытый период - удаление невозможно!");
        }
    }

    /**
     * Бросает BGMessageException если переданный период (дата1 и дата2) или дата пересекает закрытый период.
     * @param closedDate - дата закрытого периода
     * @param dateFrom - дата1, если null - то не проверяется
     * @param dateTo - дата2, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForUpdate(Calendar closedDate, Date dateFrom, Date dateTo, Date newDateFrom, Date newDateTo) throws BGMessageException {
        checkDatesForUpdate(closedDate, TimeUtils.convertDateToCalendar(dateFrom), TimeUtils.convertDateToCalendar(dateTo),
                                        TimeUtils.convertDateToCalendar(newDateFrom), TimeUtils.convertDateToCalendar(newDateTo));
    }

    /**
     * Бросает BGMessageException если старая или новая дата попадает в закрытый период.
     * @param closedDate - дата закрытого периода
     * @param date - дата1, если null - то не проверяется
     * @param newDate - дата2, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForUpdate(Calendar closedDate, Date date, Date newDate) throws BGMessageException {
        checkDatesForUpdate(closedDate, TimeUtils.convertDateToCalendar(date), TimeUtils.convertDateToCalendar(newDate));
    }

    /**
     * Бросает BGMessageException если старая или новая дата попадает в закрытый период.
     * @param closedDate - дата закрытого периода
     * @param date - дата1, если null - то не проверяется
     * @param newDate - дата2, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForUpdate(Calendar closedDate, LocalDate date, LocalDate newDate) throws BGMessageException {
        checkDatesForUpdate(closedDate, TimeUtils.convertLocalDateToDate(date), TimeUtils.convertLocalDateToDate(newDate));
    }

    /**
     * Бросает BGMessageException если один из одновременно переданных интервалов дат и закрытый период пересекаются.
     * Алгоритм:
     * 1) Если старый период полностью находится в закрытом - нельзя менять никакие даты
     * 2) Если левая граница старого периода находится внутри закрытого, то она не может быть изменена
     * 3) Если правая граница старого периода находится внутри закрытого, то она не может быть изменена
     * 4) Новая левая граница не может быть внутри закрытого периода
     * 5) Новая правая граница не может быть внутри закрытого периода
     * @param closedDate - дата закрытого периода
     * @param dateFrom - дата1, если null - то не проверяется
     * @param dateTo - дата2, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForUpdate(Calendar closedDate, Calendar dateFrom, Calendar dateTo, Calendar newDateFrom, Calendar newDateTo) throws BGMessageException {

        // This is checked first. If the old end is already closed, the call throws even when no
        // bound changes, and this error is reported ahead of the per-bound ones.
        boolean rightBeforeClosed = dateTo != null && TimeUtils.dateBefore(dateTo, closedDate);
        if( rightBeforeClosed ) {
            throw new BGMessageException("Период полностью лежит в закрытом периоде - изменение невозможно!",
                    "closedPeriodError.period");
        }

        boolean leftBeforeClosed = dateFrom != null && TimeUtils.dateBefore( dateFrom, closedDate );
        // leftChanged is reused by the new-left check at the end.
        boolean leftChanged = !TimeUtils.dateEqual(dateFrom, newDateFrom);
        if( leftBeforeClosed && leftChanged) {
            throw new BGMessageException("Левая граница периода лежит в закрытом периоде - ее изменение невозможно!",
                    "closedPeriodError.from");
        }

        boolean rightChanged = !TimeUtils.dateEqual(dateTo, newDateTo);
        // A null new end is never checked against the closed date.
        boolean newRightBeforeClosed = newDateTo != null && TimeUtils.dateBefore( newDateTo, closedDate) ;
        if( rightChanged && newRightBeforeClosed) {
            throw new BGMessageException("Новое значение правой границы периода попадает в закрытый период - изменение невозможно!",
                    "closedPeriodError.newTo");
        }

        boolean newLeftBeforeClosed = newDateFrom != null && TimeUtils.dateBefore( newDateFrom, closedDate );
        if( leftChanged && newLeftBeforeClosed) {
            throw new BGMessageException("Новое значение левой границы периода попадает в закрытый период - изменение невозможно!",
                    "closedPeriodError.newFrom");
        }
    }

    /**
     * Бросает BGMessageException если старая или новая дата попадает в закрытый период.
     * @param closedDate - дата закрытого периода
     * @param date - дата1, если null - то не проверяется
     * @param newDate - дата2, если null - то не проверяется
     * @throws BGMessageException - если дата попадает в закрытый период.
     */
    public static void checkDatesForUpdate(Calendar closedDate, Calendar date, Calendar newDate) throws BGMessageException {

        // The old date is tested before the new one, so when both are closed the message names the
        // old date.
        if( date != null && TimeUtils.dateBefore( date, closedDate ) ) {
            throw new BGMessageException("Дата лежит в закрытом периоде - изменение невозможно!");
        }
        if( newDate != null && TimeUtils.dateBefore( newDate, closedDate ) ) {
            throw new BGMessageException("Новая дата лежит в закрытом периоде - изменение невозможно!");
        }
    }
}

/*
 * Web action for viewing and changing a contract's status. status() first handles an optional
 * command: Change checks and writes a new status through actionContractStatusChangeDoAction, and
 * Cancel cancels a matching active status task. It then always reloads the contract and recomputes
 * the allowed change dates and a canchange code, so the form reflects what the command just did.
 * Allowed dates come from the answer to a GetContractStatusChangeDatesEvent. When that answer
 * holds no list, checkDateList builds a 30-day window from the rules' earliest change date. log()
 * lists the status history with titles.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.bgbilling.kernel.contract.status.server.WebStatusChangeRules;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetContractStatusChangeDatesEvent;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;

/**
 * Работа со статусами.
 */
public class ActionStatus extends AbstractAction
{
	/**
	 * Описание статусов
	 * 1 - нет доступных дат смены, смена невозможна
	 * 2 - текущий статус недоступен для смены
	 * 3 - возможность смены статуса
	 * 4 - отмена смены статуса разрешена
	 * 5 - отмена смены статуса запрещена из-за запланированного непереключаемого статуса
	 */
	private static final int CANCHANGE_DISABLED = 1;
	/**
	 * These codes are compared only inside status() and reach the page as decimal strings under
	 * canchange.
	 */
	private static final int CANCHANGE_DISABLED_BADSTATUS = 2;
	private static final int CANCHANGE_DO = 3;
	private static final int CANCHANGE_CANCEL_ALLOW = 4;
	private static final int CANCHANGE_CANCEL_DENY  = 5;
	
	public ActionStatus()
	{
		super( "contract" );
	}
	
	@Override
	public void execute() throws BGException
	{
		setResultParam("jspPage", "contract/status.jsp");
		if ( req.getBoolean( "getBody", false ) ){
			requestDispatcher(moduleName, "../contract/status");
		}
	}

	public void status() throws Exception
	{
		// curdate is taken once, so the command handling and the canchange calculation compare
		// against the same instant.
		Date curdate = new Date();
	
		BGFutureTaskDao futureTaskDao = new BGFutureTaskDao(con);

		Contract contract = ContractDao.getContract( con, contractId );
		int statusint = contract.getStatus();
		WebStatusChangeRules changeRules = StatusCache.getInstance().getWebStatusChangeRules();
		Set<Integer> changeableStatusSet = changeRules.getChangeableStatusIds();
		
		
		try
		{
			String command = context.getRequest().getParameter( "command" );
			// Any other or absent command goes straight to the finally block, which builds the
			// form state.
			if ( "Change".equals( command ) )
			{

				
				GetContractStatusChangeDatesEvent dateListEvent = new GetContractStatusChangeDatesEvent(userId, contractId, statusint, curdate );
				// The answer may carry null lists. A null list skips the matching date check in
				// actionContractStatusChangeDoAction, and checkDateList then falls back to the
				// rule-based window.
				dateListEvent = EventProcessor.getInstance().request( dateListEvent );

				List<Date> changeDateFromList = dateListEvent.getDateList();
				List<Date> changeDateToList = dateListEvent.getDateToList();

				// A null rule date leaves both changeFrom and changeTo null.
				Calendar changeFrom = TimeUtils.convertDateToCalendar( changeRules.getFromStatusChangeDate( statusint ) );
				// The end-date range starts one month after changeFrom.
				Calendar changeTo = ( changeFrom != null ) ? TimeUtils.plusPeriod( changeFrom, Calendar.MONTH, 1 ) : null;

				changeDateFromList = checkDateList( changeDateFromList, changeFrom, "fromDates" );
				changeDateToList = checkDateList( changeDateToList, changeTo, "toDates" );
				
				actionContractStatusChangeDoAction( contract, changeRules,
						TimeUtils.convertCalendarToDate( changeFrom ), changeDateFromList, changeDateToList );
			}
			else if ( "Cancel".equals( command ) )
			{
				String date = context.getRequest().getParameter("date");
				if(date.matches("\\d{2}\\.\\d{2}\\.\\d{4}")){
					LocalDate localDate = TimeUtils.parseLocalDate(date, "dd.MM.yyyy");
					// Only active status tasks of this contract that were created with user id -1
					// and start on the given day qualify, and only the first match is cancelled. A
					// date in another format, or no match, does nothing.
					BGFutureTask futureTask = futureTaskDao.list( moduleId, BGFutureTaskType.CONTRACT_STATUS, BGEntityType.CONTRACT, contractId, BGFutureTaskStatus.ACTIVE ).stream()
					    .filter(a -> a.getCreateUserId() == -1)
					    .filter(a -> a.getStartTime().toLocalDate().compareTo(localDate) == 0)
					    .findFirst().orElse(null);
					if(futureTask != null){
						futureTaskDao.cancel(BGFutureTaskType.CONTRACT_STATUS, futureTask.getId());
					}
				}
				
			}
		}
		catch ( Exception ex )
		{
			// Errors from either command, including validation messages, become the error
			// parameter, and the form is still built.
			setResultParam( "error", ex.getLocalizedMessage() );
		}
		finally
		{
			// null means no status is scheduled after curdate.
			Boolean canCancel = null;
			try
			{
				ContractStatusDao contractStatusDao = new ContractStatusDao( con );
				for ( ContractStatus status : contractStatusDao.getStatusList( contractId ) )
				{
					if ( TimeUtils.dateBefore( curdate, status.getDateFrom() ) )
					{
						// Once a pending status outside the changeable set is seen, canCancel
						// stays false. Example: future statuses 1 then 4, with only 1 changeable,
						// give true then false, and 4 then 1 gives false that stays false.
						if ( canCancel != Boolean.FALSE )
						{
							canCancel = changeableStatusSet.contains( status.getStatus() );
						}
					}
				}
			}
			catch ( Exception ex )
			{
				setResultParam( "error", ex.getLocalizedMessage() );
			}

			// The contract is reloaded so that statusint and the dates reflect a change the
			// command just made.
			contract = ContractDao.getContract( con, contractId );
			statusint = contract.getStatus();
			GetContractStatusChangeDatesEvent dateListEvent =
					new GetContractStatusChangeDatesEvent( userId, contractId, statusint, curdate );
			dateListEvent = EventProcessor.getInstance().request( dateListEvent );

			List<Date> changeDateFromList = dateListEvent.getDateList();
			List<Date> changeDateToList = dateListEvent.getDateToList();

			Calendar changeFrom = TimeUtils.convertDateToCalendar( changeRules.getFromStatusChangeDate( statusint ) );
			Calendar changeTo = ( changeFrom != null ) ? TimeUtils.plusPeriod( changeFrom, Calendar.MONTH, 1 ) : null;

			changeDateFromList = checkDateList( changeDateFromList, changeFrom, "fromDates" );
			changeDateToList = checkDateList( changeDateToList, changeTo, "toDates" );

			int canchange = CANCHANGE_DO;
			// Only an empty list disables the change, and the list can be empty only when the
			// event returned an empty one. A null list, left when neither the event nor the rules
			// supply dates, keeps the change enabled.
			if ( changeDateFromList != null && changeDateFromList.isEmpty() )
			{
				canchange = CANCHANGE_DISABLED;
			}
			if ( canchange == CANCHANGE_DO &&
					!changeableStatusSet.contains( statusint ) )
			{
				canchange = CANCHANGE_DISABLED_BADSTATUS;
			}
			// Any pending status switches the code to a cancel state: 4 if every pending status is
			// changeable, 5 otherwise. Example: a changeable current status with dates available
			// and one changeable future status gives 4.
			if ( canchange == CANCHANGE_DO && canCancel != null )
			{
				canchange = canCancel ? CANCHANGE_CANCEL_ALLOW : CANCHANGE_CANCEL_DENY;
			}
			setResultParam( "canchange", String.valueOf( canchange ) );
		}
		
		setResultParam( "statusstr", StatusCache.getInstance().getStatusTitle( statusint ) );
		setResultParam( "statusint", String.valueOf( statusint ) );
		setResultParam( "curdate", curdate );
		// Each active status task becomes a triple of the task, its start time as a Date, and the
		// title of the status id read from the task's JSON data. optInt yields 0 when that key is
		// absent.
		setResultParam("statusFutureTasks", futureTaskDao.list( moduleId, BGFutureTaskType.CONTRACT_STATUS, BGEntityType.CONTRACT, contractId, BGFutureTaskStatus.ACTIVE ).stream().map(a->
			new Object[]{a,TimeUtils.convertLocalDateTimeToDate(a.getStartTime()),StatusCache.getInstance().getStatusTitle(new JSONObject(a.getData()).optInt(("status")))}
		).toList());
		requestDispatcher( moduleName, "status_form" );
	}

	public void log() throws Exception
	{
		StatusCache statusCache = StatusCache.getInstance();

		List<ContractStatus> list = new ContractStatusDao( con ).getStatusList( contractId );
		// The DAO's order is reversed for display.
		Collections.reverse( list );
		setResultParam( "statuses", list );

		// One entry per distinct status id, and repeated ids just overwrite the same title.
		Map<Integer, String> statusMap = new HashMap<>();
		list.forEach( status -> {
			statusMap.put( status.getStatus(), statusCache.getStatusTitle( status.getStatus() ) );
		} );
		setResultParam( "statusMap", statusMap );

		requestDispatcher( moduleName, "status_log" );
	}

	/**
	 * Checks the requested transition and writes it. The new status, dateFrom and dateTo come from
	 * the request. dateFrom must be set, the rules must allow the move from the current status to
	 * the new one, dateFrom must appear in dateList when a list is given and must not be before
	 * fromDate, and dateTo must appear in dateToList when both are given. A missing status or a
	 * non-positive contract id throws BGIllegalArgumentException.
	 */
	public void actionContractStatusChangeDoAction( Contract contract,
			WebStatusChangeRules changeRules, Date fromDate, List<Date> dateList, List<Date> dateToList )
			throws Exception
	{
		int newStatus = req.getInt( "status", -1 );

		Date date2 = null;
	
		String comment = "Изменено пользователем";
		Date date1 = req.getDate("dateFrom",null);
		date2 = req.getDate("dateTo",null);
		
		// The period check runs first, before the contract id and status checks.
		TimeUtils.checkPeriod(date1, date2);
		if ( contractId > 0 && newStatus >= 0 )
		{
			if ( date1 == null )
			{
				throw new BGMessageException( "Не задана дата начала статуса." );
			}
			int currentStatus = contract.getStatus();
			if ( !changeRules.isStatusChangeAllow( currentStatus, newStatus ) )
			{
				throw new BGMessageException( "Данный переход запрещён." );
			}
			// && binds tighter than ||, so either failing pair rejects the date. contains uses
			// Date.equals, so date1 must equal a listed midnight value to the millisecond.
			if ( dateList != null && !dateList.contains( date1 ) ||
			   	 fromDate != null && !TimeUtils.dateBeforeOrEq( fromDate, date1 ) )
			{
				throw new BGMessageException( "Переход с данной даты запрещён." );
			}
			if ( dateToList != null && date2 != null && !dateToList.contains( date2 ) )
			{
				throw new BGMessageException( "Переход ДО данной даты запрещён." );
			}

			ContractStatus status = new ContractStatus()
					.setContractId( contractId )
					.setStatus( newStatus )
					.setDateFrom( date1 )
					.setDateTo( date2 )
					.setComment( comment );

			Calendar closedDate = null;
			// The closed-period check applies only when the checker returns a closing date for
			// this action, module and user.
			if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatus", moduleId, userId ) ) != null ) {
				ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, date1, date2 );
			}

			new ContractStatusDao( con ).changeStatus( status, -1 );
		}
		else
		{
			throw new BGIllegalArgumentException();
		}
	}

	/**
	 * Cancels pending changes by writing the current status again from curdate with no end date.
	 * It does so only if at least one status is scheduled after curdate and every scheduled status
	 * is in changeableStatusSet, and otherwise it throws with a message.
	 */
	public void actionContractStatusCancelAction( Contract contract,
			Date curdate, WebStatusChangeRules changeRules, Set<Integer> changeableStatusSet ) throws Exception
	{
		boolean canCancel = false;
		ContractStatusDao contractStatusDao = new ContractStatusDao( con );

		for ( ContractStatus status : contractStatusDao.getStatusList( contractId ) )
		{
			if ( TimeUtils.dateBefore( curdate, status.getDateFrom() ) )
			{
				if ( !changeableStatusSet.contains( status.getStatus() ) )
				{
					throw new BGMessageException( "Запланирована установка непереключаемого статуса." );
				}
				canCancel = true;
			}
		}

		if ( !canCancel )
		{
			throw new BGMessageException( "Нечего отменять." );
		}

		Date date2 = null;
		ContractStatus status = new ContractStatus()
				.setContractId( contractId )
				.setStatus( contract.getStatus() )
				.setDateFrom( curdate )
				.setDateTo( date2 )
				.setComment( "Изменено пользователем (отмена смены статуса)" );

		Calendar closedDate = null;
		if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionContractStatus", moduleId, userId ) ) != null ) {
			ClosedDateChecker.checkDatesForUpdate( closedDate, null, null, curdate, date2 );
		}

		new ContractStatusDao( con ).changeStatus( status, -1 );
	}
	
	/**
	 * Replaces each date in place with the same day at midnight, so the caller's list must be
	 * modifiable and changes for the caller. null is ignored.
	 */
	private void clearDates( List<Date> dates )
	{
		if ( dates != null )
		{
			List<Date> list = new ArrayList<Date>();
			dates.forEach( (date) -> {
				list.add( TimeUtils.clear_HOUR_MIN_MIL_SEC( date ) );
			} );
			dates.clear();
			dates.addAll( list );
		}
	}
	
	/**
	 * Normalizes a supplied list and publishes it under key only if it is non-empty. With no list
	 * but a start date, it builds and publishes 30 consecutive midnight dates from that day.
	 * Example: a start of 15 March gives 15 March to 13 April. With neither, it returns null and
	 * sets nothing.
	 */
	private List<Date> checkDateList( List<Date> dates, Calendar date, String key )
	{
		clearDates( dates );
		
		if ( dates != null )
		{
			if ( !dates.isEmpty() )
			{
				setResultParam( key, dates );
			}
		}
		else if ( date != null )
		{	
			// The Calendar is cloned so the day loop does not shift the caller's changeFrom or
			// changeTo.
			Calendar cal = (Calendar)date.clone();
			TimeUtils.clear_HOUR_MIN_MIL_SEC( cal );
			
			dates = new ArrayList<Date>();
			for ( int i=0; i<30; i++ )
			{
				dates.add( cal.getTime() );
				cal.add( Calendar.DAY_OF_MONTH, 1 );
			}
			
			setResultParam( key, dates );
		}
		
		return dates;
	}
	
}

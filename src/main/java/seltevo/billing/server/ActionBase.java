/*
 * Base class for request actions: each one reads typed values from the HTTP request, opens a
 * per-request ServerContext with database connections, and writes results into a DOM element tree
 * under rootNode. The servlet-level init must run first: it records request, response, user and
 * contract, then delegates to the final init, which installs the context on the thread and picks
 * connections from the ActionConType annotation. Subclasses implement doAction and use the
 * parameter getters, list builders and address helpers, which all depend on request, con and
 * rootNode being set. The caller then runs commit and finally freeConnection, which restores the
 * previous thread context.
 */
package seltevo.billing.server;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.script.common.bean.Script;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptInstance;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.io.Base64;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

/**
 *
 * Базовый класс для действий
 *
 */
public abstract class ActionBase extends BGLogger
		implements Action {
	/**
	 * Element names shared by the XML builders; addListItem's short forms always use "item", and
	 * buildList uses "list" unless another name is given.
	 */
	protected static final String ELEMENT_NAME_ROW = "row";
	protected static final String ELEMENT_NAME_ITEM = "item";
	protected static final String ELEMENT_NAME_LIST = "list";

	/**
	 * ThreadContext that was active before init replaced it; freeConnection puts it back.
	 */
	private ThreadContext parentContext;
	protected ServerContext context;

	/**
	 * Module id from the "mid" parameter, -1 when absent; moduleSetup is loaded only when this is
	 * positive.
	 */
	protected int mid = -1;

	/**
	 * Starts from the "cid" parameter, but a "clientid" attribute in an existing session overrides
	 * it.
	 */
	private int contractId=-1;

	protected String module = "";
	protected Setup setup = null;
	protected ModuleSetup moduleSetup = null;
	protected HttpServletRequest request = null;
	protected HttpServletResponse response = null;
	protected ServletContext servletContext = null;
	protected HttpSession session = null;

	/**
	 * Response document root that every helper appends to or sets attributes on.
	 */
	protected Element rootNode = null;

	protected Integer userId = null;

	private Preferences userConfig = null;

	/**
	 * Master and slave connections; both may refer to the same connection, depending on
	 * ActionConType.
	 */
	protected Connection con;
	protected Connection conSlave;
	protected ConnectionSet connectionSet;

	/**
	 * Имя пользователя
	 */
	protected String userName = null;

    /**
     * Тип формируемого ответа
     */
    protected int outputMode = 0;

	/**
	 * Данные запроса
	 */
	protected Map<String, Object> dataMap = new HashMap<String, Object>();

	/**
	 * Not read or written anywhere in this class.
	 */
	protected Date closedDate;

	/**
	 * инициализация
	 *
	 */
	@Override
	public void init(Setup setup, Element rootNode,
			HttpServletRequest request, HttpServletResponse response,
			ServletContext servletContext)
			throws SQLException {
		this.request = request;
		this.response = response;
		this.servletContext = servletContext;

		// Passing false means no session is created when none exists; session stays null.
		session = request.getSession(false);

		// userId must be set before the delegate init, because that init passes it to the
		// ServerContext; a missing attribute becomes -1.
		userId =  (Integer) request.getAttribute("user_id");
		if( userId==null ) userId=-1;
		userName = (String)request.getAttribute("userName");

		// Reads "cid" and "mid" as ints, so a non-numeric value falls back to -1.
		init(setup, rootNode, getIntParameter("cid", -1), getParameter("module"), getIntParameter("mid", -1));

		// A client session's contract id wins over the "cid" parameter that the previous call
		// stored.
		if( session!=null ) {
			Integer clientid=(Integer)session.getAttribute("clientid");
			if( clientid!=null ) {
				contractId=clientid;
			}
		}

		// скопируем блоки данных запроса
		request.setAttribute( "dataMap", dataMap );
	}

	/**
	 * Callable without a servlet request, as long as userId has already been set or can be left
	 * null, in which case -1 goes to the context.
	 */
	public final void init(Setup setup, Element rootNode, int contractId, String module, int moduleId)
			throws SQLException {
		this.setup = setup;
		this.mid = moduleId;
		this.rootNode = rootNode;
		this.module = module;

		this.contractId = contractId;

		context = new ServerContext(setup, moduleId, userId==null ? -1 : userId );
		context.init();

		// Keeps the caller's context so freeConnection can restore it; the new context then
		// becomes current for code running on this thread.
		parentContext = ThreadContext.get();
		ThreadContext.set( context );

		// создаем набор соединений для модуля
		ConnectionSet connectionSet = context.getConnectionSet();

		// Annotation value 1 or no annotation: con and conSlave are the same master connection; 2:
		// both are the slave connection; any other value: con is the master and conSlave the
		// slave.
		ActionConType type = getClass().getAnnotation(ActionConType.class);

		if ((type == null) || (type.value() == 1)) {
			this.con=(this.conSlave=connectionSet.getConnection());
		}
		else if ((type != null) && (type.value() == 2))
		{
			this.con=(this.conSlave=connectionSet.getSlaveConnection());
		}
		else {
			this.con=connectionSet.getConnection();

			this.conSlave=connectionSet.getSlaveConnection();
		}
		this.connectionSet = connectionSet;

		if( moduleId>0 ) {
			moduleSetup = setup.getModuleSetup( moduleId );
		}
	}

	/**
	 * Освобождение соединений
	 *
	 */
	@Override
	public void freeConnection() {
		// Restores the thread context first, then destroys this action's context; calling it
		// without init would fail on a null context.
		ThreadContext.set(this.parentContext);
		this.context.destroy();
	}

	@Override
	public abstract void doAction()
			throws Exception;

	/**
	 * Фиксация изменений
	 *
	 */
	@Override
	public void commit() {
		try {
			// A commit failure is logged and rethrown unchecked, so callers see it as a
			// RuntimeException.
			context.commit();
		} catch (Exception ex) {
			logError(ex);
			throw new RuntimeException(ex);
		}
	}


	protected final Date getDateParameter(String name) {
		return getDateParameter( name, (Date)null );
	}

	protected final Date getDateParameter(String name, Date defaultValue) {
		return getDateParameter( name, "dd.MM.yyyy", defaultValue );
	}

	/**
	 * Empty, missing and "00.00.0000" values keep the default, and so does any value that fails to
	 * parse with the pattern. With the default "dd.MM.yyyy", "05.03.2020" gives that day at
	 * midnight in the server time zone.
	 */
	protected final Date getDateParameter(String name, String pattern, Date defaultValue) {
		Date outDate = defaultValue;
		String inDate = request.getParameter(name);
		if ((inDate != null) && (!"".equals(inDate)) && (!"00.00.0000".equals(inDate)))
		{
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				outDate = new Date(format.parse(inDate).getTime());
			}
			catch (Exception e) {
			}
		}
		return outDate;
	}

	/**
	 * Any missing or malformed value, including null and out-of-range numbers, gives the default
	 * because every exception is swallowed; the long, float and BigDecimal getters below behave
	 * the same way.
	 */
	protected int getIntParameter(String name, int defaultValue) {
		int value = defaultValue;
		try {
			value = Integer.parseInt(request.getParameter(name));
		}
		catch (Exception e) {
		}
		return value;
	}

	protected final Long getLongParameter(String name, Long defaultValue) {
		Long value = defaultValue;
		try {
			value = Long.valueOf(request.getParameter(name));
		}
		catch (Exception e) {
		}
		return value;
	}

	protected final float getFloatParameter(String name, float defaultValue) {
		float value = defaultValue;
		try {
			value = Float.parseFloat(request.getParameter(name));
		}
		catch (Exception e) {
		}
		return value;
	}

	protected final BigDecimal getBigDecimalParameter(String name, BigDecimal defaultValue) {
		BigDecimal value = defaultValue;
		try {
			String requestValue = request.getParameter(name);
			// Accepts a decimal comma: "12,5" becomes "12.5"; a null value makes the BigDecimal
			// constructor throw, so the default is returned.
			if( requestValue != null && requestValue.contains(",") ) {
				requestValue = requestValue.replace(",", ".");
			}
			value = new BigDecimal(requestValue);
		}
		catch (Exception e) {
		}
		return value;
	}

	/**
	 * Only the opposite of the default is recognised, case-insensitively. With default true, "no"
	 * or "0" gives false, while "yes" or any other text stays true. With default false, "TRUE" or
	 * "1" gives true.
	 */
	protected final boolean getBooleanParameter(String name, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			String v = request.getParameter(name);

			if( v!=null ) {
				v=v.toUpperCase();
				if( defaultValue && ("0".equals(v) || "FALSE".equals(v) || "NO".equals(v)) ) {
					value = false;
				}
				else if( !defaultValue && ("1".equals(v) || "TRUE".equals(v) || "YES".equals(v)) ){
					value = true;
				}
			}
		}
		catch (Exception e) {
		}
		return value;
	}

	/**
	 * Three states: null when the parameter is missing (the NullPointerException is caught) or is
	 * not one of 0/1/true/false/yes/no.
	 */
	protected final Boolean getBooleanParameter(String name) {
		Boolean value = null;
		try {
			String v = request.getParameter(name).toUpperCase();
			if (("0".equals(v)) || ("FALSE".equals(v)) || ("NO".equals(v))) {
				value = Boolean.FALSE;
			} else if (("1".equals(v)) || ("TRUE".equals(v)) || ("YES".equals(v))) {
				value = Boolean.TRUE;
			}
		} catch (Exception e) {
		}
		return value;
	}

	@Deprecated
	protected void setWebErrorMessage(String msg) {
		if (msg == null) {
			msg = "Неизвестная ошибка ...";
		}
		// Marks the response as an error, puts the message text in the root, and also sends it
		// Base64-encoded as UTF-8 in a header, because header values cannot carry arbitrary
		// characters safely.
		this.rootNode.setAttribute("status", "error");
		XMLUtils.createTextNode(this.rootNode, msg);
		try {
			HttpServletResponse response = getResponse();
			if (response != null)
			{
				response.setHeader("bgbilling-error", Base64.encodeUTF8(msg));
			}
		} catch (Exception localException) {
		}
	}

	/**
	 * A null parent creates a detached element in the root's document that the caller must attach
	 * itself; otherwise the new element is appended to the parent.
	 */
	protected final Element createElement(Element element, String name) {
		Element newElement = null;
		if (element == null) {
			newElement = this.rootNode.getOwnerDocument().createElement(name);
		} else {
			newElement = element.getOwnerDocument().createElement(name);
			element.appendChild(newElement);
		}
		return newElement;
	}

	protected final String getParameter(String name) {
		return this.getParameter(name, null);
	}

	protected String getParameter(String name, String defaultValue) {
		String value = this.request.getParameter(name);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Same pattern as setWebErrorMessage, with status "message" and the "bgbilling-message"
	 * header.
	 */
	protected void setMsg(String msg) {
		XMLUtils.createTextNode(this.rootNode, msg);
		this.rootNode.setAttribute("status", "message");
		try {
			HttpServletResponse response = getResponse();
			if (response != null) {
				response.setHeader("bgbilling-message", Base64.encodeUTF8(msg));
			}
		} catch (Exception localException) {
		}
	}

	protected Element addListItem(Node node, int id, String title) {
		return addListItem(node, ELEMENT_NAME_ITEM, String.valueOf(id), title);
	}

	protected Element addListItem(Node node, String id, String title) {
		return addListItem(node, ELEMENT_NAME_ITEM, id, title);
	}

	/**
	 * Casts the node to Element, so passing a non-Element node throws ClassCastException.
	 */
	protected Element addListItem(Node node, String nameNode, String id, String title) {
		Element element = createElement((Element) node, nameNode);
		element.setAttribute("id", id);
		element.setAttribute("title", title);
		return element;
	}

	protected Element buildList(Element element, Iterable<? extends ListItem> list)
	{
		Element listElement = createElement(element, ELEMENT_NAME_LIST);
		for (ListItem listItem : list) {
			addListItem(listElement, listItem.getId(), listItem.getTitle());
		}
		return listElement;
	}

	protected Element buildList(Element element, String query)
			throws SQLException {
		return buildList(element, query, ELEMENT_NAME_LIST); 
	}

	/**
	 * The query must return id in column 1 and title in column 2, both read as strings; an empty
	 * result still leaves an empty list element in the tree.
	 */
	protected Element buildList(Element element, String query, String listElementName)
			throws SQLException {
		Element list = createElement(element, listElementName);

		try (PreparedStatement ps = this.con.prepareStatement(query); ResultSet rs = ps.executeQuery();) {
			while (rs.next()) {
				addListItem(list, rs.getString(1), rs.getString(2));
			}
		}
		return list;
	}
	
	/**
	 * Appends one item per service title to the given element; services is expected to be
	 * non-null, since it is cast in addListItem.
	 */
	protected void createElementServices(Element services, int moduleId, int contractId) throws SQLException {
		new ContractServiceDao(con).getContractServiceTitles(contractId, moduleId)
			.forEach( service -> addListItem(services, String.valueOf(service.getId()), service.getTitle()) );
	}


	/**
	 * Overloads the Long version; a primitive argument selects this one and returns a primitive.
	 */
	protected long getLongParameter(String name, long defaultValue) {
		long value = defaultValue;
		try {
			value = Long.parseLong(this.request.getParameter(name));
		}
		catch (Exception e) {
		}
		return value;
	}

	/**
	 * Takes the enum type from the default, so the default must not be null. An enum constant with
	 * a body has an anonymous subclass, and Enum.valueOf then throws, which returns the default.
	 */
	@SuppressWarnings("unchecked")
	protected <E extends Enum<E>> E getEnumParameter(String name, E defaultValue) {
		return getEnumParameter( name, (Class<E>) defaultValue.getClass(), defaultValue );
	}

	protected <E extends Enum<E>> E getEnumParameter(String name, Class<E> clazz, E defaultValue) {
		E value = defaultValue;
		try {
			// Matching is exact and case-sensitive against the constant name; a null or unknown
			// name keeps the default.
			value = Enum.valueOf( clazz, request.getParameter(name) );
		} catch (Exception e) {
			// do nothing
		}
		return value;
	}

	/**
	 * Создать элемент с именем из аргумента и заполнить его данными из запроса.
	 * Результат запроса должен иметь только 2 поля: id и title.
	 *
	 * @param query
	 * 		запрос для выборки данных
	 * @param nodeName
	 * 		наименование элемента создаваемого в текущем обрабатываемом документе
	 */
	protected Element buildListItem(String query, String nodeName)
			throws SQLException
	{
		// Executes the raw SQL text without parameters, so the query must be complete as given.
		Element element = createElement(this.rootNode, nodeName);
		try (
				Statement st = this.con.createStatement();
				ResultSet rs = st.executeQuery(query);
		)
		{
			while (rs.next())
			{
				addListItem(element, rs.getString(1), rs.getString(2));
			}
		}
		return element;
	}

	/**
	 * Создать элемент с именем из аргумента и заполнить его данными из запроса.
	 * Результат запроса должен иметь только 2 поля: id и title.
	 *
	 * @param ps
	 * 		заранее подготовленный запрос для выборки данных
	 * @param nodeName
	 * 		наименование элемента создаваемого в текущем обрабатываемом документе
	 */
	protected Element buildListItem(PreparedStatement ps, String nodeName)
			throws SQLException
	{
		Element element = createElement(this.rootNode, nodeName);
		// Only the ResultSet is closed here; the caller still owns the PreparedStatement and must
		// close it.
		try (ResultSet rs = ps.executeQuery();)
		{
			while (rs.next())
			{
				addListItem(element, rs.getString(1), rs.getString(2));
			}
		}
		return element;
	}


	/**
	 * Builds four sibling lists under rootNode: cities, streets, areas and quarters. Each list
	 * starts with an id "0" placeholder item, so a form can show "nothing selected".
	 */
	protected void buildAddressesLists()
			throws SQLException
	{
		Element cities = createElement(this.rootNode, "cities");

		addListItem(cities, "0", "----------");

		try (PreparedStatement ps = this.con.prepareStatement("SELECT id, title FROM address_city ORDER BY pos, title"))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					addListItem(cities, rs.getString(1), rs.getString(2));
				}
			}
		}


		Element streets = createElement(this.rootNode, "streets");

		addListItem(streets, "0", "----------");
		// Streets also carry cityid and postal index, so a client can filter streets by the chosen
		// city.
		try (PreparedStatement ps = this.con.prepareStatement("SELECT id, title, cityid, p_index FROM address_street ORDER BY title"))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Element streetElement = createElement(streets, "item");
					streetElement.setAttribute("id", rs.getString(1));
					streetElement.setAttribute("title", rs.getString(2));
					streetElement.setAttribute("cityid", rs.getString(3));
					streetElement.setAttribute("index", rs.getString(4));
				}
			}
		}


		Element areas = createElement(this.rootNode, "areas");

		// Rows with id 0 are excluded, because the list always adds its own "Не указан" entry with
		// id 0.
		String areaQuery = "SELECT id, title, cityid FROM address_area WHERE id!=0 ORDER BY title ";
		try (PreparedStatement ps = this.con.prepareStatement(areaQuery))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				addListItem(areas, "0", "Не указан");
				while (rs.next())
				{
					Element areaElement = createElement(areas, "item");
					areaElement.setAttribute("id", rs.getString(1));
					areaElement.setAttribute("title", rs.getString(2));
					areaElement.setAttribute("cityid", rs.getString(3));
				}
			}
		}


		Element quarters = createElement(this.rootNode, "quarters");

		String quarterQuery = "SELECT id, title, cityid FROM address_quarter WHERE id!=0 ORDER BY title ";
		try (PreparedStatement ps = this.con.prepareStatement(quarterQuery))
		{
			try (ResultSet rs = ps.executeQuery())
			{
				addListItem(quarters, "0", "Не указан");
				while (rs.next())
				{
					Element quarterElement = createElement(quarters, "item");
					quarterElement.setAttribute("id", rs.getString(1));
					quarterElement.setAttribute("title", rs.getString(2));
					quarterElement.setAttribute("cityid", rs.getString(3));
				}
			}
		}
	}

	/**
	 * Row f0=0 is the address in format "0"; then each ';'-separated entry of "addrs.format.list"
	 * adds a row numbered from 1. For "a;b" the rows are 0, 1 (format a) and 2 (format b). pid and
	 * isObject are not used here.
	 */
	protected void getFormatAddressTable(AddressStruct addressStruct, int pid, String selectedKey, boolean isObject) {
		Element selectedRadio = createElement(rootNode, "selected");
		Element addressFormatTable = createElement(rootNode, "addressFormatTable");
		Element data = createElement(addressFormatTable, "data");
		Element defaultFormatRow = createElement(data, "row");
		defaultFormatRow.setAttribute("f0", String.valueOf(0));
		defaultFormatRow.setAttribute("f1","");
		String defaultFormattedAddress = AddressUtils.getAddress(setup, addressStruct, "0");
		defaultFormatRow.setAttribute("f2",defaultFormattedAddress);
		// A null or empty selectedKey selects row 0.
		selectedRadio.setAttribute("selected_id", selectedKey != null && !selectedKey.equals("") ? selectedKey : "0");
		String sortOrder = setup.get("addrs.format.list");
		if (sortOrder != null) {
			String[] sortOrderValues = sortOrder.trim().split(";");
			int index = 1;
			for (String item : sortOrderValues) {
				Element row = createElement(data, "row");
				row.setAttribute("f0", String.valueOf(index));
				row.setAttribute("f1","");
				row.setAttribute("f2",AddressUtils.getAddress(setup, addressStruct, item));
				index++;
			}
		}
	}

	/**
	 * Lists the current year and the years before it: for show_years 3 and current year Y, the
	 * values are Y, Y-1, Y-2; zero or a negative count gives an empty date element.
	 */
	protected Element getYearsElement(int show_years) {
		GregorianCalendar cur_date = new GregorianCalendar();
		Element date = createElement(this.rootNode, "date");
		int cur_year=cur_date.get(Calendar.YEAR);
		for (int i = 0; i < show_years; i++) {
			Element year = createElement(date, "year");
			year.setAttribute("value", "" + (cur_year-i));
		}
		return date;
	}

	protected HttpServletResponse getResponse()
	{
		// Uses the response stored as a request attribute, not the response field, and returns
		// null when that attribute is missing.
		return (HttpServletResponse) this.request.getAttribute("response");
	}

	protected OutputStream getResponseOut() {
		OutputStream result=null;
		try {
			HttpServletResponse response=(HttpServletResponse)this.request.getAttribute("response");
			if( response!=null ) {
				// May be null when the attribute is absent or getOutputStream fails; callers must
				// check.
				result=response.getOutputStream();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Получение всех параметров по имени в виде строки
	 */
	protected String getParameterValues( String name ) {
		String[] params = this.request.getParameterValues(name);
		// Joins every value of a repeated parameter through Utils.toString; null when the
		// parameter is absent.
		return params != null ? Utils.toString(Arrays.asList(params)) : null;
	}

	/**
	 *
	 * Разделение текста по строкам
	 *
	 */
	protected void stringToLines(Element node, String str) {
		if (Utils.isEmptyString(str)) {
			return;
		}

		// Splits on '\n' only, so a '\r' from CRLF text stays at the end of each line's text.
		String[] lines = str.split("\n");

		for (int i = 0; i < lines.length; i++) {
			Element row = createElement(node, "row");
			row.setAttribute("text", lines[i]);
		}
	}

	/**
	 * Возвращает период исходя из переданных в запросе значений: год, месяц, день начала, день конца
	 * 
	 * @return период {@link Period}
	 */
	protected Period getPeriodByYearsAndDays() {
		// moduleSetup is only set when mid > 0, so this method needs a module id.
		int showYears = moduleSetup.getInt( "showyears", 6 );
		Element date = getYearsElement(showYears);
		
		Calendar cur_date = new GregorianCalendar();
		int year = getIntParameter("year", cur_date.get(Calendar.YEAR));
		//Месяцы в Java начинают нумероваться с 0, а в XML с 1
		int month = getIntParameter("month", cur_date.get(Calendar.MONTH) + 1);
		int day_from = getIntParameter("day_from", 1);
		// The day_to default is the last day of the current month, not of the requested month.
		int day_to = getIntParameter("day_to", cur_date.getActualMaximum(Calendar.DAY_OF_MONTH));
		date.setAttribute("year", "" + year);
		date.setAttribute("month", "" + month);
		date.setAttribute("day_from", "" + day_from);
		date.setAttribute("day_to", "" + day_to);
		
		// Converts the 1-based month from the request to Calendar's 0-based month: month 3 becomes
		// 2.
		return new Period(year, month - 1, day_from, day_to);
	}

	protected Page getPage()
	{
		Page page = new Page();
		// Pages are numbered from 1 by default, with 25 rows per page.
		page.setPageIndex(getIntParameter("pageIndex", 1));
		page.setPageSize(getIntParameter("pageSize", 25));

		return page;
	}

	protected Period getPeriod()
	{
		return getPeriod(null);
	}

	protected Period getPeriod(String pattern)
	{
		Period result = new Period();
		// A null, empty or blank pattern falls back to "dd.MM.yyyy"; date1 and date2 that are
		// missing or unparseable leave the matching bound null.
		if (Utils.isBlankString(pattern))
		{
			pattern = "dd.MM.yyyy";
		}

		result.setDateFrom(getDateParameter("date1", pattern, null));
		result.setDateTo(getDateParameter("date2", pattern, null));

		return result;
	}

	protected void setPageAttribute( Element element, Page page )
	{
		XMLUtils.setPageAttribute( element, page );
	}

	protected Preferences getUserConfig()
	{
		// Parsed once per action and cached; settings are separated by CRLF.
		if (this.userConfig == null) {
			User user = UserMap.getUser(this.userId);
			String user_config = user.getConfig();
			this.userConfig = new Preferences(user_config, "\r\n");
		}
		return this.userConfig;
	}
	protected boolean validateScript(Script scr) {
		try {
			ScriptInstance.validateScript(scr);
			return true;
		} catch (ScriptInstance.ValidationException e) {
			// On failure the root gets the message and its begin and end line and column as
			// attributes, and false is returned.
			rootNode.setAttribute("validationError", e.getMessage());
			rootNode.setAttribute("validationErrorBeginLine", String.valueOf(e.getBeginLine()));
			rootNode.setAttribute("validationErrorBeginColumn", String.valueOf(e.getBeginColumn()));
			rootNode.setAttribute("validationErrorEndLine", String.valueOf(e.getEndLine()));
			rootNode.setAttribute("validationErrorEndColumn", String.valueOf(e.getEndColumn()));
			return false;
		}
	}

	protected void setDataForXslt() throws Exception  {}
	protected void setDataToRequest() throws Exception  {}

	protected void setData() throws Exception {
		switch (outputMode) {
			case 0: setDataForXslt(); break;
			case 1:
			case 2: setDataToRequest(); break;
		}
	}
	@Override
	public void setOutputMode(int outputMode) {
		this.outputMode = outputMode;
	}

	/**
	 * Keeps only "field:direction" entries whose field is in fieldNames, in the input order.
	 * "name:asc;id:desc;x" with fieldNames {"name"} gives ["name:asc"].
	 */
	protected List<String> getSortFields(String sortOrder, String[] fieldNames) {
		List<String> sortFields = new ArrayList<String>();

		if ( sortOrder != null) {
			for (String field : sortOrder.split(";")) {
				String[] tokens = field.split(":");
				if (tokens.length == 2) {
					for (String fieldName: fieldNames) {
						if (fieldName.equals(tokens[ 0 ])) {
								sortFields.add(field);
								break;
						}
					}
				}
			}
		}

		return sortFields;
	}
	
	protected int getContractId() {
		 return contractId;
	}
	
	protected void setContractId( int contractId ) {
		this.contractId=contractId;
	}

}

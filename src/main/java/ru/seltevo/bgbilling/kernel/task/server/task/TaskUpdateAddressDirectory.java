/*
 * Fetches an address directory as XML over HTTP GET and passes its countries, cities, areas,
 * quarters, streets and houses to their DAOs' update methods. initTask reads the URL and options
 * from the task setup. executeTask then builds the request with a time parameter, optionally
 * empties all six tables, and runs one update method per section, parents before children. Finally
 * it stores the document's time attribute for the next run. Each update method turns record
 * elements into beans, skips records that lack a required id or value, and logs per-record
 * failures instead of rethrowing them.
 */
package ru.seltevo.bgbilling.kernel.task.server.task;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.server.utils.AddressUtils;

public class TaskUpdateAddressDirectory extends TaskBase
{
	/**
	 * Key of the stored setup value sent as the time parameter; it is read through the pooled
	 * connection and overwritten after each fully processed response.
	 */
	private static final String SETUP_KEY_TIME = "address.time";
	/**
	 * Task setup key that switches on a full reload: time=0 is requested and all six tables are
	 * emptied first.
	 */
	private static final String SETUP_KEY_DELETE_ROWS = "address.delete.rows";
	/**
	 * Task setup key whose value is the config name in a house record that carries the flat
	 * amount.
	 */
	private static final String SETUP_KEY_FLAT_AMOUNT = "key.flat.amount";
	/**
	 * Task setup key whose value is the config name in a house record that carries the postal
	 * index.
	 */
	private static final String SETUP_KEY_BOX_INDEX = "key.box.index";
	/**
	 * Fallback config names used when the task setup does not override them.
	 */
	private static final String DEFAULT_VALUE_FLAT_AMOUNT = ".i.flat.amount";
	private static final String DEFAULT_VALUE_BOX_INDEX = "s.box.index";

	private boolean addressDeleteRows = false;
	private String url = null;

	private String keyFlatAmount = null;
	private String keyBoxIndex = null;

	@Override
	protected boolean initTask()
	{
		this.url = taskSetup.get("url", null);
		this.keyBoxIndex = taskSetup.get(SETUP_KEY_BOX_INDEX, DEFAULT_VALUE_BOX_INDEX);
		this.keyFlatAmount = taskSetup.get(SETUP_KEY_FLAT_AMOUNT, DEFAULT_VALUE_FLAT_AMOUNT);
		this.addressDeleteRows = Utils.parseBoolean(taskSetup.get(SETUP_KEY_DELETE_ROWS, "false"));

		// A missing url is the only case that makes init fail; every other option falls back to a
		// default.
		return this.url != null;
	}

	@Override
	protected void executeTask()
	{
		// The pooled connection is shared by ServerUtils and all six DAOs and is returned when
		// this block exits, including on exceptions.
		try (Connection con = this.setup.getDBConnectionFromPool())
		{
			StringBuffer buf = new StringBuffer();

			buf.append(this.url);
			// Picks the separator so an existing query string is extended: url "base?x=1" becomes
			// "base?x=1&time=…", url "base" becomes "base?time=…".
			if (this.url.indexOf("?") > -1)
				buf.append("&");
			else
				buf.append("?");
			buf.append("time=");
			// A full reload ignores the stored time; otherwise the stored value is used, or "0"
			// when none has been saved yet.
			if (this.addressDeleteRows)
				buf.append("0");
			else
				buf.append(ServerUtils.getSetupValue(con, SETUP_KEY_TIME, "0"));

			if (getLogger().isDebugEnabled())
				getLogger().debug("serverURL: {}", buf.toString());

			// A malformed URL makes URI.create throw; the outer catch logs it and nothing is
			// changed.
			URL serverURL = URI.create(buf.toString()).toURL();
			HttpURLConnection httpCon = (HttpURLConnection) (serverURL.openConnection());
			httpCon.setRequestMethod("GET");
			httpCon.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			httpCon.setDoOutput(false);
			httpCon.setDoInput(true);

			// Only a 200 response is parsed; any other status logs the code and message and leaves
			// both the tables and the stored time untouched.
			if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				Document doc = XMLUtils.parseDocument(new InputSource(httpCon.getInputStream()));

				if (getLogger().isDebugEnabled())
					getLogger().debug("data = {}", XMLUtils.serializeToString(doc, true));

				Element rootElement = doc.getDocumentElement();
				// All DAOs share one connection and are closed in reverse order when the block
				// ends.
				try (
						CountryDao countryDao = new CountryDao(con);
						CityDao cityDao = new CityDao(con);
						AreaDao areaDao = new AreaDao(con);
						QuarterDao quarterDao = new QuarterDao(con);
					StreetDao streetDao = new StreetDao(con);
					HouseDao houseDao = new HouseDao(con);
				)
				{
					// Rows are deleted before any section is read, in the same parent-to-child
					// order used for the updates.
					if (this.addressDeleteRows)
					{
					 	deleteAddressRows(countryDao, cityDao, areaDao, quarterDao, streetDao, houseDao);
					}

					// Each section is located with a "//" XPath, so it may sit at any depth; a
					// missing section gives null, and its update method returns 0.
					int bc = updateCountry(countryDao,XMLUtils.selectElement(rootElement, "//address_country"));
					int	cc = updateCity(cityDao, XMLUtils.selectElement(rootElement, "//address_city"));
					int ac = updateArea(areaDao, XMLUtils.selectElement(rootElement, "//address_area"));
					int	qc = updateAddressQuarter(quarterDao, XMLUtils.selectElement(rootElement, "//address_quarter"));
					int	sc = updateAddressStreet(streetDao, XMLUtils.selectElement(rootElement, "//address_street"));
					int	hc = updateAddressHouse(houseDao, XMLUtils.selectElement(rootElement, "//address_house"));

					// Reached only when no exception escapes the six update methods. Per-record
					// errors are caught inside them, so they do not stop the stored time from
					// advancing.
					ServerUtils.setSetupValue(con, SETUP_KEY_TIME, rootElement.getAttribute("time"));

					// Counts include records whose update threw, because each method increments
					// after its catch.
					getLogger().info("Records updated: county's = " +bc+ "; city's = "+cc+"; areas = + " + ac + "; quarters = " + qc + "; streets = " + sc + "; houses = " + hc);
				}
				catch (Exception ex)
				{
					// Logs the failure; the stored time keeps its old value, so the next run sends
					// the same time again.
					logError(ex);
				}
			}
			else
			{
				getLogger().error("Request result: ResponseCode: {}, ResponseMessage: {}",
						httpCon.getResponseCode(),
						httpCon.getResponseMessage());
			}
		}
		catch (Exception ex)
		{
			logError(ex);
		}
	}

	@Override
	public String getDescription()
	{
		return null;
	}

	/**
	 * Empties the tables from countries down to houses; the first failing delete throws
	 * BGException, and the remaining tables are not deleted.
	 */
	private void deleteAddressRows(CountryDao countryDao, CityDao cityDao, AreaDao areaDao, QuarterDao quarterDao, StreetDao streetDao, HouseDao houseDao) throws BGException
	{
		countryDao.deleteRows();
		cityDao.deleteRows();
		areaDao.deleteRows();
		quarterDao.deleteRows();
		streetDao.deleteRows();
		houseDao.deleteRows();
	}

	/**
	 * Returns how many records passed validation, whether or not their update succeeded.
	 */
	private int updateCountry(CountryDao countryDao, Element countryElement) throws Exception
	{
		int result = 0;
		if (countryElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(countryElement, "record"))
			{
				Country country =
						new Country()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

				if (country.getId() > 0 && country.getTitle() != null)
				{
					try
					{
						getLogger().debug("updateAddressCountry id: {}, title: {}", country.getId(), country.getTitle());
						countryDao.update(country);
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Like updateCountry, but also requires a country id and reads an optional "pos" config into
	 * the position index.
	 */
	private int updateCity(CityDao cityDao, Element cityElement) throws Exception
	{
		int result = 0;
		if (cityElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(cityElement, "record"))
			{
				City city =
						new City()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setCountryId(Utils.parseInt(recordElement.getAttribute("countryId"), -1))
								.setTitle(XMLUtils.getAttribute(recordElement, "title", null));


				// getElementsByTagName searches all descendants. The first config named "pos"
				// wins; a non-numeric value gives 0, and no "pos" config leaves the index unset.
				NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");
				for (int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
				{
					Element recordConfigElement = (Element) recordConfigNodeList.item(configIndex);

					if ("pos".equals(recordConfigElement.getAttribute("name")))
					{
						city.setPositionIndex(Utils.parseInt(recordConfigElement.getAttribute("value"), 0));
						break;
					}
				}

				if (city.getId() > 0 && city.getCountryId() > 0 && city.getTitle() != null)
				{
					try
					{
						getLogger().debug("updateAddressCity country_id: {}, city_id: {}",
								city.getCountryId(),
								city.getId());

						cityDao.update(city);
						// The notification sits in the same try as the update, so it is skipped
						// when the update throws.
						AddressUtils.onUpdateAddressCity(setup, city.getId());
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}
		return result;
	}

	private int updateArea(AreaDao areaDao, Element areaElement) throws Exception
	{
		int result = 0;
		if (areaElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(areaElement, "record"))
			{
				// The record carries only the city id, so a City bean with just that id is
				// attached as the reference.
				City city = new City().setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
				Area area =
						new Area()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setCity(city)
								.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

				if (area.getId() > 0 && area.getCity().getId() > 0 && area.getTitle() != null)
				{
					try
					{
						getLogger().debug("updateAddressArea city_id: {}, area_id: {}",
								area.getCity().getId(),
								area.getId());

						areaDao.update(area);
						// Runs only after a successful update of this area.
						AddressUtils.onUpdateAddressArea(setup, area.getId());
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern as updateArea for quarters: a positive id, a positive city id and a title are
	 * required, and a notification follows a successful update.
	 */
	private int updateAddressQuarter(QuarterDao quarterDao, Element quarterElement) throws Exception
	{
		int result = 0;
		if (quarterElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(quarterElement, "record"))
			{
				City city = new City().setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
				Quarter quarter =
						new Quarter()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setCity(city)
								.setTitle(XMLUtils.getAttribute(recordElement, "title", null));
				if (quarter.getId() > 0 && quarter.getCity().getId() > 0 && quarter.getTitle() != null)
				{
					try
					{
						getLogger().debug("updateAddressQuarter city_id: {}, quarter_id: {}",
								quarter.getCity().getId(),
								quarter.getId());

						quarterDao.update(quarter);
						// Skipped when the quarter update throws.
						AddressUtils.onUpdateAddressQuarter(setup, quarter.getId());
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}
		return result;
	}

	/**
	 * Same pattern for streets; here the debug log sits outside the try, so it is written even
	 * when the update then fails.
	 */
	private int updateAddressStreet(StreetDao streetDao, Element streetElement) throws Exception
	{
		int result = 0;
		if (streetElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(streetElement, "record"))
			{
				City city = new City().setId(Utils.parseInt(recordElement.getAttribute("cityId"), -1));
				Street street =
						new Street()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setCity(city)
								.setTitle(XMLUtils.getAttribute(recordElement, "title", null));

				if (street.getId() > 0 && street.getCity().getId() > 0 && street.getTitle() != null)
				{
					getLogger().debug("updateAddressStreet city_id: {}, street_id: {}",
							street.getCity().getId(),
							street.getId());

					try
					{
						streetDao.update(street);
						AddressUtils.onUpdateAddressStreet(setup, street.getId());
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}

		return result;
	}

	/**
	 * Requires a positive id, street id and house number. The area and quarter ids may stay -1,
	 * and frac and comment may be null.
	 */
	private int updateAddressHouse(HouseDao houseDao, Element houseElement) throws Exception
	{
		int result = 0;
		if (houseElement != null)
		{
			for (Element recordElement : XMLUtils.selectElements(houseElement, "record"))
			{
				House house =
						new House()
								.setId(Utils.parseInt(recordElement.getAttribute("id"), -1))
								.setAreaId(Utils.parseInt(recordElement.getAttribute("areaId"), -1))
								.setStreetId(Utils.parseInt(recordElement.getAttribute("streetId"), -1))
								.setQuarterId(Utils.parseInt(recordElement.getAttribute("quarterId"), -1))
								.setHouse(Utils.parseInt(recordElement.getAttribute("house"), -1))
								.setFrac(XMLUtils.getAttribute(recordElement, "frac", null))
								.setComment(XMLUtils.getAttribute(recordElement, "comment", null));

				// Config entries may appear in any order; a later entry with the same name
				// overwrites the earlier value.
				NodeList recordConfigNodeList = recordElement.getElementsByTagName("config");

				for (int configIndex = 0; configIndex < recordConfigNodeList.getLength(); configIndex++)
				{
					Element recordConfigElement = (Element) recordConfigNodeList.item(configIndex);

					String name = recordConfigElement.getAttribute("name");
					String value = recordConfigElement.getAttribute("value");

					// The postal index is kept as the raw string, while the flat amount is parsed
					// as an int, giving 0 when the value is not numeric; other config names are
					// ignored.
					if (this.keyBoxIndex.equals(name))
					{
						house.setPostIndex(value);
					}
					else if (this.keyFlatAmount.equals(name))
					{
						house.setAmount(Utils.parseInt(value, 0));
					}
				}

				// Validation reads the street id through getStreet() rather than through the
				// setter used above.
				if (house.getId() > 0 && house.getStreet().getId() > 0 && house.getHouse() > 0)
				{
					getLogger().debug("updateAddressHouse: street_id: {}, house_id: {}",
							house.getStreet().getId(),
							house.getId());

					try
					{
						houseDao.update(house);
						// Called only after this house's update succeeds, with the same setup
						// object the task runs with.
						AddressUtils.onUpdateHouse(this.setup, house.getId());
					}
					catch (Exception e)
					{
						getLogger().error(e.getMessage(), e);
					}

					result++;
				}
			}
		}

		return result;
	}
}

/*
 * One-time migration that copies the SMS sender settings from the dispatch plugin's preferences
 * into the server-wide configuration. A setup flag guards the work. If it is already "1", nothing
 * happens. Otherwise, each listed key with a non-blank value becomes a key=value line under a
 * header, and the block is appended to the text of the active row in module_config with mid=0. The
 * flag is set to "1" on every path past the first check, so the copy is attempted at most once.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public class ConverterSmsSettingsFromDispatchToKernel
	extends AbstractBGConverter
{
	private static final String CONVERTER_KEY = "convert_sms_settings_from_dispatch_was_run";

	@Override
	public void runConverter(Connection connection)
	{
		// A missing or blank flag is masked to "0", and only the exact value "1" counts as already
		// run.
		boolean alreadyBeenRun = Utils.maskBlank(ServerUtils.getSetupValue(connection, CONVERTER_KEY), "0").equals("1");

		if (alreadyBeenRun)
		{
			return;
		}

		BGPluginServer dispatch = BGPluginManagerServer.getManager().getPlugin("ru.seltevo.bgbilling.plugins.dispatch");

		if (dispatch == null)
		{
			// With no dispatch plugin there is nothing to copy, so the run is marked done and
			// later starts skip the plugin lookup.
			ServerUtils.setSetupValue(connection, CONVERTER_KEY, "1");
			return;
		}

		getLogger().info("Конвертёр: копирование данных настроек СМС-сервисов из конфигурации плагина Dispatch в общую конфигурацию сервера");

		Preferences dispatchConfig = dispatch.getSetup();
		// The two leading newlines keep the appended block apart from the last line of the
		// existing config. The header is written even when no key has a value.
		StringBuilder update = new StringBuilder("\n\n");

		update.append("# Настройки СМС-сервисов скопированы автоматически из плагина Рассылки\n");

		addToUpdate(dispatchConfig, "sender.sms.smsc.hosts", update);
		addToUpdate(dispatchConfig, "sender.sms.smsc.login", update);
		addToUpdate(dispatchConfig, "sender.sms.smsc.sender", update);
		addToUpdate(dispatchConfig, "sender.sms.smsc.password", update);
		addToUpdate(dispatchConfig, "sender.sms.smsc.translit", update);

		addToUpdate(dispatchConfig, "sender.sms.smsaero.login", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.password", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.sign", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.sign2", update);

		addToUpdate(dispatchConfig, "sender.sms.smsaero.v2.email", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.v2.api_key", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.v2.sign", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.v2.callback_url", update);
		addToUpdate(dispatchConfig, "sender.sms.smsaero.v2.callback_format", update);

		addToUpdate(dispatchConfig, "sender.sms.enterix.login", update);
		addToUpdate(dispatchConfig, "sender.sms.enterix.password", update);
		addToUpdate(dispatchConfig, "sender.sms.enterix.sign", update);

		addToUpdate(dispatchConfig, "sender.sms.smsassistent.login", update);
		addToUpdate(dispatchConfig, "sender.sms.smsassistent.sender", update);
		addToUpdate(dispatchConfig, "sender.sms.smsassistent.password", update);
		addToUpdate(dispatchConfig, "sender.sms.smsassistent.url", update);

		addToUpdate(dispatchConfig, "sender.sms.smsagent.login", update);
		addToUpdate(dispatchConfig, "sender.sms.smsagent.sign", update);
		addToUpdate(dispatchConfig, "sender.sms.smsagent.password", update);

		String selectQuery = "SELECT id, config FROM module_config WHERE mid=0 AND active=1";
		String updateQuery = "UPDATE module_config SET config=? WHERE id=?";

		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(selectQuery))
		{
			// Only the first active row is updated. If none exists, nothing is written but the
			// flag is still set below.
			if (rs.next())
			{
				final int configId = rs.getInt("id");
				String serverConfig = rs.getString("config");
				serverConfig += update.toString();

				try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
					ps.setString(1, serverConfig);
					ps.setInt(2, configId);

					ps.executeUpdate();
				}
			}
		}
		catch (SQLException e)
		{
			// A database failure is only logged, so the method goes on to mark itself as run.
			logError(e);
		}
		
		// Because this runs after errors too, a failed copy is never retried automatically.
		ServerUtils.setSetupValue(connection, CONVERTER_KEY, "1");
	}

	/**
	 * Appends one line per key only when the value is non-blank, so unset keys leave no empty
	 * entries. For example, a login value "abc" adds "sender.sms.smsc.login=abc" and a newline.
	 */
	private void addToUpdate(Preferences dispatchConfig, String key, StringBuilder update)
	{
		String val = dispatchConfig.get(key);
		if (Utils.notBlankString(val))
		{
			update.append(key).append("=").append(val).append("\n");
		}
	}
}

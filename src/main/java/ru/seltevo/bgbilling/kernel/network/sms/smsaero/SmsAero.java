/*
 * Sends SMS through a gateway with one HTTP GET whose query string holds the user, password,
 * recipients, text, optional sender names and an optional send time. It returns the raw response
 * text unparsed. Credentials come either from constructor arguments or from Setup keys, which also
 * supply the two sender names used by the three-argument sendMsg. The gateway address is read from
 * the SMSAERO_URL setting on every call, and SMSC_HTTPS picks the default scheme when that setting
 * is absent.
 */
package ru.seltevo.bgbilling.kernel.network.sms.smsaero;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.network.sms.SmsServicesConstants;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class SmsAero
{
    String login;
    String password;
    /**
     * Chooses between the https and http default addresses, used only when SMSAERO_URL is unset;
     * no method in this class changes it.
     */
    boolean SMSC_HTTPS = true;
    private String sign, sign2;

    public SmsAero(String login, String password)
    {
        this.login = login;
        this.password = password;
    }

    public SmsAero(Setup setup) throws BGException
    {
        this.login = setup.get(SmsServicesConstants.SMSAERO_LOGIN);
        this.password = setup.get(SmsServicesConstants.SMSAERO_PASSWORD);
        this.sign = setup.get(SmsServicesConstants.SMSAERO_SIGN);
        this.sign2 = setup.get(SmsServicesConstants.SMSAERO_SIGN_2);
        // Throws only when both login and password are blank.
        if (Utils.isBlankString(login) && Utils.isBlankString(password))
            throw new BGException("Не заполнен параметр логин и/или пароль.");
    }

    /**
     * With the login/password constructor, sign and sign2 stay null, so no sender parameters are
     * sent.
     */
    public String sendMsg(String phones, String text, Date dt) throws IOException
    {
        return sendMsg(phones, text, this.sign, this.sign2, dt);
    }

    public String sendMsg(String phones, String text, String from, String from2, Date dt) throws IOException
    {
        // All values are URL-encoded as UTF-8. The "from", from2 and the date values are
        // optional.
        StringBuilder url = new StringBuilder(Setup.getSetup().get(SmsServicesConstants.SMSAERO_URL, SMSC_HTTPS ? "https://gate.smsaero.ru/send/" : "http://gate.smsaero.ru/send/") + "?")
                .append("user=" + URLEncoder.encode(this.login, "utf-8"))
                .append("&password=" + URLEncoder.encode(this.password, "utf-8"))
                .append("&to=" + URLEncoder.encode(phones, "utf-8"))
                .append("&text=" + URLEncoder.encode(text, "utf-8"));

        // Null senders are skipped, but an empty string is still appended as an empty value.
        if (from != null)
        {
            url.append("&from=" + URLEncoder.encode(from, "utf-8"));
        }
        if (from2 != null)
        {
            url.append("&from2=" + URLEncoder.encode(from2, "utf-8"));
        }
        if (dt != null)
        {
            // Sent as whole Unix seconds, with milliseconds truncated; for example, getTime
            // 1000500 gives date=1000.
            url.append("&date=" + dt.getTime() / 1000);
        }

        URL u = URI.create(url.toString()).toURL();
        InputStream is = u.openStream();
        String line = "";
        // The body is read one char at a time with the platform default charset; closing the
        // reader also closes the stream opened above.
        try (InputStreamReader isReader = new InputStreamReader(is))
        {
            int d;
            while ((d = isReader.read()) != -1)
            {
                line += (char) d;
            }
        }

        return line;
    }
}

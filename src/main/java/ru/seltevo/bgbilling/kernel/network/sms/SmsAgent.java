/*
 * Sends SMS through an HTTP gateway with a single GET request whose query string carries the
 * login, password, recipients, optional sender and text. sendMessage validates its input with
 * checkValidData, builds the URI in buildUri and sends it with BGHttpClient. The gateway address
 * comes from the Setup key SMSAGENT_URL, falling back to a built-in default. The response body is
 * only logged and never inspected, and the password is masked in both the info and debug log
 * lines. I/O, interruption and URI errors are wrapped in BGException; the single-phone overload
 * wraps the number in a one-element list.
 */
package ru.seltevo.bgbilling.kernel.network.sms;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class SmsAgent
{
    private static final Logger logger = LogManager.getLogger(SmsAgent.class.getSimpleName());

    private final String login;
    private final String password;

    /**
     * The credentials are stored before the check, and a blank login or blank password makes
     * construction fail.
     */
    public SmsAgent(String login, String password) throws BGException
    {
        this.login = login;
        this.password = password;
        if (Utils.isBlankString(login) || Utils.isBlankString(password))
            throw new BGException("Не заполнен параметр логин и/или пароль.");
    }

    public void sendMessage(String phone, String message, String from) throws BGException
    {
        sendMessage(Collections.singletonList(phone), message, from);
    }

    /**
     * Success is judged only by the HTTP exchange completing; an error reported by the gateway in
     * the body raises no exception.
     */
    public void sendMessage(List<String> phones, String messageText, String from)
            throws BGException
    {
        // Validation runs before any URI is built or any request is made.
        checkValidData(phones, messageText);

        try
        {
            HttpRequest request = HttpRequest
                    .newBuilder(buildUri(phones, messageText, from))
                    .GET()
                    .build();
            // пароль в журнал не попадает
            logger.info("Request to SmsAgent >>> {}", request.toString()
                    .replace(URLEncoder.encode(password, StandardCharsets.UTF_8), "***").replace(password, "***"));
            // Sends synchronously on the shared client from BGHttpClient and reads the whole body
            // as a string.
            String responseText = BGHttpClient
                    .getDefaultWithConnectTimeout3()
                    .send(request, HttpResponse.BodyHandlers.ofString())
                    .body();

            logger.info("Response from SmsAgent >>> {}", responseText);
        }
        catch (IOException | InterruptedException | URISyntaxException e)
        {
            // Network, interruption and URI-syntax failures all reach the caller as a single
            // BGException type.
            throw new BGException(e);
        }
    }

    private void checkValidData(List<String> phones, String messageText) throws BGIllegalArgumentException
    {
        if (Utils.isBlankString(login) || Utils.isBlankString(password))
            throw new BGIllegalArgumentException("Не задан логин или пароль");

        // Sending with an empty recipient list is refused before any request is made.
        if (Utils.isEmptyCollection(phones))
            throw new BGIllegalArgumentException("Не указаны номера для отправки сообщения");

        if (Utils.isBlankString(messageText))
            throw new BGIllegalArgumentException("Текст сообщения пустой!");
    }

    /**
     * The recipients are joined by Utils.toString with a comma and encoded as one value. For
     * example, phones 79001 and 79002 give to=79001%2C79002.
     */
    private URI buildUri(List<String> phones, String text, String from) throws URISyntaxException
    {
        // The login, password, phone list, sender and message text are all URL-encoded.
        String encodedPassword = URLEncoder.encode(password, StandardCharsets.UTF_8);
        StringBuilder urlBuilder = new StringBuilder(Setup.getSetup().get(SmsServicesConstants.SMSAGENT_URL, "https://api3.sms-agent.ru/v2.0/"))
                .append("?login=").append(URLEncoder.encode(login, StandardCharsets.UTF_8))
                .append("&pass=").append(encodedPassword)
                .append("&act=").append("send")
                .append("&to=").append(URLEncoder.encode(Utils.toString(phones, ","), StandardCharsets.UTF_8));
        // A blank or null sender omits the from parameter entirely.
        if (Utils.notBlankString(from))
            urlBuilder.append("&from=").append(URLEncoder.encode(from, StandardCharsets.UTF_8));
        urlBuilder.append("&text=")
                .append(URLEncoder.encode(text, StandardCharsets.UTF_8));
        // Both the encoded and the raw password are replaced, since the two forms differ when the
        // password contains reserved characters.
        logger.debug("Send sms message to SmsAgent >>> " + urlBuilder.toString().replace(encodedPassword, "***").replace(password, "***"));
        return URI.create(urlBuilder.toString());
    }
}

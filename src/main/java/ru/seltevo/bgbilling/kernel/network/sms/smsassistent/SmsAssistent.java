/*
 * Sends SMS through an HTTP form POST to a configured service URL, using a login, password, sender
 * signature and URL that come either from Setup keys or from direct arguments. The send method
 * builds UTF-8 form parameters from these fields plus the recipient and the text. It posts them
 * with a new HttpClient on each call, reads the whole response body and turns it into an int code.
 * The fields can be changed through setters, so each send uses whatever values are set at the time
 * of the call.
 */
package ru.seltevo.bgbilling.kernel.network.sms.smsassistent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class SmsAssistent {

    private static final Logger logger = LogManager.getLogger();

    private String url;
    private String login;
    private String password;
    private String sign;

    /**
     * Reads four parameters under the sender.sms.smsassistent prefix. The check throws only when
     * login and password are both blank, so filling just one of them passes, and sender and url
     * are not checked at all.
     */
    public SmsAssistent(Setup setup) throws BGException {
        login = setup.get("sender.sms.smsassistent.login");
        password = setup.get("sender.sms.smsassistent.password");
        if (Utils.isBlankString(login) && Utils.isBlankString(password))
            throw new BGException("Не заполнен параметр логин и/или пароль.");
        sign = setup.get("sender.sms.smsassistent.sender"); //подпись
        url = setup.get("sender.sms.smsassistent.url");
    }

    /**
     * Stores the values as given, without any blank checks.
     */
    public SmsAssistent(String url, String login, String password, String sign) {

        this.url = url;
        this.login = login;
        this.password = password;
        this.sign = sign;
    }

    /**
     * Отправляет сообщение и возвращает код ответа сервиса,
     * либо -12, если ответ не удалось разобрать как число.
     */
    public int send(String recipient, String message) throws BGException {
        try {
            // The debug line leaves the password out and prints the same fixed validity_period
            // that is sent below.
            if (logger.isDebugEnabled())
                logger.debug(String.format("\t\tПараметры отправки: url = %s; user = %s; recipient = %s; message = %s; sender = %s; validity_period = 48", url, login, recipient, message, sign));
            List<NameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair("user", login));
            nvps.add(new BasicNameValuePair("password", password));
            nvps.add(new BasicNameValuePair("recipient", recipient));
            nvps.add(new BasicNameValuePair("message", message));
            nvps.add(new BasicNameValuePair("sender", sign));
            // Every message is sent with validity_period fixed at 48.
            nvps.add(new BasicNameValuePair("validity_period", String.valueOf(48)));

            // The url is parsed by URIBuilder, so a malformed url throws URISyntaxException, which
            // the outer catch wraps into BGException.
            URIBuilder uriBuilder = new URIBuilder(url);
            HttpPost httpPost = new HttpPost(uriBuilder.build());
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

            int result;
            // try-with-resources closes the reader, the response and the client in reverse order,
            // even when reading fails.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                 CloseableHttpResponse response = httpClient.execute(httpPost);
                 InputStreamReader inputStreamReader = new InputStreamReader(response.getEntity().getContent());
                 BufferedReader rd = new BufferedReader(inputStreamReader)) {
                StringBuilder r = new StringBuilder();
                String line;
                // Lines are joined without separators, so a body "1\n" becomes "1", but "12\n34"
                // becomes "1234".
                while ((line = rd.readLine()) != null) {
                    r.append(line);
                }
                // For example, a body "abc" yields -12, while "0" yields 0.
                result = Utils.parseInt(r.toString(), -12);
            }

            if (logger.isDebugEnabled())
                logger.debug("\t\tРезультат: " + result);

            return result;

        } catch (Exception e) {
            throw new BGException("Ошибка при отправке смс через сервис sms-assistent. Сообщение: " + e.getMessage(), e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}

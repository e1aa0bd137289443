/*
 * Sends SMS through a v2 gateway with an HTTP GET carrying the number, the text, and an optional
 * sign, send time, callback address and callback format. It authenticates with a Basic
 * Authorization header built from the email and API key. Settings come from Setup or from
 * constructor arguments, and the address comes from SMSAERO_V2_URL or a default picked by
 * SMSC_HTTP. Send failures are logged through the inherited logError and an empty string is
 * returned instead of an exception, so an empty result can mean a failure or an empty body.
 */
package ru.seltevo.bgbilling.kernel.network.sms.smsaero;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Date;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;
import ru.seltevo.bgbilling.kernel.network.sms.SmsServicesConstants;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.Base64;

public class SmsAeroV2  extends BGLogger{

    private String email;
    private String apiKey;
    /**
     * False selects the https default address, and setUseHttp(true) switches it to http; both
     * apply only when SMSAERO_V2_URL is unset.
     */
    private boolean SMSC_HTTP = false;
    private String sign;
    private String callbackUrl;
    private String callbackFormat;

    public SmsAeroV2(String email, String apiKey){
        this.email = email;
        this.apiKey = apiKey;
    }

    public SmsAeroV2(Setup setup) throws BGException{
        this.email = setup.get(SmsServicesConstants.SMSAERO_V2_EMAIL);
        this.apiKey = setup.get(SmsServicesConstants.SMSAERO_V2_API_KEY);
        this.sign = setup.get(SmsServicesConstants.SMSAERO_V2_SIGN);
        this.callbackUrl = setup.get(SmsServicesConstants.SMSAERO_V2_CALLBACK_URL);
        this.callbackFormat = setup.get(SmsServicesConstants.SMSAERO_V2_CALLBACK_FORMAT);

        // Throws only when both email and API key are blank.
        if (Utils.isBlankString(email) && Utils.isBlankString(apiKey))
            throw new BGException("Не заполнен параметр логин и/или пароль.");
    }

    /**
     * With the email/API-key constructor, sign and both callback fields stay null, so those
     * parameters are omitted.
     */
    public String sendMsg(String number, String text, Date dt) throws IOException{
        return sendMsg(number, text, this.sign, this.callbackUrl, this.callbackFormat, dt);
    }

    public String sendMsg(String number, String text, String sign, String callbackUrl, String callbackFormat, Date dt) throws IOException{
        StringBuilder url = new StringBuilder(Setup.getSetup().get(SmsServicesConstants.SMSAERO_V2_URL, SMSC_HTTP ? "http://gate.smsaero.ru/v2/sms/send" : "https://gate.smsaero.ru/v2/sms/send") + "?")
                .append("number=" + URLEncoder.encode(number, "utf-8"))
                .append("&text=" + URLEncoder.encode(text, "utf-8"))
                .append(sign == null ? "" : "&sign=" + URLEncoder.encode(sign, "utf-8"));

        // The send time is sent in whole Unix seconds, with milliseconds dropped.
        Optional.ofNullable(dt).ifPresent(value -> url.append("&dateSend=" + Long.toString(dt.getTime()/1000)));
        // The callback URL is encoded through encode, which yields an empty value on failure,
        // while the callback format is appended unencoded.
        Optional.ofNullable(callbackUrl).ifPresent(value -> url.append("&callbackUrl=" + encode(callbackUrl)));
        Optional.ofNullable(callbackFormat).ifPresent(value -> url.append("&callbackFormat=" + value));

        String line = "";
        try{
            // The credential is Base64 of "email:apiKey"; for email a and key b, the encoded text
            // is "a:b".
            final HttpRequest httpRequest = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create(url.toString()))
                    .header("Authorization", "Basic " + Base64.encodeUTF8(email+":"+apiKey))
                    .build();

            line = BGHttpClient.getDefaultWithConnectTimeout5()
                    .send(httpRequest, HttpResponse.BodyHandlers.ofString())
                    .body();
        } catch (Exception ex){
            // The exception is logged and line stays empty, which is what the caller receives.
            logError(ex);
        }

        return line;
    }

    /**
     * Must be called before sendMsg to take effect, and only changes the default address.
     */
    public void setUseHttp(boolean value){
        SMSC_HTTP = value;
    }

    /**
     * Returns an empty string if encoding fails, after logging the error.
     */
    private String encode(String value){
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (Exception ex){
            logError(ex);
        }
        return "";
    }
}

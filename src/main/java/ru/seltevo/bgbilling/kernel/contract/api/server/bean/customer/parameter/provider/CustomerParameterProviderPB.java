/*
 * Fetches a company's registration record from the tax service's public lookup site through a
 * chain of four form-encoded POSTs. It then maps that record into the same parameter JSON the
 * other provider returns. The number becomes a search id, the id becomes a token, the token
 * becomes a fresh id and token pair, and that pair yields the record. Each step needs the value
 * from the one before, so the order is fixed. All calls pass through sendRequest, which retries
 * while the body is empty or the literal null and rejects non-200 replies.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import ru.seltevo.bgbilling.server.util.Setup;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;

/**
 * <h1>Провайдер HTTP-запросов к сайту ФНС https://pb.nalog.ru для получения параметров</h1>
 */
public class CustomerParameterProviderPB extends BGLogger implements CustomerParameterProvider {

    /**
     * Per-request timeout set on each HttpRequest, separate from the client's connect timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 3;
    /**
     * Total number of send attempts, counting the first one.
     */
    private static final int MAX_RETRIES = 4;
    /**
     * Pause after each empty reply; with four attempts, one step can spend 8 s sleeping before it
     * fails.
     */
    private static final int RETRY_DELAY_MS = 2000;
    private static final String SEARCH_URL = "https://pb.nalog.ru/search-proc.json";
    private static final String COMPANY_URL = "https://pb.nalog.ru/company-proc.json";
    private static final CustomerParameterProviderPB INSTANCE = new CustomerParameterProviderPB();

    private CustomerParameterProviderPB() {
    }

    public static CustomerParameterProviderPB getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject searchDataByINN(String inn) throws Exception {
        return getCompanyData(inn);
    }

    @Override
    public JSONObject searchDataByOGRN(String ogrn) throws Exception {
        return getCompanyData(ogrn);
    }

    @Override
    public String getGuiTitle() {
        return "ФНС. Прозрачный бизнес";
    }

    /**
     * Both search methods land here, so the argument may be an OGRN despite its name; either way
     * it is sent as queryAll. A PBAPIException can only come from parseCompanyData here, because
     * sendRequest wraps its own.
     */
    private JSONObject getCompanyData(String inn) {
        try {
            String previewID = getPreviewRequestID(inn);
            String requestToken = getRequestToken(previewID);

            JSONObject idAndToken = getActualIDAndToken(requestToken);
            String id = idAndToken.optString("id");
            String token = idAndToken.optString("token");
            getLogger().debug("Actual ID and TOKEN = {}; {}", id, token);

            // выполняем запрос на получение непосредственно данных
            JSONObject companyData = companyDataSearchRequest(id, token);
            return parseCompanyData(companyData);
        } catch (IOException | InterruptedException | PBAPIException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fails when the record has no vyp object; every other field falls back to an empty string.
     * isActive is true only for the exact status text "Действующая организация".
     */
    private JSONObject parseCompanyData(JSONObject raw) throws PBAPIException {
        JSONObject vyp = raw.optJSONObject("vyp");

        if (vyp == null) {
            throw new PBAPIException("Отсутствует объект 'vyp' в ответе");
        }

        // Only the first supervisor entry is read. A missing "masruk" array or an empty one gives
        // an empty supervisor.
        JSONArray masrukArray = vyp.optJSONArray("masruk");
        JSONObject masruk = masrukArray != null ? masrukArray.optJSONObject(0) : null;
        if (masruk == null) {
            masruk = new JSONObject();
        }

        JSONObject supervisor = new JSONObject()
                .put("name", CustomerParameterProviderUtils.capitalizeEachWord(masruk.optString("name")))
                .put("position", CustomerParameterProviderUtils.capitalizeFirstWordOnly(masruk.optString("position")));

        return new JSONObject()
                .put("isActive", vyp.optString("sulst_name_ex").equals("Действующая организация"))

                .put("title", vyp.optString("НаимЮЛСокр"))
                .put("fullTitle", vyp.optString("НаимЮЛПолн"))

                .put("regDate", vyp.optString("ДатаРег"))

                .put("ogrn", vyp.optString("ОГРН"))
                .put("kpp", vyp.optString("КПП"))
                .put("inn", vyp.optString("ИНН"))

                .put("address", CustomerParameterProviderUtils.capitalizeEachWord(vyp.optString("АдресРФ")))
                .put("postIndex", vyp.optString("index"))

                .put("supervisor", supervisor);
    }

    /**
     * Sends the search form with the number as queryAll and every filter flag set to 1. A missing
     * id comes back as an empty string and is passed on.
     */
    private String getPreviewRequestID(String inn) throws IOException, InterruptedException {
        getLogger().debug("Запрос requestId");

        JSONObject response = sendRequest(
                getHttpPOSTRequest(
                        URI.create(
                                SEARCH_URL),
                        "queryAll=" + inn + "&mode=search-all&mspUI1=1&mspUI2=1&mspUI3=1&msplp1=1&msplp2=1&msplp3=1&uprType1=1&uprType0=1&orgFl=1&orgUl=1&npTypeDoc=1")
        );

        getLogger().debug("Ответ= {}", response);

        return response.optString("id");
    }

    /**
     * Polls the pending search by id and takes the token from the first entry of ul.data. A reply
     * without ul is reported with the whole body in the message.
     */
    private String getRequestToken(String previewID) throws IOException, InterruptedException {
        getLogger().debug("getRequestToken. previewID={}", previewID);

        JSONObject response = sendRequest(
                getHttpPOSTRequest(
                        URI.create(
                                SEARCH_URL),
                        "id=" + previewID + "&method=get-response")
        );

        getLogger().debug("Response= {}", response);

        // обработка ответа: берем токен для следующего запроса
        JSONObject ul = response.optJSONObject("ul");
        getLogger().debug("ul={}", ul);

        if (ul == null) {
            throw new RuntimeException("Ошибка при получении токена. Ответ=" + response);
        }

        JSONArray data = ul.optJSONArray("data");
        String token = data.optJSONObject(0).optString("token");
        getLogger().debug("token = {}", token);

        return token;
    }

    private JSONObject getActualIDAndToken(String token) throws IOException, InterruptedException {
        getLogger().debug("getActualIDAndToken. token = {}", token);

        return sendRequest(
                getHttpPOSTRequest(
                        URI.create(
                                COMPANY_URL),
                        "token=" + token + "&method=get-request")
        );
    }

    /**
     * Needs both values from getActualIDAndToken; the reply is the raw record that
     * parseCompanyData expects to hold vyp.
     */
    private JSONObject companyDataSearchRequest(String requestId, String token) throws IOException, InterruptedException {
        getLogger().debug("companyDataSearchRequest");

        return sendRequest(
                getHttpPOSTRequest(
                        URI.create(
                                COMPANY_URL),
                        "method=get-response&id=" + requestId + "&token=" + token)
        );
    }

    /**
     * The fixed site prefix of uri is replaced with the setup value customer.provider.pb.url while
     * the path is kept. For example, SEARCH_URL keeps /search-proc.json under the configured base.
     */
    private HttpRequest getHttpPOSTRequest(URI uri, String body) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri.toString().replace("https://pb.nalog.ru", Setup.getSetup().get("customer.provider.pb.url", "https://pb.nalog.ru"))))
                .timeout(Duration.ofSeconds(DEFAULT_TIMEOUT_SECONDS))
                .header("Accept", "application/json")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();

        getLogger().debug("HttpRequest = {}, Body = {}", request.toString(), body);

        return request;
    }

    /**
     * A non-200 status becomes a PBAPIException and a non-JSON body is logged with its text. Both
     * end as RuntimeException, so callers see only unchecked errors from here.
     */
    private JSONObject sendRequest(HttpRequest request) {
        try {
            HttpResponse<String> response = retryOnNullRequest(request);

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new PBAPIException(String.format("Response error. code=%s, msg=%s",
                        response.statusCode(), response.body()));
            }
            String body = response.body();
            try {
                return new JSONObject(body);
            } catch (JSONException ex) {
                getLogger().error("Ошибка парсинга JSON. Body=" + body, ex);
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
        } catch (IOException | InterruptedException | PBAPIException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null body, or the text "null", triggers a sleep and a resend. Any other reply, including
     * an error status, is returned at once for sendRequest to check. Errors thrown by send are not
     * retried, and the loop still sleeps after the last empty reply before it throws.
     */
    private HttpResponse<String> retryOnNullRequest(HttpRequest request) throws IOException, InterruptedException {
        HttpResponse<String> resp;
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            resp = BGHttpClient.getDefaultWithConnectTimeout3().send(request, BodyHandlers.ofString(StandardCharsets.UTF_8));

            String body = resp.body();
            if (body == null || body.equals("null")) {
                Thread.sleep(RETRY_DELAY_MS);
            } else {
                return resp;
            }
        }

        throw new RuntimeException("Истекло кол-во попыток для получения данных по запросу = " + request.toString());
    }

    /**
     * Needs no configuration, so the source is reported as ready.
     */
    @Override
    public boolean checkSourceCondition() throws Exception {
        return true;
    }

    /**
     * Checked error for a reply in an unusable shape; getCompanyData and sendRequest wrap it in
     * RuntimeException.
     */
    public static final class PBAPIException extends Exception {

        public PBAPIException(String message, Throwable cause) {
            super(message, cause);
        }

        public PBAPIException(String message) {
            super(message);
        }
    }
}

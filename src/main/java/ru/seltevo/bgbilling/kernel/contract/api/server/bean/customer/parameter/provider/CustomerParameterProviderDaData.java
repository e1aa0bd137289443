/*
 * Looks up a company by tax or registration number through a suggestion service and turns the
 * first match into the same parameter JSON the other provider builds. Both search methods send the
 * number as the same query, so the service decides which field it matches. Each lookup first
 * reruns checkSourceCondition, which reloads the API key from setup into a static field. Only then
 * is the POST built, with an Authorization header that reads that field; the reply is parsed and
 * reduced to names, numbers, address, status and supervisor.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.network.http.BGHttpClient;
import ru.seltevo.bgbilling.kernel.server.bean.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * <h1>Провайдер HTTP-запросов к сервису DaData для получения параметров</h1>
 */
public class CustomerParameterProviderDaData extends BGLogger implements CustomerParameterProvider {

    private final static String DADATA_URL = "https://suggestions.dadata.ru/suggestions/api/4_1/rs/suggest/party";
    private static CustomerParameterProviderDaData INSTANCE;
    /**
     * Shared across calls: checkSourceCondition writes it and getHttpPOSTRequest reads it, so the
     * header carries the key from the most recent check.
     */
    private static String apiKey = "";

    private CustomerParameterProviderDaData() {
    }

    public static CustomerParameterProviderDaData getInstance() {
        return Optional.ofNullable(INSTANCE).orElse(INSTANCE = new CustomerParameterProviderDaData());
    }

    @Override
    public JSONObject searchDataByINN(String inn) throws Exception {
        JSONObject companyData = getCompanyData(inn);

        return parseCompanyData(companyData);
    }

    @Override
    public JSONObject searchDataByOGRN(String ogrn) throws Exception {
        JSONObject companyData = getCompanyData(ogrn);

        return parseCompanyData(companyData);
    }

    /**
     * Every failure ends in an unchecked exception: a missing key, a transport error or
     * interruption, or any status other than 200, whose message carries the code and body. The
     * endpoint comes from the setup value customer.provider.dadata.url, with the built-in URL as
     * the default.
     */
    private JSONObject getCompanyData(String innOrOgrn) {
        // Must run before the request is built, because this check is what loads apiKey for the
        // Authorization header.
        if (!checkSourceCondition())
            throw new RuntimeException("Не верная конфигурация для запроса. Проверьте ключ к API для сервиса DaData");
        try {
            HttpResponse<String> response = BGHttpClient.getDefaultWithConnectTimeout3().send(getHttpPOSTRequest(URI.create(Setup.getSetup().get("customer.provider.dadata.url", DADATA_URL)), innOrOgrn), BodyHandlers.ofString(StandardCharsets.UTF_8));

            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException(String.format("DaData statusCode=%s, body=%s", response.statusCode(), response.body()));
            }

            return new JSONObject(response.body());
        } catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the first suggestion is read, and its data object supplies every output field.
     * postIndex is always empty here. isActive is true only when the state status is exactly
     * ACTIVE, so any other status, or a missing one, gives false.
     */
    private JSONObject parseCompanyData(JSONObject raw) {
        JSONObject data = raw.optJSONArray("suggestions").optJSONObject(0).optJSONObject("data");
        JSONObject state = data.optJSONObject("state");
        JSONObject address = data.optJSONObject("address");
        // state and address may each be null if the response lacks them, and the put calls below
        // would then throw NullPointerException; a missing management block is read as empty.
        JSONObject management = Optional.ofNullable(data.optJSONObject("management")).orElse(new JSONObject());

        // The post goes through capitalizeFirstWordOnly, while the name is kept as returned.
        JSONObject supervisor = new JSONObject()
                .put("name", management.optString("name"))
                .put("position", CustomerParameterProviderUtils.capitalizeFirstWordOnly(management.optString("post")));

        return new JSONObject()
                .put("isActive", state.optString("status").equals("ACTIVE"))


                .put("regDate", state.optString("registration_date"))

                .put("title", data.optJSONObject("name").optString("short_with_opf"))
                .put("fullTitle", data.optJSONObject("name").optString("full_with_opf"))

                .put("ogrn", data.optString("ogrn"))
                .put("inn", data.optString("inn"))
                .put("kpp", data.optString("kpp"))

                .put("address", address.optString("value"))

                .put("postIndex", "")

                .put("supervisor", supervisor);
    }

    @Override
    public String getGuiTitle() {
        return "DaData";
    }

    /**
     * A blank number is rejected before anything is sent. The body is a one-field JSON object
     * holding the number under "query".
     */
    private HttpRequest getHttpPOSTRequest(URI uri, String innOrOgrn) {
        if (Utils.isBlankString(innOrOgrn)) throw new RuntimeException("Не передан ИНН или ОГРН!");

        JSONObject body = new JSONObject();
        body.put("query", innOrOgrn);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .POST(BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("Authorization", "Token " + apiKey)
                .build();

        getLogger().debug("HttpRequest = {}, Body = {}", request.toString(), body);

        return request;
    }

    /**
     * A null from setup becomes "" first, so a missing key and a blank key both give false. As a
     * side effect, apiKey is overwritten on every call.
     */
    @Override
    public boolean checkSourceCondition() {
        apiKey = Optional.ofNullable(Setup.getSetup().get(KernelSetupKeys.API_DADATA_KEY)).orElse("");

        if (Utils.isBlankString(apiKey))
            return false;

        return true;
    }
}

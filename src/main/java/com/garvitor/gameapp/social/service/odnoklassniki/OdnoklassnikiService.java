/*
 * Talks to the Odnoklassniki REST API and checks the signatures it sends, all through one
 * MD5-based scheme. calcSignature(Map) sorts the parameters by name and joins them as name=value,
 * then calcSignature(String) appends the application secret key before hashing. checkKey and
 * PaymentCallbackHandler verify incoming values with it, while httpGet signs outgoing calls, sends
 * them as GET on the shared pooled HttpClient and returns the parsed XML, or null on any failure.
 * init must run after the setters, because it reads the timeouts and creates the client that
 * httpGet, and so both notification methods, depend on.
 */
package com.garvitor.gameapp.social.service.odnoklassniki;

import com.garvitor.common.utils.MD5;
import com.garvitor.common.xml.XmlWrapper;
import com.garvitor.gameapp.social.ISocialService;
import com.garvitor.gameapp.social.SocialServiceEnum;
import com.garvitor.gameapp.social.SocialServiceId;
import com.garvitor.gameapp.social.service.SocialUserIdMap;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация API для социальной сети "Одноклассники"
 */
public class OdnoklassnikiService implements ISocialService {

    /**
     * Converts the network's user id objects to the string form used in signatures and API
     * parameters. It is injected by the container or set through setUserIdMap.
     */
    @Resource
    private SocialUserIdMap userIdMap;

    /**
     * публичный ключ приложения
     */
    private String applicationKey;

    /**
     * приватный ключ приложения
     */
    private String applicationSecretKey;

    /**
     * Http адрес протокола API
     */
    private String apiUrl;

    /**
     * таймаут соединения
     */
    private int connectionTimeout = 300;
    /**
     * таймаут чтения
     */
    private int readTimeout = 300;

    /**
     * Created only in init; before that, httpGet's call on it fails, is logged and yields null.
     * The multi-threaded connection manager lets concurrent requests share this one client.
     */
    private HttpClient httpClient;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public void setUserIdMap(SocialUserIdMap userIdMap) {
        this.userIdMap = userIdMap;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public void setApplicationSecretKey(String applicationSecretKey) {
        this.applicationSecretKey = applicationSecretKey;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Reads connectionTimeout and readTimeout once, so values set after this runs never reach the
     * client. Both are in milliseconds, 300 by default, and the read limit applies as the socket
     * timeout.
     */
    @PostConstruct
    public void init() {
        MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);
    }

    @Override
    public SocialServiceId getSocialId() {
        return SocialServiceEnum.odnoklassniki;
    }


    /**
     * Проверяет ключ авторизации: подпись идентификатора пользователя и сессионного ключа
     * должна совпасть с рассчитанной.
     *
     * @param socialUserId родной идентификатор пользователя - то, что пришло из сети с запросом на сервер
     * @param authKey      ключ авторизации вида "сессионный_ключ подпись"
     * @return true если пользователь авторизован
     */
    @Override
    public boolean checkKey(Object socialUserId, String authKey) {
        // Splits at the first space: for "abc 9f3e" the session key is "abc" and the signature is
        // "9f3e". A missing space gives -1 and a leading space gives 0, and both are rejected; a
        // null authKey throws NullPointerException.
        int i = authKey.indexOf(" ");
        if (i <= 0) {
            return false;
        }
        String sessionKey = authKey.substring(0, i);
        String validatedSignature = authKey.substring(i + 1);
        // The signed content is the user's string id directly followed by the session key, with no
        // separator.
        return validateSignature(userIdMap.mapToStringId(socialUserId) + sessionKey, validatedSignature);
    }

    /**
     * Компаратор, выполняющий сортировку по имени параметра.
     */
    private static final Comparator<Map.Entry<String, String>> signatureComparator = new Comparator<Map.Entry<String, String>>() {
        // Orders by String.compareTo, so names sort by UTF-16 code unit and uppercase letters come
        // before lowercase. A null key throws, and calcSignature wraps that.
        @Override
        public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
            return o1.getKey().compareTo(o2.getKey());
        }
    };

    /**
     * Рассчитывает цифровую подпись запроса. <br>
     * Рассчитывается MD5-хеш от параметров запроса, упорядоченных по наименованию параметра,
     * имеющих вид "имя_параметра=значение_параметра", склеенных без разделителей,
     * к которым в конце дописан приватный ключ приложения. Параметр "sig" не участвует.
     *
     * @param params параметры запроса
     * @return цифровая подпись запроса
     */
    public String calcSignature(Map<String, String> params) {
        // Any failure, such as a null parameter name during sorting, becomes an
        // OdnoklassnikiException with code UNKNOWN, which PaymentCallbackHandler reports back as
        // that code.
        try {
            // сортируем параметры по имени - выполняем это через лист,
            // так как сортировать можно только List
            List<Map.Entry<String, String>> sortedParams = new ArrayList<Map.Entry<String, String>>(params.entrySet());
            Collections.sort(sortedParams, signatureComparator);

            // составляем строка вида имя_параметра=значение_параметра
            StringBuilder signedContent = new StringBuilder(512);
            // Worked example: {uid=5, amount=10, sig=x} sorts to amount, sig, uid and yields
            // "amount=10uid=5". A null value is appended as the text "null".
            for (Map.Entry<String, String> entry : sortedParams) {
                String paramName = entry.getKey();
                // подпись не участвует
                if (paramName.equals("sig")) {
                    // Skipping sig gives the same result whether or not the map already carries a
                    // signature.
                    continue;
                }
                signedContent.append(paramName).append("=").append(entry.getValue());
            }

            return calcSignature(signedContent.toString());
        } catch (Exception e) {
            // такого быть не должно
            throw new OdnoklassnikiException(OdnoklassnikiResult.UNKNOWN, e);
        }
    }

    /**
     * Appends the secret key to the content and returns MD5.hashToHex of the whole string.
     */
    public String calcSignature(String signedContent) {
        return MD5.hashToHex(signedContent + applicationSecretKey);
    }

    public boolean validateSignature(String signedContent, String validatedSignature) {
        // Exact, case-sensitive comparison with the freshly computed hash.
        return calcSignature(signedContent).equals(validatedSignature);
    }

    @Override
    public boolean checkSig(Object bean, String sig) {
        // Returns false for every bean and signature; OdnoklassnikiDevService overrides it to
        // return true.
        return false;
    }

    @Override
    public boolean sendMessage(Object socialUserId, String message) {
        // Returns false without contacting the API.
        return false;
    }

    @Override
    public boolean sendNotification(Object socialUserId, String text) {
        // paramsMap gives a fresh map, which httpGet then extends with method, application_key and
        // sig.
        XmlWrapper response = httpGet("notifications.sendSimple", paramsMap(
                new String[]{"uid", "text"},
                new String[]{userIdMap.mapToStringId(socialUserId), text}
        ));
        // null stands for every failure httpGet has logged: an HTTP error status, an error_code in
        // the reply, a timeout or another exception.
        if (response == null) {
            return false;
        }
        try {
            // Reads the reply body as a boolean. A parse failure is rethrown unchecked rather than
            // reported as false.
            return response.getBoolValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * отправляет массовую нотификацию
     *
     * @param filter  фильтр пользователей
     * @param text    текст сообщения
     * @param expires дата окончания действия
     * @return идентификатор запроса массовой рассылки или null
     */
    public String sendMassNotification(Map<String, String> filter, String text, Date expires) {
        // Copies the filter because httpGet adds entries to the map it gets, so the caller's map
        // stays untouched. text and expires override any filter keys with the same name.
        Map<String, String> params = new HashMap<String, String>(filter);
        params.put("text", text);
        // A new SimpleDateFormat per call, so no formatter is shared between threads. The pattern
        // gives year.month.day hours:minutes in the JVM default time zone.
        params.put("expires", new SimpleDateFormat("yyyy.MM.dd HH:mm").format(expires));

        XmlWrapper response = httpGet("notifications.sendMass", params);
        // null means the request failed and was logged; otherwise the reply's string value is
        // returned.
        return response != null ? response.getStringValue(null) : null;
    }

    @Override
    public boolean setUserLevel(Object socialUserId, int level) {
        return false;
    }

    /**
     * Выполняет запрос к API сайта и разбирает ответ как XML.<br>
     * При наличии в ответе ошибки заносит сведения в лог и возвращает null.
     *
     * @param methodName имя метода API
     * @param params     параметры запроса
     * @return разобранный XML-документ
     */
    public XmlWrapper httpGet(String methodName, Map<String, String> params) {
        // Mutates the caller's map. method and application_key go in before sig is computed, so
        // the signature covers both, and sig is added last.
        params.put("method", methodName);
        params.put("application_key", applicationKey);
        params.put("sig", calcSignature(params));

        // Query parameters follow HashMap iteration order; only the signed content is sorted.
        NameValuePair[] queryString = new NameValuePair[params.size()];
        int i = 0;
        for (String paramName : params.keySet()) {
            queryString[i++] = new NameValuePair(paramName, params.get(paramName));
        }

        GetMethod method = new GetMethod(apiUrl);
        method.addRequestHeader("Accept", "application/xml");
        method.setQueryString(queryString);
        String requestUrl = apiUrl + "?" + method.getQueryString();
        logger.info("\u0412\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u043c \u0437\u0430\u043f\u0440\u043e\u0441 \u043a API '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u043e\u0432' " + requestUrl);

        try {
            int statusCode = httpClient.executeMethod(method);
            if (statusCode == HttpStatus.SC_OK) {
                byte[] responseBody = method.getResponseBody();
                String xml = new String(responseBody, "UTF-8");
                logger.info(xml);

                // A 200 reply can still carry an API error, signalled by an error_code child. The
                // code and any error_msg are logged and null is returned, so callers see it the
                // same way as a transport failure.
                XmlWrapper response = new XmlWrapper(xml);
                // разбираем ошибку, если она есть
                XmlWrapper errorCode = response.getChild("error_code");
                if (errorCode != null) {
                    StringBuilder errorText = new StringBuilder(512);
                    errorText.append("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a API '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u043e\u0432' ").append(requestUrl).append(" \u0432\u0435\u0440\u043d\u0443\u043b \u043e\u0448\u0438\u0431\u043a\u0443 ").append(errorCode.getStringValue());
                    XmlWrapper errorMessage = response.getChild("error_msg");
                    if (errorMessage != null) {
                        errorText.append(" ").append(errorMessage.getStringValue());
                    }
                    logger.warn(errorText.toString());
                    return null;
                } else {
                    // возвращаем XML
                    return response;
                }
            } else {
                // Any non-200 status is logged with its status line and turned into null.
                logger.warn("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a API '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u043e\u0432' " + requestUrl + " \u0432\u0435\u0440\u043d\u0443\u043b \u043e\u0448\u0438\u0431\u043e\u0447\u043d\u044b\u0439 \u0441\u0442\u0430\u0442\u0443\u0441 " + method.getStatusLine());
                return null;
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are logged as warnings without a stack trace. All other failures, including
            // XML parse errors, are logged at error level with the trace.
            logger.warn("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a API '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u043e\u0432' " + requestUrl + " \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b\u0441\u044f \u0441 \u043e\u0448\u0438\u0431\u043a\u043e\u0439 " + e);
            return null;
        } catch (Exception e) {
            logger.error("\u0417\u0430\u043f\u0440\u043e\u0441 \u043a API '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u043e\u0432' " + requestUrl + " \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u043b\u0441\u044f \u0441 \u043e\u0448\u0438\u0431\u043a\u043e\u0439", e);
            return null;
        } finally {
            // Returns the connection to the shared manager on every path; without this the pool
            // could run out of connections.
            method.releaseConnection();
        }
    }

    /**
     * Pairs names and values by position: {"uid","text"} with {"7","hi"} gives uid=7 and text=hi.
     * A shorter values array throws ArrayIndexOutOfBoundsException, extra values are ignored, and
     * a repeated name keeps its last value.
     */
    private Map<String, String> paramsMap(String[] paramNames, String[] paramValues) {
        HashMap<String, String> params = new HashMap<String, String>();
        int i = 0;
        for (String paramName : paramNames) {
            params.put(paramName, paramValues[i++]);
        }
        return params;
    }
}

/*
 * Graph API client for the app: it verifies signed requests and realtime-update signatures, sends
 * user notifications and looks up payments. After the setters, init must run to build the pooled
 * HTTP client and the URL templates. Outgoing calls share one app access token, obtained through
 * client_credentials and cached for oauthExpireTime. httpGet and httpPost both go through
 * httpExec, which returns the body or null. parseSignedRequest checks an HMAC-SHA256 signature and
 * an expiry, while validateRealTimeUpdate checks an HMAC-SHA1 hex digest.
 */
package com.garvitor.gameapp.social.service.facebook;

import com.google.gson.Gson;
import com.garvitor.common.utils.VarObject;
import com.garvitor.gameapp.social.ISocialService;
import com.garvitor.gameapp.social.SocialServiceEnum;
import com.garvitor.gameapp.social.SocialServiceId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация API доступа для Фейсбука
 */
public class FacebookService implements ISocialService {

    /**
     * apiVersion and graphUrl are read when init builds the templates; graphUrl is also read on
     * each token fetch.
     */
    private String apiVersion = "v2.8";
    private String graphUrl = "https://graph.facebook.com/";
    private String notificationUrl;
    /**
     * Templates filled by String.format, e.g. transaction 12345 gives
     * graph.facebook.com/v2.8/12345/.
     */
    private String paymentUrl;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Идентификатор приложения
     */
    private String appId;

    /**
     * Сикрет приложения (для подписи)
     */
    private String authSecret;

    /**
     * Both timeouts are in milliseconds and take effect only in init.
     */
    private int connectionTimeout = 5000;

    private int readTimeout = 5000;

    /**
     * Token lifetime in milliseconds: 10*60*1000 = 600000, ten minutes.
     */
    private long oauthExpireTime = 10 * 60 * 1000;

    /**
     * When true, parseSignedRequest skips both the signature and the expiry check.
     */
    private boolean testMode;
    
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setOauthExpireTime(long oauthExpireTime) {
        this.oauthExpireTime = oauthExpireTime;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
    
    private HttpClient httpClient;

    /**
     * One multi-threaded connection manager backs the shared client, so concurrent calls can run
     * in parallel.
     */
    @PostConstruct
    public void init() {
    	MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        httpClient = new HttpClient(connectionManager);
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(readTimeout);

        notificationUrl = graphUrl + apiVersion + "/%s/notifications";
        paymentUrl = graphUrl + apiVersion + "/%s/";
    }

    @Override
    public SocialServiceId getSocialId() {
        return SocialServiceEnum.facebook;
    }

    /**
     * Expects "signature.payload", both base64url. The HMAC is taken over the still-encoded
     * payload, not the decoded JSON. jsonObjectVar is filled before any check, so the caller gets
     * the payload even on INVALID_SIGNATURE or EXPIRED. No dot, or a dot at index 0, gives
     * BAD_REQUEST; any exception (null input, bad JSON) gives RUNTIME.
     */
    public FacebookError parseSignedRequest(String encodedRequest, VarObject<JSONObject> jsonObjectVar, Logger log) {
        try {
            int dotIndex = encodedRequest.indexOf('.');
            if (dotIndex <= 0) {
                return FacebookError.BAD_REQUEST;
            }
            Base64 base64 = new Base64(true);
            // ISO-8859-1 maps each decoded byte to one char, the same form hmacSHA256 returns, so
            // checkSig can compare them.
            String signature = new String(base64.decode(encodedRequest.substring(0, dotIndex).getBytes("UTF-8")), StandardCharsets.ISO_8859_1);
            String content = encodedRequest.substring(dotIndex + 1);
            String decodedContent = new String(base64.decode(content.getBytes("UTF-8")));
            JSONObject jsonObject = (JSONObject) JSONSerializer.toJSON(decodedContent);

            if (jsonObjectVar != null) {
                jsonObjectVar.value = jsonObject;
            }

            if (!testMode && !checkSig(content, signature)) {
                return FacebookError.INVALID_SIGNATURE;
            }

            // Allows 23 hours (82800 s) past expires: with expires=1000 the request is rejected
            // once the current epoch second exceeds 83800.
            if (!testMode && jsonObject.has("expires") && System.currentTimeMillis() / 1000 > jsonObject.getLong("expires") + TimeUnit.HOURS.toSeconds(23)) {
                log.warn("signed_request просрочен " + decodedContent);
                return FacebookError.EXPIRED;
            }

        } catch (Exception e) {
            log.warn("Ошибка: encodedRequest=" + encodedRequest);
            return FacebookError.RUNTIME;
        }

        return FacebookError.OK;
    }

    @Override
    public boolean checkKey(Object userId, String authKey) {
        // userId is not used; the key is valid only if the whole parse returns OK.
        return parseSignedRequest(authKey, null, logger) == FacebookError.OK;
    }

    @Override
    public boolean checkSig(Object bean, String sig) {
        // Both sides go back to bytes through ISO-8859-1, which restores each original byte before
        // the constant-time comparison.
        return MessageDigest.isEqual(hmacSHA256(bean.toString(), authSecret).getBytes(StandardCharsets.ISO_8859_1), sig.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    public boolean sendMessage(Object socialUserId, String message) {
        return false;
    }

    @Override
    public boolean sendNotification(Object socialUserId, String message) {
        // Without a token, or on any HTTP failure, it returns false; success requires a JSON reply
        // whose success field is true.
        String accessToken = getOauthAccessToken(logger);
        if (accessToken == null) {
            return false;
        }

        String apiUrl = String.format(notificationUrl, socialUserId.toString());
        // The message travels as the notification template, with a fixed href.
        String response = httpPost(apiUrl, new String[]{"access_token", "template", "href"}, new String[]{accessToken, message, "index.html"}, logger);

        if (response == null) {
            return false;
        }

        JSONObject jsonResponse = (JSONObject) JSONSerializer.toJSON(response);
        if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
            return true;
        }

        logger.warn("Ошибка отправки сообщения пользователю Facebook {}", jsonResponse);

        return false;
    }

    @Override
    public boolean setUserLevel(Object socialUserId, int level) {
        return false;
    }

    /**
     * Подпись строки алгоритмом HmacSHA256; байт подписи - символ строки (ISO-8859-1)
     */
    public static String hmacSHA256(String data, String key) {
        try {
            String algorithm = "HmacSHA256";
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKey);
            byte[] hmacData = mac.doFinal(data.getBytes("UTF-8"));
            return new String(hmacData, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the digest as lowercase hex (40 chars), the form that follows sha1= in the
     * realtime-update header.
     */
    public static String hmacSHA1(String data, String key) {
        try {
            String algorithm = "HmacSHA1";
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
            Mac mac = Mac.getInstance(algorithm);
            mac.init(secretKey);
            byte[] hmacData = mac.doFinal(data.getBytes("UTF-8"));
            return toHexString(hmacData);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // A Byte formatted with %x is taken unsigned, so -1 becomes "ff" and each byte always
            // yields two digits.
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    //
    // внутренние методы
    //
    private final AtomicBoolean oauthLock = new AtomicBoolean();
    /**
     * oauthToken and oauthTime are read and written only while oauthLock is held.
     */
    private String oauthToken = null;
    private long oauthTime = 0;

    /**
     * Spins on oauthLock until it acquires it; now is taken before waiting, so time spent waiting
     * does not count toward the token's age. If a fetch fails, it returns the previous token, or
     * null if there is none, and leaves oauthTime unchanged, so the next call tries again.
     */
    private String getOauthAccessToken(Logger log) {
        final long now = System.currentTimeMillis();
        while (!oauthLock.compareAndSet(false, true)) ;
        try {
            // Refetches when no token is cached or the cached one is older than oauthExpireTime.
            if (now - oauthTime > oauthExpireTime || oauthToken == null) {
                String response = httpGet(graphUrl + "oauth/access_token", new String[]{"client_id", "client_secret", "grant_type"}, new String[]{appId, authSecret, "client_credentials"}, log);
                if (response != null) {
                    oauthTime = now;
                    // Handles both reply forms: text such as access_token=XYZ yields XYZ, and
                    // anything else is read as JSON.
                    if (response.indexOf("=") > 0) {
                        oauthToken = response.substring(response.indexOf("=") + 1).trim();
                    } else {

                        oauthToken = new Gson().fromJson(response, Token.class).access_token;
                    }

                }
            }
            return oauthToken;
        } finally {
            oauthLock.set(false);
        }
    }

    /**
     * Gson target; field names match the JSON keys.
     */
    static class Token {

        String access_token;
        String token_type;
    }

    /**
     * Names and values are paired by index, so both arrays need the same length.
     */
    private String httpGet(String apiUrl, String[] paramNames, String[] paramValues, final Logger log) {
        NameValuePair[] queryString = new NameValuePair[paramNames.length];
        for (int i = 0; i < queryString.length; i++) {
            queryString[i] = new NameValuePair(paramNames[i], paramValues[i]);
        }

        GetMethod method = new GetMethod(apiUrl);
        method.setQueryString(queryString);
        // the query string holds secrets and tokens, so only the bare url goes to the log
        return httpExec(method, apiUrl, log);
    }
    
    private String httpPost(String apiUrl, String[] paramNames, String[] paramValues, final Logger log) {
    	NameValuePair[] queryString = new NameValuePair[paramNames.length];
    	for (int i = 0; i < queryString.length; i++) {
    		queryString[i] = new NameValuePair(paramNames[i], paramValues[i]);
    	}
    	
    	PostMethod method = new PostMethod(apiUrl);
    	// The parameters go in the URL query, not in a form body.
    	method.setQueryString(queryString);
    	// the query string holds secrets and tokens, so only the bare url goes to the log
    	return httpExec(method, apiUrl, log);
    }

	/**
	 * Returns null on any status other than 200 or on any exception; otherwise the body decoded as
	 * UTF-8.
	 */
	private String httpExec(HttpMethodBase method, final String requestUrl,
			final Logger log) {
		try {
			int statusCode = httpClient.executeMethod(method);

			if (statusCode != HttpStatus.SC_OK) {
				log.warn("Запрос к API 'Facebook' " + requestUrl + " вернул ошибочный статус "
						+ method.getStatusLine());
				return null;
			}

			byte[] responseBody = method.getResponseBody();

			return new String(responseBody, "UTF-8");
		} catch (Exception e) {
			log.warn("Запрос к API 'Facebook' " + requestUrl + " вызвал ошибку", e);
			return null;
		} finally {
			// Runs on every path, returning the connection to the pool.
			method.releaseConnection();
		}
	}

    /**
     * sig is the hex digest without its sha1= prefix; the comparison is case-sensitive, so it must
     * be lowercase.
     */
    public boolean validateRealTimeUpdate(String sig, String rtuBody) {
        return MessageDigest.isEqual(hmacSHA1(rtuBody, authSecret).getBytes(StandardCharsets.UTF_8), sig.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when no token is available or the request fails; a reply that is not JSON
     * throws from the parse.
     */
    public JSONObject getPaymentDetails(long transactionId, Logger log) {

        String accessToken = getOauthAccessToken(log);
        if (accessToken == null) {
            return null;
        }

        String apiUrl = String.format(paymentUrl, transactionId);
        // Asks only for request_id and actions, the two fields the realtime handler reads.
        String response = httpGet(apiUrl, new String[]{"access_token", "fields"}, new String[]{accessToken, "request_id,actions"}, log);

        if (response == null) {
            return null;
        }

        return (JSONObject) JSONSerializer.toJSON(response);
    }

    /**
     * Takes effect only if called before init.
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setGraphUrl(String graphUrl) {
        this.graphUrl = graphUrl;
    }
}

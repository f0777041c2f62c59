/*
 * Exercises FacebookService and OdnoklassnikiService directly against local servers that imitate
 * the two networks' HTTP APIs, started once per class on free ports. It covers Facebook
 * signed-request parsing and key checks, and notifications sent with the right and a wrong secret.
 * It also covers Odnoklassniki session key checks, the dev service that accepts any key, and
 * single and mass notifications.
 */
package com.garvitor.gameapp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvitor.common.utils.MD5;
import com.garvitor.common.utils.VarObject;
import com.garvitor.gameapp.social.service.SocialUserIdMap;
import com.garvitor.gameapp.social.service.facebook.FacebookError;
import com.garvitor.gameapp.social.service.facebook.FacebookService;
import com.garvitor.gameapp.social.service.odnoklassniki.OdnoklassnikiDevService;
import com.garvitor.gameapp.social.service.odnoklassniki.OdnoklassnikiService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sf.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import com.sun.net.httpserver.HttpServer;

import stubs.GraphApiStub;
import stubs.OdnoklassnikiApiStub;

/**
 * The social services' own calls, against the stand-ins of the networks' APIs.
 */
public class SocialServicesTest {

    static HttpServer graph;
    static HttpServer okApi;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks free ports; each server is given the app key and secret that a correctly
        // configured service must use.
        graph = GraphApiStub.start(0, "fb-app", "fb-secret", Files.createTempDirectory("payments"));
        okApi = OdnoklassnikiApiStub.start(0, "ok-key", "ok-secret");
    }

    @AfterClass
    public static void stop() {
        graph.stop(0);
        okApi.stop(0);
    }

    /**
     * Each call builds and inits a fresh service, so a test can use a different secret.
     */
    static FacebookService facebook(String secret) {
        FacebookService service = new FacebookService();
        service.setAppId("fb-app");
        service.setAuthSecret(secret);
        service.setGraphUrl("http://127.0.0.1:" + graph.getAddress().getPort() + "/");
        service.init();
        return service;
    }

    /**
     * Builds a signed request: the JSON in URL-safe Base64 without padding, preceded by an
     * HMAC-SHA256 of that encoded text and a dot.
     */
    static String signedRequest(String json, String secret) throws Exception {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String payload = base64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return base64.encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) + "." + payload;
    }

    @Test
    public void facebookSignedRequest() throws Exception {
        FacebookService service = facebook("fb-secret");
        long now = System.currentTimeMillis() / 1000;
        String request = signedRequest("{\"user_id\":\"100\",\"expires\":" + now + "}", "fb-secret");
        VarObject<JSONObject> json = new VarObject<>();
        // On OK, the parsed JSON is handed back through the VarObject holder.
        assertEquals(FacebookError.OK, service.parseSignedRequest(request, json, LoggerFactory.getLogger("test")));
        assertEquals("100", json.value.getString("user_id"));
        assertTrue(service.checkKey("100", request));

        // Keeps the original signature but swaps the payload, so the signature no longer matches.
        String tampered = request.substring(0, request.indexOf('.') + 1)
                + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"user_id\":\"101\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(FacebookError.INVALID_SIGNATURE, service.parseSignedRequest(tampered, null, LoggerFactory.getLogger("test")));
        assertFalse(service.checkKey("101", tampered));
        // An expires time a day in the past gives EXPIRED even though the signature is valid.
        String expired = signedRequest("{\"user_id\":\"100\",\"expires\":" + (now - 24 * 3600) + "}", "fb-secret");
        assertEquals(FacebookError.EXPIRED, service.parseSignedRequest(expired, null, LoggerFactory.getLogger("test")));
        // Text with no dot cannot be split into a signature and a payload.
        assertEquals(FacebookError.BAD_REQUEST, service.parseSignedRequest("nodot", null, LoggerFactory.getLogger("test")));

        // a signature one bit off in its last byte, a byte that is no text in either form
        for (int id = 0; ; id++) {
            // Tries user ids until the last of the 32 signature bytes has its top five bits set.
            // It then flips that byte's lowest bit, and the forged request must still be refused.
            String[] parts = signedRequest("{\"user_id\":\"" + id + "\"}", "fb-secret").split("\\.");
            byte[] sig = Base64.getUrlDecoder().decode(parts[0]);
            // 0xF8 masks the top five bits; for example, 0xF9 qualifies and becomes 0xF8 after the
            // flip.
            if ((sig[31] & 0xF8) == 0xF8) {
                sig[31] ^= 1;
                String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(sig) + "." + parts[1];
                assertEquals(FacebookError.INVALID_SIGNATURE, service.parseSignedRequest(forged, null, LoggerFactory.getLogger("test")));
                break;
            }
        }
    }

    @Test
    public void facebookNotification() {
        // The same call fails once the service is built with a wrong secret.
        assertTrue(facebook("fb-secret").sendNotification(100L, "Your castle is ready"));
        assertFalse(facebook("wrong-secret").sendNotification(100L, "Your castle is ready"));
    }

    /**
     * Takes an existing instance so the dev subclass can be configured the same way.
     */
    static OdnoklassnikiService odnoklassniki(OdnoklassnikiService service, String secret) {
        service.setApplicationKey("ok-key");
        service.setApplicationSecretKey(secret);
        service.setApiUrl("http://127.0.0.1:" + okApi.getAddress().getPort() + "/fb.do");
        service.setUserIdMap(new SocialUserIdMap());
        service.init();
        return service;
    }

    @Test
    public void odnoklassnikiCheckKey() {
        OdnoklassnikiService service = odnoklassniki(new OdnoklassnikiService(), "ok-secret");
        // The key is a session id, a space, and the hex MD5 of the user id, session id and secret
        // run together. The lines that follow refuse another user id, another secret, or a key
        // with no hash.
        assertTrue(service.checkKey(55L, "session-1 " + MD5.hashToHex("55session-1ok-secret")));
        assertFalse(service.checkKey(56L, "session-1 " + MD5.hashToHex("55session-1ok-secret")));
        assertFalse(service.checkKey(55L, "session-1 " + MD5.hashToHex("55session-1other")));
        assertFalse(service.checkKey(55L, "session-1"));

        // The dev service accepts a bare session key and any signature.
        OdnoklassnikiService dev = odnoklassniki(new OdnoklassnikiDevService(), "ok-secret");
        assertTrue(dev.checkKey(55L, "session-1"));
        assertTrue(dev.checkSig(55L, "sig"));
    }

    @Test
    public void odnoklassnikiNotifications() {
        OdnoklassnikiService service = odnoklassniki(new OdnoklassnikiService(), "ok-secret");
        assertTrue(service.sendNotification(55L, "Ваш замок построен"));
        // A mass notification returns a numeric id on success and null when it is refused.
        String id = service.sendMassNotification(Map.of("uids", "55,56"), "Новости", new Date());
        assertTrue(id, id.matches("\\d+"));

        // With a wrong secret, both single and mass sends fail.
        OdnoklassnikiService refused = odnoklassniki(new OdnoklassnikiService(), "wrong-secret");
        assertFalse(refused.sendNotification(55L, "Ваш замок построен"));
        assertNull(refused.sendMassNotification(Map.of("uids", "55"), "Новости", new Date()));
    }
}

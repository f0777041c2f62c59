/*
 * Drives the VK, Odnoklassniki and Facebook payment callback handlers over real HTTP. Spring
 * builds the services and handlers, Jetty mounts each handler under its own path, and a local
 * Graph API server serves Facebook payment details from JSON files. Test processors record what
 * reaches them in the shared calls list, which is cleared before each test. The tests sign
 * requests the way each network does, then check both the answer text and the recorded calls. The
 * error tests send bad signatures, app ids, types, dates or missing fields and check that nothing
 * reaches a processor.
 */
package com.garvitor.gameapp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvitor.common.utils.MD5;
import com.garvitor.gameapp.social.payment.PaymentProcessingResult;
import com.garvitor.gameapp.social.payment.PaymentProcessor;
import com.garvitor.gameapp.social.payment.PaymentRecord;
import com.garvitor.gameapp.social.service.SocialUserIdMap;
import com.garvitor.gameapp.social.service.VkontakteService;
import com.garvitor.gameapp.social.service.facebook.FacebookPaymentProcessor;
import com.garvitor.gameapp.social.service.facebook.FacebookRealtimeUpdatesHandler;
import com.garvitor.gameapp.social.service.facebook.FacebookService;
import com.garvitor.gameapp.social.service.odnoklassniki.OdnoklassnikiService;
import com.garvitor.gameapp.social.service.odnoklassniki.PaymentCallbackHandler;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentCallbackHandler;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentProcessor;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentRecord;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.sun.net.httpserver.HttpServer;

import stubs.GraphApiStub;

/**
 * The three payment handlers wired by Spring as a game server wires them, served by Jetty.
 */
public class PaymentCallbacksTest {

    /**
     * Shared by every processor and read by the tests; it must be thread-safe because Jetty
     * threads add to it while the test thread reads it.
     */
    static final List<Object> calls = new CopyOnWriteArrayList<>();
    /**
     * The Odnoklassniki processor returns this value; it is reset to OK before each test and
     * changed by the error test.
     */
    static PaymentProcessingResult okResult;

    static class VkProcessor implements VkPaymentProcessor {
        public Map<String, Object> handleGetItem(VkPaymentRecord record) {
            calls.add(record);
            // A TreeMap keeps the keys sorted, so the JSON answer has price before title and can
            // be compared as a string.
            return new TreeMap<>(Map.of("title", "Sword", "price", 5));
        }

        public Map<String, Object> handleOrderStatusChange(VkPaymentRecord record) {
            calls.add(record);
            // Echoes the order id, which the handler wraps in a response object.
            return Map.of("order_id", record.getOrderId());
        }

        /**
         * Subscriptions are not exercised; this method and the next one return null.
         */
        public Map<String, Object> handleGetSubscription(VkPaymentRecord record) {
            return null;
        }

        public Map<String, Object> handleSubscriptionStatusChange(VkPaymentRecord record) {
            return null;
        }
    }

    /**
     * Records fulfilment and chargeback as strings so a test can compare the exact sequence.
     */
    static class FbProcessor implements FacebookPaymentProcessor {
        public void fulfillPayment(int requestId, long orderId, boolean test) {
            calls.add("fulfill " + requestId + " " + orderId + " " + test);
        }

        public void chargeback(int requestId) {
            calls.add("chargeback " + requestId);
        }
    }

    static HttpServer graph;
    static AnnotationConfigApplicationContext context;
    static Server jetty;
    static String url;
    static final HttpClient http = HttpClient.newHttpClient();

    @BeforeClass
    public static void start() throws Exception {
        // Payment 111 has only a completed charge. Payment 222 also has a completed refund, and
        // the test expects a chargeback for it after fulfilment.
        Path payments = Files.createTempDirectory("payments");
        Files.writeString(payments.resolve("111.json"),
                "{\"id\":\"111\",\"request_id\":7,\"actions\":[{\"type\":\"charge\",\"status\":\"completed\"}]}");
        Files.writeString(payments.resolve("222.json"), "{\"id\":\"222\",\"request_id\":8,\"actions\":["
                + "{\"type\":\"charge\",\"status\":\"completed\"},{\"type\":\"refund\",\"status\":\"completed\"}]}");
        // Port 0 lets the system choose a free port. The server gets the same app id and secret
        // that FacebookService is given below, and serves the payment files from this directory.
        graph = GraphApiStub.start(0, "fb-app", "fb-secret", payments);

        context = new AnnotationConfigApplicationContext();
        // Each supplier runs during refresh and sets the service's ids and secrets; the handler
        // suppliers fetch their service from this same context.
        context.registerBean(VkontakteService.class, () -> {
            VkontakteService vk = new VkontakteService();
            vk.setAppId("4242");
            vk.setAuthSecret("vk-secret");
            return vk;
        });
        context.registerBean(VkPaymentCallbackHandler.class, () -> {
            VkPaymentCallbackHandler handler = new VkPaymentCallbackHandler();
            handler.setVkontakteService(context.getBean(VkontakteService.class));
            handler.setPaymentProcessor(new VkProcessor());
            return handler;
        });
        // Registered by class alone, so Spring constructs it itself.
        context.registerBean(SocialUserIdMap.class);
        context.registerBean(OdnoklassnikiService.class, () -> {
            OdnoklassnikiService ok = new OdnoklassnikiService();
            ok.setApplicationSecretKey("ok-secret");
            return ok;
        });
        context.registerBean(PaymentCallbackHandler.class, () -> {
            PaymentCallbackHandler handler = new PaymentCallbackHandler();
            handler.setOdnoklassnikiService(context.getBean(OdnoklassnikiService.class));
            handler.setPaymentProcessor(record -> {
                calls.add(record);
                return okResult;
            });
            return handler;
        });
        // Registered under an explicit name. FacebookRealtimeUpdatesHandler below is registered by
        // class only, and Spring supplies what it needs from the context.
        context.registerBean("facebookService", FacebookService.class, () -> {
            FacebookService fb = new FacebookService();
            fb.setAppId("fb-app");
            fb.setAuthSecret("fb-secret");
            fb.setGraphUrl("http://127.0.0.1:" + graph.getAddress().getPort() + "/");
            return fb;
        });
        context.registerBean("paymentProcessor", FbProcessor.class);
        context.registerBean(FacebookRealtimeUpdatesHandler.class);
        context.refresh();

        // Port 0 again; the real port is read from the connector after start.
        jetty = new Server(0);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        mount(contexts, "/vk", context.getBean(VkPaymentCallbackHandler.class));
        mount(contexts, "/ok", context.getBean(PaymentCallbackHandler.class));
        mount(contexts, "/fb", context.getBean(FacebookRealtimeUpdatesHandler.class));
        jetty.setHandler(contexts);
        jetty.start();
        url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    static void mount(ContextHandlerCollection contexts, String path, Handler handler) {
        ContextHandler contextHandler = new ContextHandler(contexts, path);
        // This lets a request to exactly /vk reach the handler instead of Jetty redirecting it to
        // /vk/.
        contextHandler.setAllowNullPathInfo(true);
        contextHandler.setHandler(handler);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stops Jetty first, then the context, then the Graph API server that the handlers call.
        jetty.stop();
        context.close();
        graph.stop(0);
    }

    @Before
    public void clear() {
        calls.clear();
        okResult = PaymentProcessingResult.OK;
    }

    /**
     * Only the values are URL-encoded, which covers the spaces and colons in times; the names here
     * are plain.
     */
    static String form(Map<String, String> params) {
        return params.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** md5 of the sorted name=value pairs, then the secret. */
    static Map<String, String> signed(String secret, String... pairs) {
        // A TreeMap sorts the names for the signature. sig is added after hashing, so it is not
        // part of its own input; for app_id=4242 and item=sword, the hashed text is
        // app_id=4242item=sword followed by the secret.
        Map<String, String> params = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        StringBuilder content = new StringBuilder();
        params.forEach((name, value) -> content.append(name).append('=').append(value));
        params.put("sig", MD5.convertToHex(content + secret));
        return params;
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * VK callbacks arrive as form-encoded POST bodies.
     */
    static String vk(Map<String, String> params) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + "/vk"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(params)))).body();
    }

    @Test
    public void vkGetItemAndOrderStatusChangeReachTheProcessor() throws Exception {
        // The date is in Unix seconds: 1700000000 becomes 1700000000000 ms on the record.
        String answer = vk(signed("vk-secret", "app_id", "4242", "notification_type", "get_item", "user_id", "17",
                "receiver_id", "18", "item", "sword", "lang", "ru_RU", "date", "1700000000"));
        // The processor's map is wrapped under response, with the keys in TreeMap order.
        assertEquals("{\"response\":{\"price\":5,\"title\":\"Sword\"}}", answer);
        VkPaymentRecord item = (VkPaymentRecord) calls.get(0);
        assertEquals(VkPaymentRecord.NotificationType.get_item, item.getNotificationType());
        assertEquals(4242, item.getAppId());
        assertEquals(17, item.getUserId());
        assertEquals("sword", item.getItem());
        assertEquals(1700000000000L, item.getDate().getTime());

        answer = vk(signed("vk-secret", "app_id", "4242", "notification_type", "order_status_change",
                "order_id", "9000000001", "status", "chargeable", "item_price", "5"));
        // 9000000001 is larger than an int can hold, and it comes back unchanged as a number.
        assertEquals("{\"response\":{\"order_id\":9000000001}}", answer);
        VkPaymentRecord order = (VkPaymentRecord) calls.get(1);
        assertEquals("chargeable", order.getStatus());
        assertEquals(5, order.getItemPrice());
    }

    @Test
    public void vkErrors() throws Exception {
        // Each request below is refused before it reaches the processor. The codes are 10 for a
        // signature made with another secret, 101 for another app id, and 11 both for an unknown
        // notification type and for a date that is not a number.
        Map<String, String> wrongSig = signed("other", "app_id", "4242", "notification_type", "get_item");
        assertTrue(vk(wrongSig).contains("\"error_code\": 10,"));
        assertTrue(vk(signed("vk-secret", "app_id", "1", "notification_type", "get_item")).contains("\"error_code\": 101,"));
        assertTrue(vk(signed("vk-secret", "app_id", "4242", "notification_type", "get_item_test")).contains("\"error_code\": 11,"));
        assertTrue(vk(signed("vk-secret", "app_id", "4242", "notification_type", "get_item", "date", "today"))
                .contains("\"error_code\": 11,"));
        // None of the requests above reached the processor.
        assertEquals(List.of(), calls);
    }

    /**
     * Odnoklassniki callbacks are GET requests that carry the signed parameters in the query.
     */
    static HttpResponse<String> ok(Map<String, String> params) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(url + "/ok?" + form(params))));
    }

    @Test
    public void odnoklassnikiPaymentReachesTheProcessor() throws Exception {
        // transaction_time is text in yyyy-MM-dd HH:mm:ss, and the record holds it parsed in the
        // default time zone.
        HttpResponse<String> answer = ok(signed("ok-secret", "uid", "55", "transaction_time", "2026-12-01 10:20:30",
                "transaction_id", "t-1", "product_code", "gold100", "amount", "30", "currency", "OK"));
        // A success answer is XML whose response element holds true.
        assertTrue(answer.body().contains("<callbacks_payment_response xmlns=\"http://api.forticom.com/1.0/\">\ntrue\n"));
        PaymentRecord record = (PaymentRecord) calls.get(0);
        assertEquals(SocialServiceEnum.odnoklassniki, record.getSocialId());
        assertEquals("55", record.getUserId());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-01 10:20:30"), record.getTransactionTime());
        assertEquals("t-1", record.getTransactionId());
        assertEquals("gold100", record.getProductCode());
        assertEquals(30, record.getAmount());
        assertEquals("OK", record.getCurrency());
    }

    @Test
    public void odnoklassnikiPaymentsAtOnceKeepTheirTimes() throws Exception {
        List<CompletableFuture<HttpResponse<String>>> answers = new ArrayList<>();
        // Sends 300 concurrent requests, each with its own time, to check that parsing one
        // request's time never mixes with another's. The index doubles as transaction_id, so each
        // record can be matched back to its time.
        for (int i = 0; i < 300; i++) {
            answers.add(http.sendAsync(HttpRequest.newBuilder(URI.create(url + "/ok?" + form(signed("ok-secret", "uid", "55",
                    "transaction_time", time(i), "transaction_id", "" + i, "product_code", "gold100", "amount", "30")))).build(),
                    HttpResponse.BodyHandlers.ofString()));
        }
        answers.forEach(CompletableFuture::join);
        assertEquals(300, calls.size());
        for (Object call : calls) {
            PaymentRecord record = (PaymentRecord) call;
            String time = time(Integer.parseInt(record.getTransactionId()));
            // The time text is the assertion message, so a failure shows which request was parsed
            // wrongly.
            assertEquals(time, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time), record.getTransactionTime());
        }
    }

    /**
     * Three moduli make the times vary between requests: i = 20 gives 2026-11-11 17:30:00.
     */
    static String time(int i) {
        return "2026-11-" + (10 + i % 19) + " " + (10 + i % 13) + ":" + (10 + i % 47) + ":00";
    }

    @Test
    public void odnoklassnikiErrors() throws Exception {
        // A wrong secret gives 104, both in the body and in the invocation-error header.
        HttpResponse<String> answer = ok(signed("other", "uid", "55", "transaction_time", "2026-12-01 10:20:30",
                "transaction_id", "t-1", "product_code", "gold100", "amount", "30"));
        assertTrue(answer.body().contains("<error_code>104</error_code>"));
        assertEquals("104", answer.headers().firstValue("invocation-error").get());
        // A missing product_code gives 1001 without calling the processor.
        answer = ok(signed("ok-secret", "uid", "55", "transaction_time", "2026-12-01 10:20:30",
                "transaction_id", "t-1", "amount", "30"));
        assertTrue(answer.body().contains("<error_code>1001</error_code>"));
        assertEquals(List.of(), calls);

        // Now the processor itself rejects the payment, and INVALID_PAYMENT is reported as 1001
        // with the same header.
        okResult = PaymentProcessingResult.INVALID_PAYMENT;
        answer = ok(signed("ok-secret", "uid", "55", "transaction_time", "2026-12-01 10:20:30",
                "transaction_id", "t-1", "product_code", "unknown", "amount", "30"));
        assertTrue(answer.body().contains("<error_code>1001</error_code>"));
        assertEquals("1001", answer.headers().firstValue("invocation-error").get());
    }

    @Test
    public void facebookSubscriptionCheckAnswersTheChallenge() throws Exception {
        // A hub subscription check is answered with the challenge, as plain text.
        HttpResponse<String> answer = send(HttpRequest.newBuilder(
                URI.create(url + "/fb?hub.mode=subscribe&hub.challenge=c-123&hub.verify_token=v")));
        assertEquals("c-123", answer.body());
        assertTrue(answer.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    }

    /**
     * Facebook posts JSON with an HMAC-SHA1 of the body in X-Hub-Signature. Every update here must
     * get status 200, even one with a wrong signature.
     */
    static void fbUpdate(String body, String signature) throws Exception {
        assertEquals(200, send(HttpRequest.newBuilder(URI.create(url + "/fb"))
                .header("X-Hub-Signature", "sha1=" + signature)
                .POST(HttpRequest.BodyPublishers.ofString(body))).statusCode());
    }

    @Test
    public void facebookPaymentUpdateFulfilsAndChargesBack() throws Exception {
        String body = "{\"object\":\"payments\",\"entry\":[{\"id\":111,\"changed_fields\":[\"actions\"]},"
                + "{\"id\":222,\"changed_fields\":[\"actions\"]}]}";
        // Signed with the wrong secret, the update gets 200 but nothing is processed.
        fbUpdate(body, FacebookService.hmacSHA1(body, "other"));
        assertEquals(List.of(), calls);

        fbUpdate(body, FacebookService.hmacSHA1(body, "fb-secret"));
        // Each entry's payment is fetched from the Graph API server. 111 is fulfilled, while 222
        // is fulfilled and then charged back for its refund.
        assertEquals(List.of("fulfill 7 111 true", "fulfill 8 222 true", "chargeback 8"), calls);
    }
}

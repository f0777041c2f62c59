/*
 * Example: the payment endpoints of a game server built on this library. It plays the game's
 * part (its three payment processors) and no more.
 * Start (see README): java -cp <classes and dependencies> example/PaymentServerExample.java <port> <properties file>
 */
import com.garvitor.gameapp.social.SocialService;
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
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentHandleError;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentHandleException;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentProcessor;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentRecord;

import java.io.FileReader;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.slf4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Game side of the payment endpoints, mounted under Jetty: VK callbacks go to /vk, Odnoklassniki
 * callbacks to /ok and Facebook updates to /fb, and each handler passes payments to one of the
 * nested processors below.
 */
public class PaymentServerExample {

    /**
     * Expects two arguments: args[0] is the listening port and args[1] the path of a properties
     * file. The ordering is strict: load settings, register beans, refresh the context, mount the
     * handlers, then start the server.
     */
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // The properties file must be readable; otherwise an IOException ends main before any bean
        // is registered.
        try (Reader reader = new FileReader(args[1])) {
            settings.load(reader);
        }

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier lambdas run when the context is refreshed, not here, so they read the
        // already loaded settings. A missing key leaves that setter with null.
        context.registerBean(VkontakteService.class, () -> {
            VkontakteService vk = new VkontakteService();
            vk.setAppId(settings.getProperty("vk.appId"));
            vk.setAuthSecret(settings.getProperty("vk.secret"));
            return vk;
        });
        context.registerBean(SocialUserIdMap.class);
        context.registerBean(OdnoklassnikiService.class, () -> {
            OdnoklassnikiService ok = new OdnoklassnikiService();
            ok.setApplicationKey(settings.getProperty("ok.applicationKey"));
            ok.setApplicationSecretKey(settings.getProperty("ok.secret"));
            ok.setApiUrl(settings.getProperty("ok.apiUrl"));
            return ok;
        });
        context.registerBean("facebookService", FacebookService.class, () -> {
            FacebookService fb = new FacebookService();
            fb.setAppId(settings.getProperty("fb.appId"));
            fb.setAuthSecret(settings.getProperty("fb.secret"));
            fb.setGraphUrl(settings.getProperty("fb.graphUrl"));
            return fb;
        });
        context.registerBean(GameVkProcessor.class);
        context.registerBean(GameOkProcessor.class);
        context.registerBean(GameFbProcessor.class);
        // Built by hand so that this handler gets the game's VK processor. The getBean calls run
        // inside the supplier during refresh, which creates the VK service and processor beans on
        // demand.
        context.registerBean(VkPaymentCallbackHandler.class, () -> {
            VkPaymentCallbackHandler handler = new VkPaymentCallbackHandler();
            handler.setVkontakteService(context.getBean(VkontakteService.class));
            handler.setPaymentProcessor(context.getBean(GameVkProcessor.class));
            return handler;
        });
        context.registerBean(PaymentCallbackHandler.class, () -> {
            PaymentCallbackHandler handler = new PaymentCallbackHandler();
            handler.setOdnoklassnikiService(context.getBean(OdnoklassnikiService.class));
            handler.setPaymentProcessor(context.getBean(GameOkProcessor.class));
            return handler;
        });
        context.registerBean(FacebookRealtimeUpdatesHandler.class);
        // Instantiates the registered singletons. getBean on this context throws
        // IllegalStateException before refresh, so the mount calls below must follow it.
        context.refresh();

        ContextHandlerCollection contexts = new ContextHandlerCollection();
        mount(contexts, "/vk", context.getBean(VkPaymentCallbackHandler.class));
        mount(contexts, "/ok", context.getBean(PaymentCallbackHandler.class));
        mount(contexts, "/fb", context.getBean(FacebookRealtimeUpdatesHandler.class));
        // Integer.parseInt throws NumberFormatException for a non-numeric port, before anything
        // listens.
        Server server = new Server(Integer.parseInt(args[0]));
        server.setHandler(contexts);
        server.start();
        // Blocks the main thread until the server stops.
        server.join();
    }

    /**
     * The ContextHandler constructor attaches the new context to the given collection, so no
     * separate add call is needed.
     */
    static void mount(ContextHandlerCollection contexts, String path, Handler handler) {
        ContextHandler contextHandler = new ContextHandler(contexts, path);
        // Without this, Jetty answers a request for the bare path, such as "/vk", with a redirect
        // to "/vk/" instead of passing it to the handler.
        contextHandler.setAllowNullPathInfo(true);
        contextHandler.setHandler(handler);
    }

    /**
     * The shared payment log, so the game's processors write to the same log as the library's
     * payment handlers.
     */
    static final Logger log = SocialService.PAYMENT_LOGGER;

    /** What the game sells: product code, title, price. */
    static final Map<String, Object[]> ITEMS = Map.of(
            "gold100", new Object[]{"100 gold", 10},
            "sword", new Object[]{"Steel sword", 25});

    /**
     * VK processor. get_item answers from ITEMS, order changes get a locally numbered order id,
     * and subscriptions are refused.
     */
    public static class GameVkProcessor implements VkPaymentProcessor {
        /**
         * Atomic because Jetty may call the processor from several request threads at once. It
         * starts at 0, so the first order gets 1. It is held only in memory, so numbering starts
         * again at 1 on each run.
         */
        private final AtomicLong appOrderIds = new AtomicLong();

        /**
         * Looks up the requested product code. "sword", for example, gives title "Steel sword" and
         * price 25; an unknown code throws with ITEM_NOT_FOUND. ITEMS is built with Map.of, so a
         * null item code throws NullPointerException on lookup.
         */
        public Map<String, Object> handleGetItem(VkPaymentRecord record) throws VkPaymentHandleException {
            log.info("VK get_item {}", record);
            Object[] item = ITEMS.get(record.getItem());
            if (item == null) {
                throw new VkPaymentHandleException("unknown item " + record.getItem(), VkPaymentHandleError.ITEM_NOT_FOUND);
            }
            // LinkedHashMap keeps the answer's keys in insertion order, title before price.
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("title", item[0]);
            answer.put("price", item[1]);
            return answer;
        }

        /**
         * Echoes VK's order id and pairs it with the next local number, so the first call answers
         * app_order_id 1 and the second answers 2. The status and item are only logged, not
         * checked.
         */
        public Map<String, Object> handleOrderStatusChange(VkPaymentRecord record) {
            log.info("VK order_status_change {}", record);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("order_id", record.getOrderId());
            answer.put("app_order_id", appOrderIds.incrementAndGet());
            return answer;
        }

        /**
         * The game sells no subscriptions, so every subscription query and status change is
         * refused with ITEM_NOT_FOUND.
         */
        public Map<String, Object> handleGetSubscription(VkPaymentRecord record) throws VkPaymentHandleException {
            throw new VkPaymentHandleException(VkPaymentHandleError.ITEM_NOT_FOUND);
        }

        public Map<String, Object> handleSubscriptionStatusChange(VkPaymentRecord record) throws VkPaymentHandleException {
            throw new VkPaymentHandleException(VkPaymentHandleError.ITEM_NOT_FOUND);
        }
    }

    /**
     * Accepts an Odnoklassniki payment only by its product code. "gold100" gives OK and an
     * unlisted code gives INVALID_PAYMENT; the amount is not compared with the price. A null
     * product code makes Map.of's containsKey throw NullPointerException.
     */
    public static class GameOkProcessor implements PaymentProcessor {
        public PaymentProcessingResult processPayment(PaymentRecord record) {
            log.info("Odnoklassniki payment {}", record);
            return ITEMS.containsKey(record.getProductCode()) ? PaymentProcessingResult.OK : PaymentProcessingResult.INVALID_PAYMENT;
        }
    }

    /**
     * Facebook processor that only logs fulfilment and chargebacks and grants nothing.
     */
    public static class GameFbProcessor implements FacebookPaymentProcessor {
        public void fulfillPayment(int requestId, long orderId, boolean test) {
            // The value printed after "completed" is the test flag, not a completion state.
            log.info("Facebook fulfil request {} payment {} completed {}", requestId, orderId, test);
        }

        public void chargeback(int requestId) {
            log.info("Facebook chargeback request {}", requestId);
        }
    }
}

/*
 * Answers payment callback requests under Jetty: it collects the request parameters into a map,
 * checks the signature and app_id, builds a VkPaymentRecord, and passes it to the
 * VkPaymentProcessor method chosen by notification_type. The processor's map is wrapped as
 * {"response": ...} and written as JSON, and any failure is written as a JSON error object built
 * from a VkPaymentHandleError. setVkontakteService and setPaymentProcessor must be called before
 * requests arrive, because validation, signing and dispatch all read those fields. testMode
 * decides which set of notification types is accepted.
 */
package com.garvitor.gameapp.social.service.vkontakte;

import com.google.gson.Gson;
import com.garvitor.common.utils.AppUtils;
import com.garvitor.gameapp.social.SocialService;
import com.garvitor.gameapp.social.service.VkontakteService;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentRecord.NotificationType;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;

/**
 * Обработчик callback-запросов платежей
 */
public class VkPaymentCallbackHandler extends AbstractHandler {

    /**
     * Логгер платежей соцсети См. {@link com.garvitor.gameapp.social.SocialService#PAYMENT_LOGGER}
     */
    private final Logger log = SocialService.PAYMENT_LOGGER;

    /**
     * Supplies the app id compared in validateRequest and the secret appended in calcSignature.
     */
    private VkontakteService vkontakteService;
    private VkPaymentProcessor paymentProcessor;
    /**
     * When true, only the *_test notification types are dispatched; when false, only the plain
     * ones.
     */
    private boolean testMode = false;
    private final Gson gson = new Gson();

    @Override
    public void handle(String target, Request request, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException, ServletException {

        // Создание мап запроса
        Map<String, String> params = new LinkedHashMap<>();
        // For a repeated parameter, getParameter keeps only the first value; the LinkedHashMap
        // keeps request order for the log, while signing sorts separately.
        Enumeration<String> paramNames = servletRequest.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            params.put(paramName, servletRequest.getParameter(paramName));
        }
        String remoteAddr = servletRequest.getRemoteAddr();

        log.info("Запрос на обработку платежа:\n{}", params);

        try {
            // Проверка подписи
            VkPaymentHandleError vkPaymentHandleError = validateRequest(params);
            // Validation failures are answered here and not thrown, so they are not logged with
            // the remote address.
            if (vkPaymentHandleError != VkPaymentHandleError.OK) {
                sendError(servletResponse, vkPaymentHandleError);
                return;
            }

            // Получение записи о платеже
            VkPaymentRecord paymentRecord = getPaymentRecord(params);

            // Отправка на обработку обработчику
            NotificationType notificationType = paymentRecord.getNotificationType();
            // && binds tighter than ||, so each branch means (live mode and live type) or (test
            // mode and test type); for example, get_item_test with testMode false falls through to
            // the final else.
            if (!testMode && notificationType == NotificationType.get_item || testMode && notificationType == NotificationType.get_item_test) {
                Map<String, Object> handleResponse = paymentProcessor.handleGetItem(paymentRecord);
                sendResponse(servletResponse, handleResponse);

            } else if (!testMode && notificationType == NotificationType.order_status_change || testMode && notificationType == NotificationType.order_status_change_test) {
                Map<String, Object> handleResponse = paymentProcessor.handleOrderStatusChange(paymentRecord);
                sendResponse(servletResponse, handleResponse);

            } else if (!testMode && notificationType == NotificationType.get_subscription || testMode && notificationType == NotificationType.get_subscription_test) {
                Map<String, Object> handleResponse = paymentProcessor.handleGetSubscription(paymentRecord);
                sendResponse(servletResponse, handleResponse);

            } else if (!testMode && notificationType == NotificationType.subscription_status_change || testMode && notificationType == NotificationType.subscription_status_change_test) {
                Map<String, Object> handleResponse = paymentProcessor.handleSubscriptionStatusChange(paymentRecord);
                sendResponse(servletResponse, handleResponse);

            } else {
                // Thrown inside the try, so the catch below logs it and answers with
                // WRONG_CALLBACK_REQUEST.
                throw new VkPaymentHandleException(String.format("Не корректный notification_type [%s] для testMode [%s]", notificationType, testMode),
                        VkPaymentHandleError.WRONG_CALLBACK_REQUEST);
            }

        } catch (VkPaymentHandleException e) {
            log.error(String.format("[%s] %s", remoteAddr, e.toString()), e);
            sendError(servletResponse, e.getPaymentHandleError());

        } catch (Exception e) {
            // Any other failure, including processor exceptions other than
            // VkPaymentHandleException, is reported with the generic ERROR code.
            log.error(String.format("[%s] %s", remoteAddr, e.toString()), e);
            sendError(servletResponse, VkPaymentHandleError.ERROR);

        } finally {
            // Runs on every path (success, validation failure or exception), so Jetty treats the
            // request as handled and stops passing it on.
            request.setHandled(true);
        }
    }

    /**
     * Извлечение записи о платеже из запроса.
     */
    private VkPaymentRecord getPaymentRecord(Map<String, String> req) throws Exception {
        VkPaymentRecord paymentRecord = new VkPaymentRecord();

        try {
            // app_id is parsed strictly: a missing or non-numeric value throws and ends as
            // WRONG_CALLBACK_REQUEST, unlike the lenient asInt fields below.
            paymentRecord.setAppId(Integer.parseInt(req.get("app_id")));
            paymentRecord.setItem(znull(req.get("item")));
            paymentRecord.setLang(znull(req.get("lang")));
            // valueOf throws for a missing or unknown notification_type, so such requests also end
            // as WRONG_CALLBACK_REQUEST.
            paymentRecord.setNotificationType(NotificationType.valueOf(znull(req.get("notification_type"))));
            paymentRecord.setUserId(asInt(req.get("user_id")));
            paymentRecord.setReceiverId(asInt(req.get("receiver_id")));
            paymentRecord.setOrderId(asLong(req.get("order_id")));
            String date = znull(req.get("date"));
            // The date parameter is in seconds and Date takes milliseconds, so 60 becomes 60000; a
            // blank date leaves the record's date null.
            paymentRecord.setDate(date != null ? new Date(Long.parseLong(date) * 1000L) : null);
            paymentRecord.setStatus(znull(req.get("status")));
            paymentRecord.setItemId(znull(req.get("item_id")));
            paymentRecord.setItemTitle(znull(req.get("item_title")));
            paymentRecord.setSig(znull(req.get("sig")));
            paymentRecord.setItemPrice(asInt(req.get("item_price")));
            paymentRecord.setCancelReason(znull(req.get("cancel_reason")));
            paymentRecord.setPendingCancel(asInt(req.get("pending_cancel")));
            paymentRecord.setSubscriptionId(asInt(req.get("subscription_id")));

        } catch (Exception e) {
            // Wraps every parse error, whether NumberFormatException, NullPointerException or
            // IllegalArgumentException, so handle sees only the callback-request error code.
            throw new VkPaymentHandleException("Ошибка чтения параметров платежа: " + e.toString(),
                    VkPaymentHandleError.WRONG_CALLBACK_REQUEST);
        }

        return paymentRecord;
    }

    /**
     * Проверка корректности запроса
     */
    private VkPaymentHandleError validateRequest(Map<String, String> params) throws Exception {
        // Проверка подписи
        String sig = params.get("sig");
        // A missing sig fails before any hashing; otherwise the sent sig must equal the value
        // recomputed from the same parameters.
        if (sig == null || !sig.equals(calcSignature(params))) {
            return VkPaymentHandleError.INCORRECT_SIGNATURE;
        }

        // Проверка appId
        String appId = params.get("app_id");
        // Checked only after the signature passes, so a request with both a bad signature and a
        // wrong app_id reports the signature.
        if (appId == null || !appId.equals(vkontakteService.getAppId())) {
            return VkPaymentHandleError.WRONG_APP_ID;
        }

        return VkPaymentHandleError.OK;
    }

    /**
     * Расчет подписи из параметров запроса.
     */
    public String calcSignature(Map<String, String> req) {
        // Sorting by name makes the result independent of request order: for {b=2, a=1, sig=x} the
        // signed text is a=1b=2 followed by the auth secret, with no separators between pairs.
        Map<String, String> sortedReq = new TreeMap<>(req);
        StringBuilder signedContent = new StringBuilder(512);
        for (String paramName : sortedReq.keySet()) {
            if (paramName.equals("sig")) {
                continue;
            }
            signedContent.append(paramName).append("=").append(sortedReq.get(paramName));
        }
        // The auth secret goes last, and the whole string is passed to AppUtils.tryMd5.
        return AppUtils.tryMd5(signedContent.append(vkontakteService.getAuthSecret()).toString());
    }

    /**
     * Отправка ошибки
     */
    private void sendError(HttpServletResponse servletResp, VkPaymentHandleError error) throws IOException {
        // Builds {"error": {"error_code", "error_msg", "critical"}} from the enum's code, its
        // description (or constant name) and its critical flag.
        String out = String.format("{\n  \"error\": {\n    \"error_code\": %s,\n    \"error_msg\": \"%s\",\n    \"critical\": %s\n  }\n}",
                error.getCode(), error.getDescription(), error.isCritical());

        servletResp.setContentType("application/json");
        servletResp.getOutputStream().write(out.getBytes("UTF-8"));
        log.info("Отправлен ответ c ошибкой:\n{}\n", out);
    }

    /**
     * Отправка ответа
     */
    private void sendResponse(HttpServletResponse servletResp, Map<String, Object> response) throws IOException {
        // The processor returns only the inner object, so it is wrapped here under the single key
        // response.
        Map<String, Map<String, Object>> respMap = new HashMap<>();
        respMap.put("response", response);
        String out = gson.toJson(respMap);
        servletResp.setContentType("application/json");
        servletResp.getOutputStream().write(out.getBytes("UTF-8"));
        log.info("Отправлен ответ:\n{}\n", out);
    }

    /**
     * Замена пустых строк на null
     */
    private String znull(String str) {
        // Trims whitespace, and a value left empty becomes null, so blank and missing parameters
        // are treated alike.
        if (str != null) {
            str = str.trim();
            if (str.length() == 0) str = null;
        }
        return str;
    }

    /**
     * Returns -1 for both a missing and an unparsable parameter, logging the parse failure instead
     * of throwing; " 42 " yields 42 and "abc" yields -1.
     */
    private int asInt(String str) {
        if (str != null) {
            try {
                return Integer.valueOf(str.trim());
            } catch (NumberFormatException e) {
                log.error(e.toString());
            }
        }
        return -1;
    }

    /**
     * Follows the asInt rules for the long order_id: missing or unparsable input gives -1.
     */
    private long asLong(String str) {
        if (str != null) {
            try {
                return Long.valueOf(str.trim());
            } catch (NumberFormatException e) {
                log.error(e.toString());
            }
        }
        return -1;
    }

    public void setVkontakteService(VkontakteService vkontakteService) {
        this.vkontakteService = vkontakteService;
    }

    public void setPaymentProcessor(VkPaymentProcessor paymentProcessor) {
        this.paymentProcessor = paymentProcessor;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}

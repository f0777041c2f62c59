/*
 * Jetty handler for Facebook realtime-update callbacks: a GET answers the subscription handshake
 * by echoing its challenge, and a POST carries a payment change notice. For a POST it reads the
 * whole body and checks its sha1 signature through FacebookService. It then fetches each entry's
 * request id and actions from the Graph API and passes charges, chargebacks and refunds to
 * FacebookPaymentProcessor. Both collaborators are injected, and logging goes to the shared
 * payment logger.
 */
package com.garvitor.gameapp.social.service.facebook;

import com.garvitor.gameapp.social.SocialService;

import java.io.IOException;

import javax.annotation.Resource;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;

public class FacebookRealtimeUpdatesHandler extends AbstractHandler {

    private final Logger log = SocialService.PAYMENT_LOGGER;

    /**
     * Injected; supplies signature checking and payment lookups.
     */
    @Resource
    private FacebookService facebookService;

    @Resource
    private FacebookPaymentProcessor paymentProcessor;

    /**
     * Marks the request handled for every method, including unsupported ones, so no later Jetty
     * handler answers it; an unsupported method gets only a log line and the default status.
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        String method = request.getMethod();
        if (method.equalsIgnoreCase("GET")) {
            handleSubscription(target, baseRequest, request, response);
        } else if (method.equalsIgnoreCase("POST")) {
            handleRealtimeUpdates(target, baseRequest, request, response);
        } else {
            log.error("не зарегистрированный метод {}", method);
        }

        baseRequest.setHandled(true);
    }

    /**
     * Status starts at 200, so notices that are ignored or rejected (bad signature, another
     * object, other fields) are still acknowledged; only a failed payment lookup or a read error
     * turns it into 500. Exceptions other than IOException, such as JSON errors, escape to the
     * caller.
     */
    public void handleRealtimeUpdates(String target, Request baseRequest, HttpServletRequest request,
                                      HttpServletResponse response) throws IOException, ServletException {

        response.setStatus(HttpServletResponse.SC_OK);

        try {

            byte[] postData = new byte[request.getContentLength()];
            // the body may arrive in several chunks
            int readTotal = 0;
            while (readTotal < postData.length) {
                int readCount = request.getInputStream().read(postData, readTotal, postData.length - readTotal);
                if (readCount < 0) {
                    break;
                }
                readTotal += readCount;
            }
            // Decodes with the platform default charset; the signature is checked against this
            // string, which hmacSHA1 re-encodes as UTF-8.
            String body = new String(postData);
            String sig = request.getHeader("X-Hub-Signature");
            log.info("sig={}", sig);
            log.info(body);
            // The header has the form sha1=<hex>; the five-character prefix is cut off before the
            // hex digest of the body is compared.
            if ((sig != null && sig.startsWith("sha1="))
                    && facebookService.validateRealTimeUpdate(sig.substring(5), body)) {

                JSONObject callback = (JSONObject) JSONSerializer.toJSON(body);

                String object = callback.getString("object");

                if (!object.equals("payments")) {
                    log.error("object != 'payments'");
                    return;
                }

                JSONArray entry = callback.getJSONArray("entry");

                for (Object entryItem : entry) {

                    JSONObject callbackEntry = (JSONObject) entryItem;

                    // getString yields the array's JSON text, so the match is exact: ["actions"]
                    // passes, while extra fields or other spacing fail. A mismatch returns at once
                    // and skips any remaining entries.
                    String changedFields = callbackEntry.getString("changed_fields");
                    if (!changedFields.equals("[\"actions\"]")) {
                        log.error("changed_fields != '[\"actions\"]'");
                        return;
                    }

                    // The entry id is the payment id, used both for the lookup and as the order id
                    // passed on.
                    long transactionId = callbackEntry.getLong("id");

                    log.info("get payment details for {} ...", transactionId);

                    JSONObject paymentDetails = facebookService.getPaymentDetails(transactionId, log);
                    if (paymentDetails != null) {
                        log.info(paymentDetails.toString());
                        int requestId = paymentDetails.getInt("request_id");
                        JSONArray actions = paymentDetails.getJSONArray("actions");

                        boolean processed = false;

                        for (Object action : actions) {
                            JSONObject actionObj = (JSONObject) action;
                            log.info(actionObj.toString());
                            String type = actionObj.getString("type");
                            boolean completed = actionObj.getString("status").equals("completed");
                            // Each charge action calls fulfillPayment, so two charges mean two
                            // calls, with the completed flag as the third argument; chargebacks
                            // and refunds call chargeback only once completed, and other types are
                            // ignored.
                            if (type.equals("charge")) {
                                paymentProcessor.fulfillPayment(requestId, transactionId, completed);
                                processed = true;
                            } else if (type.equals("chargeback") || type.equals("refund")) {
                                if (completed) {
                                    paymentProcessor.chargeback(requestId);
                                }
                            }
                        }

                        if (!processed) {
                            log.warn("no actions type='charge' was found");
                        }
                    } else {
                        log.error("get payment details failure!");
                        // Marks the response 500 but keeps processing later entries.
                        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }

            } else {
                log.error("invalid signature!");
            }
        } catch (IOException e) {
            log.error(e.toString(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    /**
     * Writes hub.challenge back as plain text; hub.mode and hub.verify_token are only logged.
     */
    public void handleSubscription(String target, Request baseRequest, HttpServletRequest request,
                                   HttpServletResponse response) throws IOException, ServletException {

        String hubMode = request.getParameter("hub.mode");

        String hubChallenge = request.getParameter("hub.challenge");
        String hubVerifyToken = request.getParameter("hub.verify_token");

        log.info(String.format("handle request: hubMode=%s, hubChallenge=%s, hubVerifyToken=%s", hubMode, hubChallenge, hubVerifyToken));

        response.setContentType("text/plain");
        response.setHeader("X-Content-Type-Options", "nosniff");
        response.getOutputStream().write(hubChallenge.getBytes());
    }

}

/*
 * Serves the Odnoklassniki payment callback as a Jetty handler. handle logs the query, checks the
 * sig parameter through OdnoklassnikiService.calcSignature, builds a PaymentRecord from the
 * request parameters and passes it to PaymentProcessor. Signature failure, invalid parameters and
 * unexpected exceptions each end in an XML reply written by send, and the finally block marks the
 * request handled so no later handler processes it. Both collaborators must be set before requests
 * arrive.
 */
package com.garvitor.gameapp.social.service.odnoklassniki;

import com.garvitor.gameapp.social.SocialService;
import com.garvitor.gameapp.social.payment.PaymentProcessingResult;
import com.garvitor.gameapp.social.payment.PaymentProcessor;
import com.garvitor.gameapp.social.payment.PaymentRecord;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;

/**
 * Обработчик событий, связанных с оплатой на сайте "Одноклассники".
 * Реализует API callback.
 */
public class PaymentCallbackHandler extends AbstractHandler {

    /**
     * Source of the secret-key signature and of the social id placed in each PaymentRecord.
     */
    private OdnoklassnikiService odnoklassnikiService;

    private PaymentProcessor paymentProcessor;

    /**
     * формат даты, в котором они присылают время транзакции; каждый запрос разбирает дату
     * своей копией, так как формат не потокобезопасен
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared payment log; this handler writes all its request, reply and failure messages there.
     */
    protected Logger logger = SocialService.PAYMENT_LOGGER;

    public void setOdnoklassnikiService(OdnoklassnikiService odnoklassnikiService) {
        this.odnoklassnikiService = odnoklassnikiService;
    }

    public void setPaymentProcessor(PaymentProcessor paymentProcessor) {
        this.paymentProcessor = paymentProcessor;
    }

    /**
     * Replaces the pattern used for transaction_time. Parsing always works on a clone, never on
     * this stored instance.
     */
    public void setDateFormat(String format) {
        this.dateFormat = new SimpleDateFormat(format);
    }

    @Override
    public void handle(String target, Request request, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logRequest(req);
        try {
            // A missing or wrong sig stops processing before any payment data is read, and the
            // reply carries code 104.
            if (!validateSignature(req)) {
                send(OdnoklassnikiResult.PARAM_SIGNATURE, resp);
                return;
            }

            // Throws OdnoklassnikiException with CALLBACK_INVALID_PAYMENT when parameters are
            // missing or malformed; the catch below turns it into that error reply.
            PaymentRecord paymentRecord = getPaymentRecord(req);

            PaymentProcessingResult processingResult = paymentProcessor.processPayment(paymentRecord);

            // OK and UNKNOWN map to the codes of the same name; every other processing result
            // becomes CALLBACK_INVALID_PAYMENT, code 1001.
            switch (processingResult) {
                case OK:
                    send(OdnoklassnikiResult.OK, resp);
                    break;
                case UNKNOWN:
                    send(OdnoklassnikiResult.UNKNOWN, resp);
                    break;
                default:
                    send(OdnoklassnikiResult.CALLBACK_INVALID_PAYMENT, resp);
                    break;
            }
        } catch (OdnoklassnikiException e) {
            //ошибка для ответа
            send(e.getErrorCode(), resp);
        } catch (Exception e) {
            // Unexpected failures, including those from the payment processor, are logged and
            // answered with UNKNOWN, code 1, so the network still gets a reply.
            logError(e);
            send(OdnoklassnikiResult.UNKNOWN, resp);
        } finally {
            //обязательно скажем, что запрос обработан
            request.setHandled(true);
        }
    }

    private void logRequest(HttpServletRequest req) {
        String logText = "\u0417\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0443 \u043f\u043b\u0430\u0442\u0435\u0436\u0430 \u043e\u0442 " + req.getRemoteAddr()
                + "\n\u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b: " + req.getQueryString();
        logger.info(logText);
    }

    /**
     * Проверяет цифровую подпись запроса: параметр "sig" сравнивается с подписью,
     * рассчитанной по остальным параметрам запроса.
     *
     * @param req HTTP запрос, который будет обработан
     * @return true если подпись корректная
     */
    private boolean validateSignature(HttpServletRequest req) throws Exception {
        String validatedSignature = null;
        Map<String, String> params = new HashMap<String, String>();

        // getParameter returns only the first value of a repeated name. Every parameter except
        // sig, known or not, goes into the signed content.
        Enumeration<String> paramNames = req.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            String paramValue = req.getParameter(paramName);
            if (paramName.equals("sig")) {
                validatedSignature = paramValue;
            } else {
                params.put(paramName, paramValue);
            }
        }

        // A request without sig is rejected here rather than failing later; the comparison is
        // case-sensitive.
        return validatedSignature != null && validatedSignature.equals(odnoklassnikiService.calcSignature(params));
    }

    private PaymentRecord getPaymentRecord(HttpServletRequest req) throws Exception {
        PaymentRecord paymentRecord = new PaymentRecord();
        // The social id is set before parsing, so the record logged on failure still carries it.
        paymentRecord.setSocialId(odnoklassnikiService.getSocialId());

        OdnoklassnikiResult errCode;
        try {
            // znull trims each value and turns blank ones into null, so "  " counts as absent in
            // the check below.
            paymentRecord.setUserId(znull(req.getParameter("uid")));
            // A missing or unparseable time throws and is handled like any other bad parameter, so
            // transaction_time is effectively required.
            paymentRecord.setTransactionTime(((DateFormat) dateFormat.clone()).parse(znull(req.getParameter("transaction_time"))));
            paymentRecord.setTransactionId(znull(req.getParameter("transaction_id")));
            paymentRecord.setProductCode(znull(req.getParameter("product_code")));
            paymentRecord.setProductOption(znull(req.getParameter("product_option")));
            // A missing or non-numeric amount throws NumberFormatException, which is caught below;
            // the check then also rejects an amount of 0.
            paymentRecord.setAmount(Integer.parseInt(znull(req.getParameter("amount"))));
            paymentRecord.setCurrency(znull(req.getParameter("currency")));
            paymentRecord.setPaymentSystem(znull(req.getParameter("payment_system")));
            paymentRecord.setExtraAttributes(znull(req.getParameter("extra_attributes")));

            // проверка на заполненность не совсем полная, можно еще засунуть на проверку разные типы
            if (paymentRecord.getUserId() != null &&
                    paymentRecord.getTransactionId() != null &&
                    paymentRecord.getProductCode() != null &&
                    paymentRecord.getAmount() != 0) {
                // Required are uid, transaction_id, product_code, a non-zero amount and a
                // parseable time; currency, product_option, payment_system and extra_attributes
                // may be blank.
                errCode = OdnoklassnikiResult.OK;
            } else {
                errCode = OdnoklassnikiResult.CALLBACK_INVALID_PAYMENT;
            }
        } catch (Exception e) {
            logger.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u0447\u0442\u0435\u043d\u0438\u044f \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u043e\u0432 \u043f\u043b\u0430\u0442\u0435\u0436\u0430", e);
            errCode = OdnoklassnikiResult.CALLBACK_INVALID_PAYMENT;
        }

        // Any failure logs the partly filled record and throws, so an incomplete record never
        // reaches the processor.
        if (errCode != OdnoklassnikiResult.OK) {
            // выводим все, для отладки
            logger.warn(paymentRecord.toString());

            throw new OdnoklassnikiException(errCode);
        }

        return paymentRecord;
    }

    /**
     * Отправляет ответ соцсети
     *
     * @param callbackResult код возврата
     * @param resp           ответ HTTP сервиса
     */
    private void send(OdnoklassnikiResult callbackResult, HttpServletResponse resp) {
        resp.setContentType("application/xml");

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        // OK yields a callbacks_payment_response whose body is true; any other code yields an
        // error_response.
        if (callbackResult == OdnoklassnikiResult.OK) {
            xml += "<callbacks_payment_response xmlns=\"http://api.forticom.com/1.0/\">\n" +
                    "true\n" +
                    "</callbacks_payment_response>";
        } else {
            // Example: PARAM_SIGNATURE gives error_code 104, error_msg "PARAM_SIGNATURE: Invalid
            // signature" and header invocation-error 104. The header is set before the body is
            // written, so it goes out with the response.
            xml += "<ns2:error_response xmlns:ns2=\"http://api.forticom.com/1.0/\">\n" +
                    "<error_code>" + callbackResult.code + "</error_code>\n" +
                    "<error_msg>" + callbackResult + ": " + callbackResult.message + "</error_msg>\n" +
                    "</ns2:error_response>";

            //поддержка расширенного протокола
            resp.setHeader("invocation-error", Integer.toString(callbackResult.code));
        }

        // The full reply is logged before writing, so it appears in the payment log even if
        // writing fails.
        logger.info(xml);
        try {
            // Write failures are only logged; handle still marks the request handled.
            resp.getWriter().print(xml);
        } catch (Exception e) {
            logError(e);
        }
    }

    private void logError(Exception e) {
        logger.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0435 \u043e\u0442\u0432\u0435\u0442\u0430 '\u041e\u0434\u043d\u043e\u043a\u043b\u0430\u0441\u0441\u043d\u0438\u043a\u0430\u043c'", e);
    }

    /**
     * Trims the value and maps blank to null: " 42 " gives "42", "   " gives null, and null stays
     * null.
     */
    private String znull(String value) {
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }
}

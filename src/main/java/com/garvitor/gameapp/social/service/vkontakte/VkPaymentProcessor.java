package com.garvitor.gameapp.social.service.vkontakte;

import java.util.Map;

/**
 * Обработчик платежной системы
 */
public interface VkPaymentProcessor {
    /**
     * Обработка запроса на покупку товара
     *
     * @return результат обработки, должен включать в себя json без обрамления {"response",...}
     */
    Map<String, Object> handleGetItem(VkPaymentRecord paymentRecord) throws VkPaymentHandleException;

    /**
     * Обработка изменения статуса заказа
     *
     * @return результат обработки, должен включать в себя json без обрамления {"response",...}
     */
    Map<String, Object> handleOrderStatusChange(VkPaymentRecord paymentRecord) throws VkPaymentHandleException;

    /**
     * Обработка запроса информации о подписке
     *
     * @return результат обработки, должен включать в себя json без обрамления {"response",...}
     */
    Map<String, Object> handleGetSubscription(VkPaymentRecord paymentRecord) throws VkPaymentHandleException;

    /**
     * Обработка изменения статуса подписки
     *
     * @return результат обработки, должен включать в себя json без обрамления {"response",...}
     */
    Map<String, Object> handleSubscriptionStatusChange(VkPaymentRecord paymentRecord) throws VkPaymentHandleException;
}

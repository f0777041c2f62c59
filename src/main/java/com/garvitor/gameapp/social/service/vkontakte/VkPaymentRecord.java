/*
 * Mutable holder of one VK payment notification's fields, given to each method of the game's
 * VkPaymentProcessor and logged through toString. Each NotificationType value comes paired with a
 * _test counterpart. Every field stays null or 0 until its setter is called.
 */
package com.garvitor.gameapp.social.service.vkontakte;

import java.util.Date;

/**
 * Запрос платежа ВКонтакте
 */
public class VkPaymentRecord {

    /**
     * Constant names are lower-case with underscores, the same spelling as the notification types
     * the game processor logs.
     */
    public enum NotificationType {
        get_item, get_item_test, order_status_change, order_status_change_test,
        get_subscription, get_subscription_test, subscription_status_change, subscription_status_change_test
    }

    /**
     * Статус подписки
     */
    public enum Status {
        chargeable, active, cancelled
    }

    /**
     * Причина отмены подписки
     */
    public enum CancelReason {
        user_decision, app_decision, payment_fail, unknown
    }

    private int appId;
    private String item;
    private String lang;
    /**
     * Null until set, unlike the int fields, which default to 0.
     */
    private NotificationType notificationType;
    /**
     * VK user ids are held as int here, not as strings.
     */
    private int userId;
    private int receiverId;
    /**
     * The game processor echoes this id back as order_id, next to its own app_order_id.
     */
    private long orderId;
    /**
     * Stored and returned as the same Date object, not a copy.
     */
    private Date date;
    /**
     * A plain string, so any status text is kept as sent, even one outside the Status constants.
     */
    private String status;
    private String itemId;
    private String itemTitle;
    /**
     * The request's signature as received. toString includes it, so it appears in the payment log.
     */
    private String sig;
    /**
     * An int price in whatever unit the network sends; the game answers get_item with its own
     * price from its catalogue.
     */
    private int itemPrice;
    /**
     * A plain string, so a reason outside the CancelReason constants is kept unchanged.
     */
    private String cancelReason;
    /**
     * An int flag as sent; 0 when absent.
     */
    private int pendingCancel;
    private int subscriptionId;

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * The product code the game looks up in its catalogue for get_item; unknown codes are refused
     * there.
     */
    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public int getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(int itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public int getPendingCancel() {
        return pendingCancel;
    }

    public void setPendingCancel(int pendingCancel) {
        this.pendingCancel = pendingCancel;
    }

    public int getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * Prints all sixteen fields, null ones as "null".
     */
    @Override
    public String toString() {
        return "VkPaymentRecord{" +
                "appId=" + appId +
                ", item=" + item +
                ", lang=" + lang +
                ", notificationType=" + notificationType +
                ", userId=" + userId +
                ", receiverId=" + receiverId +
                ", orderId=" + orderId +
                ", date=" + date +
                ", status=" + status +
                ", itemId=" + itemId +
                ", itemTitle=" + itemTitle +
                ", sig=" + sig +
                ", itemPrice=" + itemPrice +
                ", cancelReason=" + cancelReason +
                ", pendingCancel=" + pendingCancel +
                ", subscriptionId=" + subscriptionId +
                '}';
    }
}

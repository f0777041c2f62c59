package com.garvitor.gameapp.social.service.vkontakte;

import com.garvitor.common.utils.AppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Подписка для метода VkApi.getUserSubscriptions
 */
public class UserSubscription {

    public int id;// Идентификатор подписки в приложении.
    public String item_id;// Внутренний номер товара, соответствующего подписке.
    public VkPaymentRecord.Status status;// Статус подписки.
    public int price;// Стоимость подписки в голосах.
    public int period;// Длительность расчетного периода в днях.
    public int create_time;// UNIX-время оформления подписки.
    public int update_time;// UNIX-время последней операции с подпиской.
    public int period_start_time;// UNIX-время начала текущего расчетного периода.
    public int next_bill_time;// UNIX-время оплаты следующего расчетного периода.
    public int trial_expire_time;// UNIX-время окончания пробного периода.
    public boolean pending_cancel;// true – подписка отменена и будет закрыта по окончании расчетного периода.
    public VkPaymentRecord.CancelReason cancel_reason;// Причина отмены подписки.
    public boolean test_mode;// true – подписка тестовая, false – подписка реальная.

    @Override
    public String toString() {
        // The time fields hold UNIX seconds and are formatted as dates so the log stays readable.
        return "UserSubscription{" +
                "id=" + id +
                ", item_id=" + item_id +
                ", status=" + status +
                ", price=" + price +
                ", period=" + period +
                ", create_time=" + AppUtils.formatDateInSeconds(create_time) +
                ", update_time=" + AppUtils.formatDateInSeconds(update_time) +
                ", period_start_time=" + AppUtils.formatDateInSeconds(period_start_time) +
                ", next_bill_time=" + AppUtils.formatDateInSeconds(next_bill_time) +
                ", trial_expire_time=" + AppUtils.formatDateInSeconds(trial_expire_time) +
                ", pending_cancel=" + pending_cancel +
                ", cancel_reason=" + cancel_reason +
                ", test_mode=" + test_mode +
                '}';
    }

    /**
     * Возвращает true если подписка активна
     */
    public boolean isSubscriptionActive() {
        // Only the active status counts. pending_cancel and trial_expire_time are not looked at,
        // so a subscription cancelled for the end of its period still reads as active.
        return status == VkPaymentRecord.Status.active;
    }

    /**
     * Отдает время окончания подписки в секундах
     */
    public int getSubscriptionExpireTime() {
        // Counts only from the start of the current billing period. The period is in days and
        // becomes seconds, e.g. period 30 adds 2,592,000 seconds to period_start_time.
        return period_start_time + (int) TimeUnit.DAYS.toSeconds(period);
    }
}

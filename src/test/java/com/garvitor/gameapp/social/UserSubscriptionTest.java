package com.garvitor.gameapp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvitor.gameapp.social.service.vkontakte.UserSubscriptions;
import com.garvitor.gameapp.social.service.vkontakte.VkPaymentRecord;
import com.google.gson.Gson;

import org.junit.Test;

public class UserSubscriptionTest {

    @Test
    public void subscriptionsReadFromVkJson() {
        UserSubscriptions subscriptions = new Gson().fromJson("{\"count\":2,\"items\":["
                + "{\"id\":1,\"item_id\":\"vip\",\"status\":\"active\",\"price\":10,\"period\":30,"
                + "\"period_start_time\":1700000000,\"pending_cancel\":true,\"test_mode\":false},"
                + "{\"id\":2,\"status\":\"cancelled\",\"period\":7,\"period_start_time\":1700000000,"
                + "\"cancel_reason\":\"payment_fail\"}]}", UserSubscriptions.class);
        assertEquals(2, subscriptions.count);
        assertTrue(subscriptions.items[0].isSubscriptionActive());
        assertEquals(1700000000 + 30 * 86400, subscriptions.items[0].getSubscriptionExpireTime());
        assertFalse(subscriptions.items[1].isSubscriptionActive());
        assertEquals(VkPaymentRecord.CancelReason.payment_fail, subscriptions.items[1].cancel_reason);
        assertEquals(1700000000 + 7 * 86400, subscriptions.items[1].getSubscriptionExpireTime());
    }
}

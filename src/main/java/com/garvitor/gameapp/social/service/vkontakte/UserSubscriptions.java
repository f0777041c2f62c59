/*
 * Holds a user-subscriptions result: a total count plus the subscription array. The array starts
 * empty rather than null, so toString prints [] when no items were set.
 */
package com.garvitor.gameapp.social.service.vkontakte;

import java.util.Arrays;

/**
 * Ответ VkApi.getUserSubscriptions
 */
public class UserSubscriptions {
    public int count;// Общее количество подписок.
    public UserSubscription[] items = new UserSubscription[0];// Информация о каждой подписке.

    @Override
    public String toString() {
        return "UserSubscriptions{" +
                "count=" + count +
                ", items=" + Arrays.toString(items) +
                '}';
    }

}

/*
 * Contract for one social network: its id, checks of an auth key or a signature, and sends that
 * report success as booleans.
 */
package com.garvitor.gameapp.social;

/**
 * Calls of a social network's API.
 */
public interface ISocialService {

    SocialServiceId getSocialId();

    boolean checkKey(Object userId, String authKey);

    boolean checkSig(Object bean, String sig);

    boolean sendMessage(Object socialUserId, String message);

    boolean sendNotification(Object socialUserId, String message);

    boolean setUserLevel(Object socialUserId, int level);
}

package com.garvitor.gameapp.social.service;

/**
 * Turns a social user id into the string the network's API takes.
 */
public class SocialUserIdMap {

    public String mapToStringId(Object socialUserId) {
        return String.valueOf(socialUserId);
    }
}

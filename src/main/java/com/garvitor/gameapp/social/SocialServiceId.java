package com.garvitor.gameapp.social;

/**
 * Names a social network.
 */
public interface SocialServiceId {
}

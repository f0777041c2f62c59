/*
 * Holds the VK application's id and signing secret. The server example fills both from its
 * settings before handing the service to the VK payment callback handler.
 */
package com.garvitor.gameapp.social.service;

/**
 * Настройки приложения ВКонтакте
 */
public class VkontakteService {

    /**
     * Идентификатор приложения
     */
    private String appId;

    /**
     * Сикрет приложения (для подписи)
     */
    private String authSecret;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public void setAuthSecret(String authSecret) {
        this.authSecret = authSecret;
    }
}

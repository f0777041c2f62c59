/*
 * User profile contract that adds a readable and settable Locale to IUser.
 */
package com.garvitor.gameapp.common;

import com.garvitor.sessions.IUser;

import java.util.Locale;

public interface LocalizedUserProfile extends IUser {
    Locale getLocale();

    void setLocale(Locale locale);
}

package com.garvitor.gameapp.common;

import com.garvitor.sessions.IUser;

/**
 * A session user (IUser) whose locale can be read and replaced.
 */
public interface LocalizedUserProfile extends IUser {
    Locale getLocale();

    void setLocale(Locale locale);
}

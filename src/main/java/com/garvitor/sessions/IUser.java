package com.garvitor.sessions;

/**
 * A user of a game session.
 */
public interface IUser {
}

/*
 * Names the Facebook and Odnoklassniki networks as social service ids.
 */
package com.garvitor.gameapp.social;

public enum SocialServiceEnum implements SocialServiceId {
    facebook, odnoklassniki
}

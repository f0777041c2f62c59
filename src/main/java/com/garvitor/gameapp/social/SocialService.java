package com.garvitor.gameapp.social;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocialService {
    /**
     * The payment log of the social networks' payment handlers.
     */
    public static final Logger PAYMENT_LOGGER = LoggerFactory.getLogger("PAYMENT");
}

/*
 * Variant of OdnoklassnikiService whose checkKey and checkSig accept any input. Each call logs an
 * error-level notice and returns true, so no key or signature is verified. Everything else is
 * inherited.
 */
package com.garvitor.gameapp.social.service.odnoklassniki;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OdnoklassnikiDevService extends OdnoklassnikiService {

    private static final Logger log = LoggerFactory.getLogger(OdnoklassnikiDevService.class);

    @Override
    public boolean checkKey(Object socialUserId, String authKey) {
        log.error("Use OdnoklassnikiDevService! checkKey() always TRUE");
        return true;
    }

    @Override
    public boolean checkSig(Object bean, String sig) {
        log.error("Use OdnoklassnikiDevService! checkSig() always TRUE");
        return true;
    }
}

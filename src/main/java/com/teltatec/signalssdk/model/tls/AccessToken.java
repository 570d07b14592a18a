/*
 * Holds one token string, readable through getToken; nothing shown assigns it.
 */
package com.teltatec.signalssdk.model.tls;

public class AccessToken {

    private String token;

    public String getToken() {
        return token;
    }
}

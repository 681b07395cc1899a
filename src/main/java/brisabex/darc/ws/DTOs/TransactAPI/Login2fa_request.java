/*
 * Data sent to Login2fa: licence, username, password and the token2fa string.
 */
package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

@Keep
public class Login2fa_request {
    public String licence;
    public String username;
    public String password;
    public String token2fa;
}

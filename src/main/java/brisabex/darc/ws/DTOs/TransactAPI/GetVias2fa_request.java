/*
 * Data sent to GetVias2fa: licence, username and password, as public fields.
 */
package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

@Keep
public class GetVias2fa_request {
    public String licence;
    public String username;
    public String password;
}

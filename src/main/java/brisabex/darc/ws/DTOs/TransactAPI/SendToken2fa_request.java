/*
 * Data sent to SendToken2fa: licence, username, password and one via.
 */
package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

@Keep
public class SendToken2fa_request {
    public String licence;
    public String username;
    public String password;
    public String via;
}

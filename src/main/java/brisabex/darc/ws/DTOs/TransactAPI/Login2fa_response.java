/*
 * Reply of Login2fa, holding only the common rc and msg.
 */
package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

@Keep
public class Login2fa_response extends Basic_response {}

/*
 * Data holder for a registration reply: numeric code rc and message.
 */
package brisabex.darc.ws;

import androidx.annotation.Keep;

@Keep
public class Teletrabajo$RegistraResponse {
  public int rc;
  public String msg;
}

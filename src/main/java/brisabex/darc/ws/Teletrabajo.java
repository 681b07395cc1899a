/*
 * Data holders of the telework registration: the request and its reply.
 */
package brisabex.darc.ws;

import androidx.annotation.Keep;

import java.util.Date;

public class Teletrabajo {
  /*
   * Plain data holder for a registration request: an action, a coordinate with its precision, a UTC
   * timestamp and address parts.
   */
  @Keep
  public static class RegistraRequest {
    public String accion;
    public double lat;
    public double lon;
    public double precision;
    public Date fechaHoraUtc;
    public String address;
    public String knownName;
    public String city;
    public String state;
    public String country;
    public String postalCode;
  }

  /*
   * Data holder for a registration reply: numeric code rc and message.
   */
  @Keep
  public static class RegistraResponse {
    public int rc;
    public String msg;
  }
}

/*
 * Plain data holder for a registration request: an action, a coordinate with its precision, a UTC
 * timestamp and address parts.
 */
package brisabex.darc.ws;

import androidx.annotation.Keep;

import java.util.Date;

@Keep
public class Teletrabajo$RegistraRequest {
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

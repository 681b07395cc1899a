/*
 * Reply of GetVias2fa: the common rc and msg, plus vias.
 */
package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class GetVias2fa_response extends Basic_response {
    public List<String> vias;
}

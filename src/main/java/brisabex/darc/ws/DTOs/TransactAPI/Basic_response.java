package brisabex.darc.ws.DTOs.TransactAPI;

import androidx.annotation.Keep;

/* Respuesta comun de la API de transacciones: codigo rc (0 = exito) y mensaje */
@Keep
public class Basic_response {
    public int rc;
    public String msg;
}

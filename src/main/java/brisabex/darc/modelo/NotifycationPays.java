/*
 * Row model for payment notifications: the constructor registers the class with TableModel under
 * table name NotifycationPays and primary key id, and the public fields carry each row's values.
 */
package brisabex.darc.modelo;

import database.TableModel;

import androidx.annotation.Keep;

@Keep
public class NotifycationPays extends TableModel {
    public long id;
    public String Banco;
    public String Referencia;
    public String Informacion;
    public String fechaNotificacion;
    public String fechaDeposito;
    public double Monto;
    public String estado;
    public String toack;

    /**
     * Se llama al constructor de su padre
     */
    public NotifycationPays() {
        super(NotifycationPays.class);
        super.SetTableName("NotifycationPays");
        super.SetPrimaryKey("id");
    }
}

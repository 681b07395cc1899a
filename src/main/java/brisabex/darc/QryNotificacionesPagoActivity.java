/*
 * Lets the user pick a date range, download payment notifications for it, store them in the local
 * NotifycationPays table and browse them in a SelectOptionView. Both date fields start at today's
 * date in dd/MM/yyyy form, and each has a button opening a DatePickerDialog that writes the picked
 * date back. The query button runs a BackgroundTask: its pre hook shows the progress bar, its
 * background hook fetches through SoapClient and replaces the table contents, and its
 * post hook shows the table and restores the button. Selecting a row reads that notification back
 * and either opens AceptarTyCCompraActivity or explains its status in a dialog.
 */
package brisabex.darc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.util.BackgroundTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import brisabex.darc.modelo.NotifycationPays;
import brisabex.saldopag0.R;

import sqlview.Database;
import sqlview.RowSelectedListener;
import sqlview.SelectOptionView;

public class QryNotificacionesPagoActivity extends Activity {

	SelectOptionView selectOption;

	/**
	 * Sets both range fields to today's date, so the default range starts and ends on the same
	 * day.
	 */
	private void initDates(){
		Date dt = new Date();
	    String endDate = new SimpleDateFormat("dd/MM/yyyy").format(dt);
	    String endDate2 = new SimpleDateFormat("dd/MM/yyyy").format(dt);
	    ((TextView)findViewById(R.id.f1ET)).setText(endDate);
	    ((TextView)findViewById(R.id.f2ET)).setText(endDate2);
	}

    /**
     * DatePicker months are zero-based, hence month + 1; day and month are not zero-padded, so day
     * 5 with month index 2 writes "5/3/" and the year, which the dd/MM/yyyy parser still reads.
     */
    private static void setFirstDate(final TextView textview,  DatePicker view, int year, int month, int day){
    	textview.setText(day + "/" + (month + 1) + "/" + year);
    }	
	/**
	 * Opens the picker at the current date rather than at the date already in the field.
	 */
	private void pickFirstDate( final TextView textview, View v ){
	    final Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH);
			new DatePickerDialog(QryNotificacionesPagoActivity.this, 
					(view, y, m, d) -> { setFirstDate( textview, view,  y, m, d); },
					year, month, day).show();
	}

	/**
	 * Same formatting as setFirstDate, writing the end of the range.
	 */
	private static void setSecondDate(final TextView textview,  DatePicker view, int year, int month, int day){
    	textview.setText(day + "/" + (month + 1) + "/" + year);
    }	
	private void pickSecondDate( final TextView textview, View v ){
	    final Calendar c = Calendar.getInstance();
	    int year = c.get(Calendar.YEAR);
	    int month = c.get(Calendar.MONTH);
	    int day = c.get(Calendar.DAY_OF_MONTH);
			new DatePickerDialog(QryNotificacionesPagoActivity.this, 
					(view, y, m, d) -> { setSecondDate( textview, view,  y, m, d); },
					year, month, day).show();
	}	
	
	/**
	 * Always true, so OnClick_ConsultaTransacciones never returns early here.
	 */
	private boolean canQuery(){
		return true;
	}
	public void OnClick_ConsultaTransacciones(View v){
		if(!canQuery()){
			return;
		}
        new BackgroundTask(){
            @Override
            protected Object doInBackground(Object[] objects) {
                try{
                    String strf1 = ((TextView)findViewById(R.id.f1ET)).getText().toString();
                    // Field text that doesn't fit dd/MM/yyyy makes parse throw, which the outer
                    // catch logs before returning null.
                    Date f1 = new SimpleDateFormat("dd/MM/yyyy").parse(strf1);
                    String strf2 = ((TextView)findViewById(R.id.f2ET)).getText().toString();
                    Date f2 = new SimpleDateFormat("dd/MM/yyyy").parse(strf2);
                    
                    SoapClient.NotificationsResponse res = new SoapClient().fetchNotifications(f1, f2);

                    // These null checks throw so the failure lands in the catch below and the
                    // method returns null, which onPostExecute reads as failure; the table is
                    // cleared only after this point, so a failed fetch keeps the previous rows.
                    if( res == null ) throw new Exception("the call to ws.GetNotificationPays returns res==null");
                    if( res.notifications == null ) throw new Exception("the call to ws.GetNotificationPays returns res.tabla==null rc:"+res.returnCode+" res.msg:"+res.message);
                                   
                    // delete table
                    Database db = new Database();
                    // Each statement has its own catch, so a failed delete still lets VACUUM run,
                    // and neither failure stops the inserts.
                    try{
                        db.execSQL("delete from NotifycationPays");
                    }catch(Exception e){
                        Log.d("brisabex.QryNotificaciones", "Exception execSQL "+e.getMessage() );
                    }
                    
                    try{
                        db.execSQL("VACUUM;");
                    }catch(Exception e){
                        Log.d("brisabex.QryNotificaciones", "Exception execSQL "+e.getMessage() );
                    }
                    db.close();
                    
                    // One NotifycationPays object is reused: every field is overwritten before
                    // each Insert, and a failed Insert is only logged so later rows are still
                    // tried.
                    NotifycationPays np = new NotifycationPays();
                    for(SoapClient.DepositNotification rn : res.notifications){
                        np.Banco = rn.bank;
                        np.estado = rn.status;
                        np.fechaDeposito = rn.depositDate;
                        np.fechaNotificacion = rn.notificationDate;
                        np.id = rn.id;
                        np.Informacion = rn.info;
                        np.Monto = rn.amount;
                        np.Referencia = rn.reference;
                        np.toack = rn.pendingAck;
                        Log.d("brisabex.QryNotificaciones", "Intentando agregar registro" );
                        if(!np.Insert()){
                            Log.d("brisabex.QryNotificaciones", "Error agregando registro en NotifycationPays");
                        }
                    }
                    // A non-null result tells onPostExecute to show the table.
                    return res;
                } catch ( Exception e ){
                    Log.d("brisabex.QryNotificaciones", "Exception "+e.getMessage() );
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object res) {
                super.onPostExecute(res);
                // On null only the loading state is reset and the table view is left as it was.
                if( res != null ){
                    selectOption.showQuery("select id '   ID   ', fechaDeposito ' FechaDeposito ',  Banco '        Banco        ', Monto '  Monto  ', Referencia '          Referencia          ', estado '          Estado          ', Informacion '                Informacion                ', toack '  Aceptar ' from NotifycationPays",
                            new RowSelectedListener(){
                                @Override
                                public void onRowSelected(String[] args) {
                                    // args[0] is the id, the first column of the select above,
                                    // which is why it can be parsed as a number.
                                    final  String pnid = args[0];
                                    NotifycationPays np = new NotifycationPays();
                                    np.id = Long.parseLong(pnid);
                                    np.Read();
                                    // A non-empty toack opens the acceptance screen with the id as
                                    // an int extra; FLAG_ACTIVITY_CLEAR_TOP clears activities
                                    // above an existing instance of it.
                                    if( np.toack.length() > 0 ){
                                        Intent i = new Intent( getApplicationContext(), AceptarTyCCompraActivity.class);
                                        i.putExtra("pnid", Integer.parseInt(pnid) );
                                        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                        startActivity(i);
                                    }else{
                                        String message;
                                        // AUTORIZADA gets a fixed message; any other status is
                                        // shown together with its Informacion text.
                                        if( np.estado.equals("AUTORIZADA") ){
                                            message = "Esta transacci\u00f3n ya ha sido autorizada y procesada previamente";
                                        }else{
                                            message = "La notificaci\u00f3n de pago, esta en estado de "+np.estado+" y tiene como informaci\u00f3n: "+np.Informacion;
                                        }

                                        AlertDialog.Builder dlg = new AlertDialog.Builder(QryNotificacionesPagoActivity.this);
                                        dlg.setTitle("Informaci\u00f3n");
                                        dlg.setMessage(message);
                                        dlg.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dlg.show();
                                    }
                                }
                            });
                }
                // Runs whether or not res is null, pairing with setLoading(true) in onPreExecute
                // so the button comes back after failures too.
                setLoading(false);
            }
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setLoading(true);
            }
        }.execute(this);
    }
	
	/**
	 * Swaps the query button and the progress bar so only one of them is visible at a time.
	 */
	public void setLoading( Boolean isLoading ){
		if( isLoading ){
			findViewById( R.id.consulta_transacciones ).setVisibility(View.GONE); 
			findViewById( R.id.progressBar1 ).setVisibility( View.VISIBLE );
		}
		else{
			findViewById( R.id.progressBar1 ).setVisibility( View.GONE );
			findViewById( R.id.consulta_transacciones ).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qry_notificaciones_pago);
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		RelativeLayout gview = (RelativeLayout) findViewById(R.id.gview);
		// The result view is built in code, given an id and added to gview.
		selectOption = new SelectOptionView(this);
		selectOption.setId(R.id.selectoption_id);
		gview.addView(selectOption);
		// initStorage runs here, before the query button can be pressed.
		ATRecargaApp.getInstance().initStorage();

		final TextView f1 = (TextView) findViewById(R.id.f1ET);
		Button f1b = (Button)findViewById(R.id.buttonDatePicker1);
		f1b.setOnClickListener((view) -> pickFirstDate(f1,view) );

		final TextView f2 = (TextView) findViewById(R.id.f2ET);
		Button f2b = (Button)findViewById(R.id.buttonDatePicker2);
		f2b.setOnClickListener((view)->pickSecondDate(f2,view));

		initDates();
	}
	

}

/*
 * Exercises the menu screens: MainActivity's click handlers, the Main3Activity icon grid, the
 * telework menu, the PruebasActivity button and the first-recharge screen. Navigation is checked
 * through next(), which takes the last intent an activity started. Balances fetched from the
 * server come back in a dialog list, a status text or a log entry, depending on the screen.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brisabex.saldopag0.R;

public class MainMenusTest extends AppTest {
    /**
     * Removes the recorded intent, so each click is checked against the activity it started; with
     * none recorded it throws NullPointerException.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainMenuShowsPlatformBalanceAndOpensScreens() throws Exception {
        login(100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The handlers are called directly with a null View.
        activity.OnClickGetBalance(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.BalancesListView);
        // The first dialog row carries the platform balance, equal to the 100 given to login.
        MainActivity.CarrierBalance row = (MainActivity.CarrierBalance) list.getAdapter().getItem(0);
        assertEquals(100, row.balance, 0.001);
        activity.OnClickRecarga(null);
        assertEquals(CarriersListActivity.class.getName(), next(activity));
        activity.OnClickGetTransactions(null);
        assertEquals(TransactionsActivity.class.getName(), next(activity));

        // With a wrong password the balance request fails; the status text starts with
        // "obteniendo" while waiting, then reports "Cuenta invalida".
        ATRecargaApp.getInstance().password = "otra";
        activity.OnClickGetBalance(null);
        TextView status = activity.findViewById(R.id.balanceTextView);
        waitFor(() -> !status.getText().toString().startsWith("obteniendo"));
        assertTrue(status.getText().toString(), status.getText().toString().contains("Cuenta invalida"));
    }

    @Test
    public void iconMenuOpensTheScreenOfEachIcon() throws Exception {
        login(40);
        Main3Activity activity = Robolectric.buildActivity(Main3Activity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        // Grid positions map to screens: 0 opens the carriers, 3 the transactions and 1 the
        // balance dialog; the view passed is null, so only the position is exercised.
        grid.performItemClick(null, 0, 0);
        assertEquals(CarriersListActivity.class.getName(), next(activity));
        grid.performItemClick(null, 3, 3);
        assertEquals(TransactionsActivity.class.getName(), next(activity));
        grid.performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.BalancesListView);
        assertEquals(40, ((Main3Activity.BalanceTask.CarrierBalance) list.getAdapter().getItem(0)).balance, 0.001);
    }

    @Test
    public void teleworkMenuOpensPaymentsAndCheckIn() {
        // No login is done because the test only checks which activities the buttons start.
        MainTeletrabajoActivity activity = Robolectric.buildActivity(MainTeletrabajoActivity.class).setup().get();
        activity.findViewById(R.id.menu_item_pagos_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(activity));
        activity.findViewById(R.id.menu_item_registro_entrada_salida).performClick();
        assertEquals(TestGps.class.getName(), next(activity));
    }

    @Test
    public void testScreenButtonLogsTheBalance() throws Exception {
        login(75);
        PruebasActivity activity = Robolectric.buildActivity(PruebasActivity.class).setup().get();
        // The button is found by its label "Aceptar".
        NotificationsTest.button(activity.getWindow().getDecorView(), "Aceptar").performClick();
        // The balance is logged under the tag "brisabex pruebas", and the first entry must contain
        // 75.
        waitFor(() -> !ShadowLog.getLogsForTag("brisabex pruebas").isEmpty());
        String logged = ShadowLog.getLogsForTag("brisabex pruebas").get(0).msg;
        assertTrue(logged, logged.contains("75"));
    }

    @Test
    public void firstRechargeTakesTenDigitsAndReportsTheAnswer() throws Exception {
        login(0);
        PrimeraRecargaActivity activity = Robolectric.buildActivity(PrimeraRecargaActivity.class).setup().get();
        android.widget.EditText number = activity.findViewById(R.id.accountEditText);
        // Nine digits, and then ten characters that include a letter, are both rejected without a
        // dialog; only ten digits send the request.
        number.setText("551234567");
        activity.findViewById(R.id.gotoRecargaImageButton).performClick();
        number.setText("55123456a7");
        activity.findViewById(R.id.gotoRecargaImageButton).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        number.setText("5512345678");
        activity.findViewById(R.id.gotoRecargaImageButton).performClick();
        // The button hides while the request runs and is visible again once the answer dialog
        // appears.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.gotoRecargaImageButton).getVisibility());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.gotoRecargaImageButton).getVisibility());
    }
}

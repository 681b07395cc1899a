package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import brisabex.saldopag0.R;

public class MainMenusTest extends AppTest {
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void mainMenuShowsPlatformBalanceAndOpensScreens() throws Exception {
        login(100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.OnClickGetBalance(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.BalancesListView);
        MainActivity.CarrierBalance row = (MainActivity.CarrierBalance) list.getAdapter().getItem(0);
        assertEquals(100, row.balance, 0.001);
        activity.OnClickRecarga(null);
        assertEquals(CarriersListActivity.class.getName(), next(activity));
        activity.OnClickGetTransactions(null);
        assertEquals(TransactionsActivity.class.getName(), next(activity));
    }

    @Test
    public void iconMenuOpensTheScreenOfEachIcon() throws Exception {
        login(0);
        Main3Activity activity = Robolectric.buildActivity(Main3Activity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        assertEquals(CarriersListActivity.class.getName(), next(activity));
        grid.performItemClick(null, 3, 3);
        assertEquals(TransactionsActivity.class.getName(), next(activity));
    }

    @Test
    public void teleworkMenuOpensPaymentsAndCheckIn() {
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
        NotificationsTest.button(activity.getWindow().getDecorView(), "Aceptar").performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("brisabex pruebas").isEmpty());
        String logged = ShadowLog.getLogsForTag("brisabex pruebas").get(0).msg;
        assertTrue(logged, logged.contains("75"));
    }
}

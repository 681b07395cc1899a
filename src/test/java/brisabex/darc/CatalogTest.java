/*
 * Drives the catalog screens under Robolectric after login(0) and LoginActivity.loadCatalogs(). It
 * covers four paths: carrier list to SKU tabs to sale, the checkbox-filtered product list used
 * when carriersPacks is null, the service search, and screens fed with empty or missing catalogs.
 * Each test reads the shared ATRecargaApp singleton, so loadCatalogs must succeed before any
 * screen is built. Screens are chained by taking the intent one activity recorded with
 * getNextStartedActivity and building the next activity from it. The chosen product is checked
 * through app.selectedSku before the started DoTransactActivity intent.
 */
package brisabex.darc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import brisabex.saldopag0.R;

public class CatalogTest extends AppTest {
    @Test
    public void carrierTabsAndSkuListLeadToTheSale() throws Exception {
        login(0);
        assertTrue(LoginActivity.loadCatalogs());
        CarriersListActivity carriers = Robolectric.buildActivity(CarriersListActivity.class).setup().get();
        ListView list = carriers.findViewById(R.id.carrierlistView);
        // Finds the row position of the operator with id 1 instead of relying on adapter order; if
        // several rows share the id, the last one wins.
        int telcel = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Operator) list.getAdapter().getItem(i)).id == 1) telcel = i;
        }
        // The click goes to the inflated row view, and the SKU screen receives operator_id as the
        // string "1", not an int.
        list.getAdapter().getView(telcel, null, list).performClick();
        Intent skus = shadowOf(carriers).getNextStartedActivity();
        assertEquals("1", skus.getStringExtra("operator_id"));

        SkusListActivity activity = Robolectric.buildActivity(SkusListActivity.class, skus).setup().get();
        // Idling the main looper lets work posted during setup finish before the tabs and list are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Two tabs, the second labelled Paquetes; the list shown first holds two SKUs for this
        // operator.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Paquetes", tabs.getTabAt(1).getText().toString());
        ListView skuList = activity.findViewById(R.id.commonListView);
        assertEquals(2, skuList.getAdapter().getCount());
        android.view.View row = skuList.getAdapter().getView(1, null, skuList);
        assertEquals("T50", ((TextView) row.findViewById(R.id.sku)).getText().toString());
        // performItemClick at position 1 picks the same row that showed T50, so selectedSku must
        // be that product before DoTransactActivity is started.
        skuList.performItemClick(row, 1, 1);
        assertEquals("T50", ATRecargaApp.getInstance().selectedSku.sku);
        assertEquals(DoTransactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPacksTheProductListFiltersByCheckbox() throws Exception {
        login(0);
        assertTrue(LoginActivity.loadCatalogs());
        // With carriersPacks cleared, the test takes the intent SkusListActivity started and opens
        // ProductListActivity with it.
        ATRecargaApp.getInstance().carriersPacks = null;
        Intent skus = new Intent().putExtra("operator_id", "1").putExtra("drawable_id", R.drawable.telcel);
        SkusListActivity carrier = Robolectric.buildActivity(SkusListActivity.class, skus).setup().get();
        Intent next = shadowOf(carrier).getNextStartedActivity();
        ProductListActivity activity = Robolectric.buildActivity(ProductListActivity.class, next).setup().get();
        // The operator image comes from the drawable_id extra carried through the intent chain.
        assertEquals(R.drawable.telcel, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        ListView list = activity.findViewById(R.id.productsListView);
        // The list grows as checkboxes are ticked: 0 rows with none, 2 after checkbox_ta, 3 once
        // checkbox_paquete is added, so row index 2 is the pack PA50.
        assertEquals(0, list.getAdapter().getCount());
        activity.findViewById(R.id.checkbox_ta).performClick();
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.checkbox_paquete).performClick();
        assertEquals(3, list.getAdapter().getCount());
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("PA50", ATRecargaApp.getInstance().selectedSku.sku);
        assertEquals(DoTransactActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceSearchListsPacksByName() throws Exception {
        login(0);
        assertTrue(LoginActivity.loadCatalogs());
        SelectServiceActivity activity = Robolectric.buildActivity(SelectServiceActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.inputSearch);
        ListView list = activity.findViewById(R.id.servicios_list_view);
        // With no search text both service packs are listed; typing MOVI leaves one, so the filter
        // runs as the text changes.
        assertEquals(2, list.getAdapter().getCount());
        search.setText("MOVI");
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("MINT100", ATRecargaApp.getInstance().selectedSku.sku);
        // The chosen pack belongs to operator 2, passed on as a string extra.
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("operator_id"));
        // A second instance checks that its rows are inflated with that new activity as context.
        SelectServiceActivity again = Robolectric.buildActivity(SelectServiceActivity.class).setup().get();
        ListView rows = again.findViewById(R.id.servicios_list_view);
        assertSame(again, rows.getAdapter().getView(0, null, rows).getContext());
    }

    @Test
    public void catalogsWithoutDataStillLoadAndShow() throws Exception {
        login(0);
        ATRecargaApp app = ATRecargaApp.getInstance();
        // With a wrong stored password, loadCatalogs still returns true but leaves zero carriers.
        app.password = "otra";
        assertTrue(LoginActivity.loadCatalogs());
        assertEquals(0, app.getCarriers().size());

        Operator telcel = new Operator();
        telcel.id = 1;
        telcel.name = "Telcel";
        // Catalogs are then set by hand, one carrier and one product with emeraldEnabled off; the
        // carrier screen must stay open and show that single row.
        app.setCarriers(new ArrayList<>(List.of(telcel)));
        app.setSkus(new ArrayList<>(List.of(new Product("Luz", "CFE", "0", "", 100, "", 0, 2))));
        app.emeraldEnabled = false;
        CarriersListActivity carriers = Robolectric.buildActivity(CarriersListActivity.class).setup().get();
        assertFalse(carriers.isFinishing());
        assertEquals(1, ((ListView) carriers.findViewById(R.id.carrierlistView)).getAdapter().getCount());

        // With skus set to null, the product list shows one placeholder row whose name starts with
        // "No se pudo recuperar".
        app.setSkus(null);
        ProductListActivity products = Robolectric.buildActivity(ProductListActivity.class).setup().get();
        ListView list = products.findViewById(R.id.productsListView);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.ciaName);
        assertTrue(name.getText().toString().startsWith("No se pudo recuperar"));
    }
}

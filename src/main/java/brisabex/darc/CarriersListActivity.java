/*
 * Builds the carrier selection list from the carriers loaded in ATRecargaApp, in a fixed display
 * order with one logo per entry. addCarrierEntry appends to two parallel lists, one of logos and
 * one of Operator objects, so that index positions match, and the adapter relies on that pairing.
 * A final entry with a null operator stands for services and is added only when the product
 * catalog holds a qualifying product. Tapping an entry opens that carrier's product list, or the
 * services screen for the null entry. When services is the only entry, the screen redirects there
 * at once.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import brisabex.saldopag0.R;

public class CarriersListActivity extends Activity {
	Context context;
	ListView carrierListView;

	/**
	 * Skips the carrier when restricted mode filters it out or when it is not in the loaded
	 * carrier list. Otherwise it appends the logo and the operator together, which keeps both
	 * lists aligned.
	 */
	private void addCarrierEntry(int id, int drawableId, List drawablesList, List carriersList) {
		boolean ignore = false;	// flag para ignorar operador solicitado
		ATRecargaApp app = ATRecargaApp.getInstance();

		// In restricted mode, id 1 is the only id up to 6 that survives, and 30 and anything above
		// 899 are dropped. For example, 2, 30 and 900 are skipped while 1 is kept. restrictedMode
		// is a Boolean and is unboxed here.
		if(app.restrictedMode && id != 1 && (id <= 6 || id == 30 || id > 899)) {
			ignore = true;
		}

		if(ignore == true) {
			return;	// si se debe ignorar entonces no procesar
		}

		Operator op = app.findCarrierById(id);

		if(op != null) {
			drawablesList.add(drawableId);
			carriersList.add(op);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carriers_list);
		context = this;

		carrierListView = (ListView)findViewById(R.id.carrierlistView);

		ATRecargaApp app = ATRecargaApp.getInstance();

		// Looks for a product whose productType is neither 0 nor 1 and whose operatorId lies
		// between 8 and 899 but is not 30. For example, type 2 with operator 45 sets the flag,
		// while operator 900 does not. A null product list throws inside the try and leaves the
		// flag false.
		boolean hasEmerald = false;
		try {
			List<Product> products = app.getSkus();

			for(Product product : products) {
				if(product.productType != 0 && product.productType != 1) {
					if(product.operatorId > 7 && product.operatorId < 900 && product.operatorId != 30) {
						hasEmerald = true;
						break;
					}
				}
			}
		} catch(Exception ex) {}

		List drawablesList = new ArrayList();
		List carriersList = new ArrayList();

		addCarrierEntry(1, R.drawable.telcel, drawablesList, carriersList);
		addCarrierEntry(2, R.drawable.movistar, drawablesList, carriersList);

		// agregar operadores restantes teniendo en cuenta cuales estan habilitados
		Operator op_att = app.findCarrierById(4);
		Operator op_une = app.findCarrierById(5);
		Operator op_nex = app.findCarrierById(6);

		// Each present carrier adds its own bit: 4 for id 4, 2 for id 5 and 1 for id 6. With ids 4
		// and 6 loaded the mask is 4 + 1 = 5, which selects case 5; with none loaded it is 0 and
		// the default case adds nothing. The mask ignores restricted mode, but addCarrierEntry
		// still applies that filter to each id.
		int op_mask = 0;	// codigo para operadores habilitados

		if(op_att != null) {
			op_mask += 4;
		}

		if(op_une != null) {
			op_mask += 2;
		}

		if(op_nex != null) {
			op_mask += 1;
		}

		// The logo chosen for a carrier depends on which of the other two are present, so a
		// carrier that is present alone gets the combined image.
		switch(op_mask) {
		case 1:	// solo nextel, con la imagen combinada
			addCarrierEntry(6, R.drawable.att_ius_une_nextel, drawablesList, carriersList);
			break;

		case 2:	// solo unefon, con la imagen combinada
			addCarrierEntry(5, R.drawable.att_ius_une_nextel, drawablesList, carriersList);
			break;

		case 3:	// unefon y nextel
			addCarrierEntry(5, R.drawable.unefon, drawablesList, carriersList);
			addCarrierEntry(6, R.drawable.att_iusa_nextel, drawablesList, carriersList);
			break;

		case 4:	// solo att, con la imagen combinada
			addCarrierEntry(4, R.drawable.att_ius_une_nextel, drawablesList, carriersList);
			break;

		case 5:	// att y nextel
			addCarrierEntry(4, R.drawable.att_iusa, drawablesList, carriersList);
			addCarrierEntry(6, R.drawable.nextel, drawablesList, carriersList);
			break;

		case 6:	// att y unefon
			addCarrierEntry(4, R.drawable.att_iusa_nextel, drawablesList, carriersList);
			addCarrierEntry(5, R.drawable.unefon, drawablesList, carriersList);
			break;

		case 7:	// todos los operadores habilitados
			addCarrierEntry(4, R.drawable.att_iusa, drawablesList, carriersList);
			addCarrierEntry(5, R.drawable.unefon, drawablesList, carriersList);
			addCarrierEntry(6, R.drawable.nextel, drawablesList, carriersList);
			break;

		default:
			// no se agrega ningun operador
			break;
		}

		// The remaining carriers follow in this fixed order, and each appears only if it was
		// loaded and passes the restricted-mode filter.
		addCarrierEntry(30, R.drawable.virgin_mobile, drawablesList, carriersList);
		addCarrierEntry(900, R.drawable.cierto, drawablesList, carriersList);
		addCarrierEntry(901, R.drawable.tuenti, drawablesList, carriersList);
		addCarrierEntry(902, R.drawable.maztiempo, drawablesList, carriersList);
		addCarrierEntry(903, R.drawable.alo, drawablesList, carriersList);
		addCarrierEntry(904, R.drawable.weex, drawablesList, carriersList);
		addCarrierEntry(905, R.drawable.simpati, drawablesList, carriersList);
		addCarrierEntry(906, R.drawable.buenocell, drawablesList, carriersList);
		addCarrierEntry(908, R.drawable.claro, drawablesList, carriersList);
		addCarrierEntry(909, R.drawable.tigo, drawablesList, carriersList);
		addCarrierEntry(910, R.drawable.etb, drawablesList, carriersList);
		addCarrierEntry(911, R.drawable.avantel, drawablesList, carriersList);
		addCarrierEntry(912, R.drawable.directv, drawablesList, carriersList);
		addCarrierEntry(913, R.drawable.uffmovil, drawablesList, carriersList);
		addCarrierEntry(914, R.drawable.cmasmovil, drawablesList, carriersList);
		addCarrierEntry(915, R.drawable.flash, drawablesList, carriersList);
		addCarrierEntry(917, R.drawable.emsivoz, drawablesList, carriersList);
		addCarrierEntry(918, R.drawable.masgol, drawablesList, carriersList);
		addCarrierEntry(919, R.drawable.netwey_pc, drawablesList, carriersList);
		addCarrierEntry(920, R.drawable.valor, drawablesList, carriersList);
		addCarrierEntry(921, R.drawable.wimo, drawablesList, carriersList);
		addCarrierEntry(922, R.drawable.oui, drawablesList, carriersList);
		addCarrierEntry(923, R.drawable.oxio, drawablesList, carriersList);
		addCarrierEntry(924, R.drawable.orange_my_mobile, drawablesList, carriersList);
		addCarrierEntry(925, R.drawable.bait, drawablesList, carriersList);
		addCarrierEntry(926, R.drawable.pillofon, drawablesList, carriersList);
		addCarrierEntry(927, R.drawable.mimovil, drawablesList, carriersList);
		addCarrierEntry(928, R.drawable.turbored, drawablesList, carriersList);
		addCarrierEntry(929, R.drawable.satelco, drawablesList, carriersList);
		addCarrierEntry(930, R.drawable.space, drawablesList, carriersList);
		addCarrierEntry(931, R.drawable.diri, drawablesList, carriersList);
		addCarrierEntry(933, R.drawable.diveracy, drawablesList, carriersList);
		addCarrierEntry(934, R.drawable.telmovil, drawablesList, carriersList);
		addCarrierEntry(935, R.drawable.freedompop, drawablesList, carriersList);
		addCarrierEntry(936, R.drawable.gugacom, drawablesList, carriersList);
		addCarrierEntry(937, R.drawable.compart_fon, drawablesList, carriersList);
		addCarrierEntry(938, R.drawable.sorianamovil, drawablesList, carriersList);
		addCarrierEntry(939, R.drawable.hai, drawablesList, carriersList);
		addCarrierEntry(940, R.drawable.jrmovil, drawablesList, carriersList);
		addCarrierEntry(941, R.drawable.newww, drawablesList, carriersList);
		addCarrierEntry(942, R.drawable.fte, drawablesList, carriersList);
		addCarrierEntry(943, R.drawable.altan, drawablesList, carriersList);
		addCarrierEntry(944, R.drawable.bigcel, drawablesList, carriersList);
		addCarrierEntry(945, R.drawable.maya_movil, drawablesList, carriersList);
		addCarrierEntry(946, R.drawable.mobig, drawablesList, carriersList);
		addCarrierEntry(947, R.drawable.tricomx, drawablesList, carriersList);
		addCarrierEntry(948, R.drawable.rincel, drawablesList, carriersList);
		addCarrierEntry(949, R.drawable.abib, drawablesList, carriersList);
		addCarrierEntry(950, R.drawable.dialo, drawablesList, carriersList);
		addCarrierEntry(1000, R.drawable.cfe_internet, drawablesList, carriersList);
		addCarrierEntry(1002, R.drawable.frc, drawablesList, carriersList);
		addCarrierEntry(1003, R.drawable.dalefon, drawablesList, carriersList);
		addCarrierEntry(1005, R.drawable.bienestar, drawablesList, carriersList);
		addCarrierEntry(1006, R.drawable.bigsur, drawablesList, carriersList);
		addCarrierEntry(1007, R.drawable.conecta2, drawablesList, carriersList);
		addCarrierEntry(1008, R.drawable.ultracel, drawablesList, carriersList);

		// agregar la entrada de servicios (emerald) si hay servicios y esta habilitada
		if(hasEmerald == true && app.emeraldEnabled == true) {
			// Both flags must hold, and emeraldEnabled is a Boolean unboxed for the comparison.
			// The null operator added below marks the services entry for the adapter.
			drawablesList.add(R.drawable.emerald);
			carriersList.add(null);
		}

		CarrierAdapter adapter = new CarrierAdapter(this, carriersList, drawablesList);

		carrierListView.setAdapter(adapter);

		// This check runs after the adapter is set. finish removes this screen so that going back
		// does not return to a list holding only services.
		if(carriersList.size() == 1 && carriersList.get(0) == null) {
			// la unica entrada de la lista es la de servicios, redirigir al usuario directamente a servicios
			Intent intent = new Intent(context, SelectServiceActivity.class);

			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.carriers_list, menu);
		return true;
	}

	/**
	 * Adapter over the two parallel lists built in onCreate. getCount uses the logo list, and each
	 * position indexes both lists.
	 */
	public class CarrierAdapter extends BaseAdapter {
		List carriers;
		List drawables;
		Context context;
		private LayoutInflater inflater = null;

		public CarrierAdapter(CarriersListActivity main, List carriers, List drawables) {
			this.carriers = carriers;
			this.context = main;
			this.drawables = drawables;

			inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return drawables.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the services entry.
			return carriers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call and labels it with the carrier name, or SERVICIOS for
		 * the null entry. It then attaches a click listener bound to that position's operator and
		 * logo.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;

			ATRecargaApp app = ATRecargaApp.getInstance();
			Operator op = (Operator)getItem(position);
			String opName = (op == null) ? "SERVICIOS" : op.name;	// nombre por defecto es SERVICIOS
			ViewHolder holder = new ViewHolder();

			view = inflater.inflate(R.layout.carrier_list_item, null);
			holder.name = (TextView) view.findViewById(R.id.textView1);
			holder.logo = (ImageView) view.findViewById(R.id.imageView1);

			holder.name.setText(opName);
			holder.logo.setImageResource((int)drawables.get(position));

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// id de 0 para mostrar la lista de todos los servicios
					int id = (op != null) ? op.id : 0;

					if(convertView != null) {
						v = convertView;
					}

					Intent intent = null;

					if(id == 0) {
						// id = 0, mostrar la lista de servicios completa
						intent = new Intent(v.getContext(), SelectServiceActivity.class);
					} else {
						// id != 0, mostrar la lista de skus del operador seleccionado
						intent = new Intent(v.getContext(), SkusListActivity.class);
						// The operator id travels as a string and the logo resource id as a
						// Serializable Integer, so the receiving screen has to read them with
						// those types.
						intent.putExtra("operator_id", Integer.toString(id));
						intent.putExtra("drawable_id", (Serializable)drawables.get(position));
					}

					startActivity(intent);
				}
			});

			return view;
		}

		public class ViewHolder {
			TextView name;
			ImageView logo;
		}
	}
}

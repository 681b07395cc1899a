/*
 * Two-button menu: one button opens MainActivity and the other opens TestGps.
 */
package brisabex.darc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import brisabex.saldopag0.R;

public class MainTeletrabajoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are attached after setContentView, since findViewById needs the inflated
        // layout.
        setContentView(R.layout.activity_main_teletrabajo);

        ((Button)findViewById(R.id.menu_item_pagos_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainTeletrabajoActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        ((Button)findViewById(R.id.menu_item_registro_entrada_salida)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainTeletrabajoActivity.this, TestGps.class);
                startActivity(intent);
            }
        });
    }
}

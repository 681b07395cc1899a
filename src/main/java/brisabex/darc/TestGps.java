/*
 * An empty activity with nothing beyond AppCompatActivity's own behavior.
 */
package brisabex.darc;

import androidx.appcompat.app.AppCompatActivity;

public class TestGps extends AppCompatActivity {
}

/*
 * Declares SecondFragment as a subclass of i_2 with no added members.
 */
package brisabex.darc;

import androidx.fragment.app.i_2;

public class SecondFragment extends i_2 {
}

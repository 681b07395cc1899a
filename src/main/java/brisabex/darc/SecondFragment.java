/*
 * Declares SecondFragment as a subclass of Fragment with no added members.
 */
package brisabex.darc;

import androidx.fragment.app.Fragment;

public class SecondFragment extends Fragment {
}

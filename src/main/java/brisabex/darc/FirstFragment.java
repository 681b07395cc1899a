/*
 * Declares a class that adds no members of its own to its superclass.
 */
package brisabex.darc;

import androidx.fragment.app.Fragment;

public class FirstFragment extends Fragment {}

/*
 * Declares a class that adds no members of its own to its superclass.
 */
package brisabex.darc;

import androidx.fragment.app.i_2;

public class FirstFragment extends i_2 {}

/*
 * Callback that reports an interaction by integer id, with optional untyped extra arguments.
 */
package com.syvilix.generalutils;

public interface FragmentInteractionListener
{
    void onFragmentInteraction(int id, Object... params);
}

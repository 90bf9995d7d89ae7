/*
 * Base dialog fragment whose show commits its own add transaction. If the commit is not allowed,
 * for example after the activity has saved its state, show logs the IllegalStateException instead
 * of letting it propagate.
 */
package com.fensavel.gael_clientes;

import android.util.Log;

public class CustomDialogFragment extends androidx.fragment.app.DialogFragment
{
	public CustomDialogFragment()
	{
	}

	// Shows the dialog, logging instead of failing when the transaction is not allowed
	@Override
	public void show(androidx.fragment.app.FragmentManager manager, String tag)
	 {
	  try
	  {
	   androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
	   transaction.add(this, tag);
	   transaction.commit();
	  }
	  catch (IllegalStateException ise)
	  {
	          Log.d("CustomDialogFragment", "*** Excepcion ***", ise);
	  }
	 }
}

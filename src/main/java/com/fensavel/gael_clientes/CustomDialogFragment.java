package com.fensavel.gael_clientes;

import android.util.Log;

public class CustomDialogFragment extends androidx.fragment.app.c_2
{
	public CustomDialogFragment()
	{
	}

	// Shows the dialog, logging instead of failing when the transaction is not allowed
	@Override
	public void x1(androidx.fragment.app.m manager, String tag)
	 {
	  try
	  {
	   androidx.fragment.app.t transaction = manager.i();
	   transaction.d(this, tag);
	   transaction.g();
	  }
	  catch (IllegalStateException ise)
	  {
	          Log.d("CustomDialogFragment", "*** Excepcion ***", ise);
	  }
	 }
}

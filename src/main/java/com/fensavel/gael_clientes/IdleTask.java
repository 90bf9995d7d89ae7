/*
 * Runnable whose run method does nothing when executed.
 */
package com.fensavel.gael_clientes;

class IdleTask implements Runnable
{
    @Override
    public void run()
    {
    }
}

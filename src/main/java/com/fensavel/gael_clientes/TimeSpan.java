package com.fensavel.gael_clientes;

public class TimeSpan
{
    private int minutes;
    private int seconds;
    private int milliseconds;
    private long start = 0;
    private long end = 0;
    private boolean negative;
	
	public TimeSpan()
	{
	}
	
    private void splitMillis(long millis)
    {
        negative = millis < 0;
        minutes = (int)(Math.abs(millis)/60000);
        long rest = Math.abs(millis) % 60000;
        seconds = (int)(rest/1000);
        milliseconds = (int)(rest % 1000);
    }
	
	private float toMinutes()
	{
		float result;

		result = minutes + (seconds / 60f) + (milliseconds / 60000f);

        return negative ? result * -1 : result;		
	}
	
	public float getEndMinutes()
	{
        splitMillis(end);
        return toMinutes();
	}
	
	public float getStartMinutes()
	{
        splitMillis(start);

        return toMinutes();
	}
	
	@SuppressWarnings("unused")
    public void setRange(long last, long then)
	{
		end = last;
		start = then;
	}
}

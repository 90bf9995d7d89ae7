/*
 * Holds a latitude and a longitude as signed counts of thousandths of a minute and converts either
 * one to decimal degrees on request. Each getter re-splits its own value into the shared degree,
 * minute, thousandth and sign fields before converting, so those fields always hold the last value
 * asked for.
 */
package com.fensavel.gael_clientes;

public class Coordinates
{
    private int degrees;
    private int minutes;
    private int thousandths;
    private long longitude = 0;
    private long latitude = 0;
    private boolean negative;
	
	public Coordinates()
	{
	}
	
    /**
     * A degree is 60000 units and a minute is 1000. For example, -3723500 splits into 62 degrees,
     * 3 minutes, 500 thousandths and negative, which toDegrees turns into about -62.0583.
     */
    private void splitThousandths(long value)
    {
        negative = value < 0;
        degrees = (int)(Math.abs(value)/60000);
        long rest = Math.abs(value) % 60000;
        minutes = (int)(rest/1000);
        thousandths = (int)(rest % 1000);
    }
	
	private float toDegrees()
	{
		float result;

		result = degrees + (minutes / 60f) + (thousandths / 60000f);

        return negative ? result * -1 : result;		
	}
	
	public float getLatitude()
	{
        splitThousandths(latitude);
        return toDegrees();
	}
	
	public float getLongitude()
	{
        splitThousandths(longitude);

        return toDegrees();
	}
	
	@SuppressWarnings("unused")
    public void setCoordinates(long latitude, long longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
	}
}

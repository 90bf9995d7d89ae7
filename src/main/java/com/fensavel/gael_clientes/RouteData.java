/*
 * Plain holder for a route's start and end addresses, their coordinates and the path points.
 */
package com.fensavel.gael_clientes;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class RouteData
{
    public String endAddress;
    public LatLng endLocation;
    public String startAddress;
    public LatLng startLocation;
    public List<LatLng> path;
}

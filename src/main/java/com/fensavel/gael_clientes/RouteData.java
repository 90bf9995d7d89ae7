package com.fensavel.gael_clientes;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class RouteData
{
    public String label;
    public LatLng origin;
    public String description;
    public LatLng destination;
    public List<LatLng> path;
}

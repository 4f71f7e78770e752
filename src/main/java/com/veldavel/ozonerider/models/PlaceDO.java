/*
 * Plain Serializable record of one place, with an id, a name, two coordinates and address parts,
 * all as public fields.
 */
package com.veldavel.ozonerider.models;

import java.io.Serializable;

public class PlaceDO implements Serializable {

    public String placeId;
    public String placeName;
    public double geoX;
    public double geoY;
    public String address;
    public String area;
    public String city;

}

/*
 * Holds one saved delivery address as a serializable value; the constructor fills every field once
 * and only getters follow, so an instance never changes after creation.
 */
package objects;

import java.io.Serializable;

/**
 * One saved delivery address of the user: the server id, the display fields and the coordinates.
 */
public class Address implements Serializable {
    /**
     * Fixed version id for Java serialization; Address objects serialized under another value fail
     * to load back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The server id of the address; User.updateAddress, removeAddress and findAddressById all
     * match addresses on this value.
     */
    private int id;
    private String name;
    private String friendlyName;
    private String postal;
    private String bellName;
    private String floorNumber;
    private String city;
    private String region;
    /**
     * The constructor takes lon before lat, so callers must pass the coordinates in that order.
     */
    private double lon;
    private double lat;

    public Address(int id, String name, String friendlyName, String postal, String bellName,
                   String floorNumber, String city, String region, double lon, double lat) {
        this.id = id;
        this.name = name;
        this.friendlyName = friendlyName;
        this.postal = postal;
        this.bellName = bellName;
        this.floorNumber = floorNumber;
        this.city = city;
        this.region = region;
        this.lon = lon;
        this.lat = lat;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getPostal() {
        return postal;
    }

    public String getBellName() {
        return bellName;
    }

    public String getFloorNumber() {
        return floorNumber;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public double getLon() {
        return lon;
    }

    public double getLat() {
        return lat;
    }
}

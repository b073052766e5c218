/*
 * Holds one branch of a store: contact texts, a position as float latitude and longitude, a
 * numeric radius, takeaway and open flags, working hours as a list of string maps, a minimum order
 * amount and a VivaDetails object. It is Serializable and only stores and returns these values;
 * nothing here checks ranges or relates the radius to the position.
 */
package objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class SubStore implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not set by the full constructor; it stays null until setVivaDetails is called.
	 */
	private VivaDetails vivaDetails;
	private String address;
	private String description;
	private float latitude;
	private float longitude;
	private int substore_id;
	private String telephone;
	private String title;
	private double radius;
	private boolean takeAway;
	private boolean open;
	/**
	 * Each map is kept as given; its keys and values are not read anywhere in this class.
	 */
	private List<HashMap<String, String>> workingHours;
	private float minimumOrderAmount;

	public SubStore() {

	}

	/**
	 * Within this class, open, workingHours and minimumOrderAmount are set only here, since they
	 * have no setters; the list is stored by reference, not copied.
	 */
	public SubStore(String address, String description,
					float latitude, float longitude, int substore_id,
					String telephone, String title, double radius,
					boolean takeAway, boolean open,
					List<HashMap<String, String>> workingHours, float minimumOrderAmount) {
		this.address = address;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.substore_id = substore_id;
		this.telephone = telephone;
		this.title = title;
		this.radius = radius;
		this.takeAway = takeAway;
		this.open = open;
		this.workingHours = workingHours;
		this.minimumOrderAmount = minimumOrderAmount;
	}

	public String getAddress() {
		return address;
	}

	public String getDescription() {
		return description;
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public int getSubstore_id() {
		return substore_id;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getTitle() {
		return title;
	}

	public double getRadius() {
		return radius;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public void setSubstore_id(int substore_id) {
		this.substore_id = substore_id;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public boolean isTakeAway() {
		return takeAway;
	}

	public void setTakeAway(boolean takeAway) {
		this.takeAway = takeAway;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Returns the stored list itself, so a caller's changes show up in this object.
	 */
	public List<HashMap<String, String>> getWorkingHours() {
		return workingHours;
	}

	public float getMinimumOrderAmount() {
		return minimumOrderAmount;
	}

	public VivaDetails getVivaDetails() {
		return vivaDetails;
	}

	public void setVivaDetails(VivaDetails vivaDetails) {
		this.vivaDetails = vivaDetails;
	}
}

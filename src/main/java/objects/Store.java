/*
 * Holds a store's display texts (description, image, title), its list of Category objects, a push
 * flag and a set of discount values, all as plain fields read and written through accessors. It
 * implements Serializable, so the whole object, the category list included, can be written out and
 * restored. No method here computes with the discount values; they are only stored and returned as
 * given.
 */
package objects;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;

public class Store implements Serializable {
	/**
	 * Fixed serialization version; changing it makes instances serialized under the old value fail
	 * to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Starts as an empty list, so a store built with the no-argument or the discount constructor
	 * returns an empty list from getCat rather than null.
	 */
	private LinkedList<Category> cat = new LinkedList<>();
	private String description;
	private String image;
	private String title;
	private boolean pushEnabled;
	private float permanentDiscount;
	private int discountNextNum;
	private float discountNextPercent;
	private float discountPeriodPercent;
	private Date discountPeriodStart;
	private Date discountPeriodStop;
	private float firstOrderDiscount;
	
	public Store() {}
	
	/**
	 * Sets only the texts and categories; the push flag and all discounts keep their defaults of
	 * false and zero, and the passed list, null included, replaces the empty default.
	 */
	public Store(String description, String image, String title, LinkedList<Category> cat) {
		this.description = description;
		this.image = image;
		this.title = title;
		this.cat = cat;
	}
	
	/**
	 * Sets every field except the categories, which stay the empty list created at the field.
	 */
	public Store(String description, String image, String title, boolean pushEnabled, float permanentDiscount,
				 int discountNextNum, float discountNextPercent, float discountPeriodPercent,
				 Date discountPeriodStart, Date discountPeriodStop, float firstOrderDiscount){
		this.description = description;
		this.image = image;
		this.title = title;
		this.pushEnabled = pushEnabled;
		this.permanentDiscount = permanentDiscount;
		this.discountNextNum = discountNextNum;
		this.discountNextPercent = discountNextPercent;
		this.discountPeriodPercent = discountPeriodPercent;
		this.discountPeriodStart = discountPeriodStart;
		this.discountPeriodStop = discountPeriodStop;
		this.firstOrderDiscount = firstOrderDiscount;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setCat(LinkedList<Category> cat) {
		this.cat = cat;
	}
	
	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes to it change this store's
	 * categories.
	 */
	public LinkedList<Category> getCat() {
		return cat;
	}

	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public void setPushEnabled(boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public float getPermanentDiscount() {
		return permanentDiscount;
	}

	public int getDiscountNextNum() {
		return discountNextNum;
	}

	public void setDiscountNextNum(int discountNextNum) {
		this.discountNextNum = discountNextNum;
	}

	public float getDiscountNextPercent() {
		return discountNextPercent;
	}

	public void setDiscountNextPercent(float discountNextPercent) {
		this.discountNextPercent = discountNextPercent;
	}

	public float getDiscountPeriodPercent() {
		return discountPeriodPercent;
	}

	public void setDiscountPeriodPercent(float discountPeriodPercent) {
		this.discountPeriodPercent = discountPeriodPercent;
	}

	public Date getDiscountPeriodStart() {
		return discountPeriodStart;
	}

	public void setDiscountPeriodStart(Date discountPeriodStart) {
		this.discountPeriodStart = discountPeriodStart;
	}

	public Date getDiscountPeriodStop() {
		return discountPeriodStop;
	}

	public void setDiscountPeriodStop(Date discountPeriodStop) {
		this.discountPeriodStop = discountPeriodStop;
	}

	public float getFirstOrderDiscount() {
		return firstOrderDiscount;
	}

	public void setFirstOrderDiscount(float firstOrderDiscount) {
		this.firstOrderDiscount = firstOrderDiscount;
	}
}

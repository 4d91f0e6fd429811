package com.qualelia.ebds.api.pub;

/*
 * Coupon.java
 * 
 * Place holder for coupon information
 * 
 */
public class Coupon implements IDocument {

	/**
	 * There are no setters, so owner and value are fixed at construction.
	 */
	private int _ownerID;
	private double _value;

	/**
	 * Creates a coupon with the given owner and value
	 */
	public Coupon(int ownerID,double value){
		_ownerID = ownerID;
		_value = value;
	}
	
	/**
	 * Gets the owner identifier of the coupon
	 * @return
	 */
	public int getOwnerId(){
		return this._ownerID;
	}
	
	/**
	 * Gets the value of the coupon.
	 * @return
	 */
	public double getValue(){
		return this._value;
	}

	/**
	 * Gets the coupon information as a string
	 * @return
	 */
	public String getValueString() {
		// For example, owner 7 and value 2.5 give "Value: 2.5 OwnerID: 7".
		return "Value: " + this.getValue() + " OwnerID: " + this.getOwnerId();
	}
}

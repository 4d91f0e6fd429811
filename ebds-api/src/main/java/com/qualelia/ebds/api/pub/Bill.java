package com.qualelia.ebds.api.pub;

/*
 * Bill.java
 * 
 * Simple wrapper class for all the possible attributes associated with a bill
 */
public class Bill implements IDocument {
	private String country;
	/**
	 * This is never null, because both constructors set it and setValue boxes the primitive.
	 */
	private Double value;
	private byte series;
	private byte type;
	private byte compatibility;
	private byte version;

	/**
	 * Default Constructor
	 */
	public Bill() {
		// Series, type, compatibility and version stay 0 here.
		this.country = "";
		// A value of -1 marks a bill whose value has not been set.
		this.value = new Double(-1);
	}

	/**
	 * Convenience parameterized constructor
	 * 
	 * @param country
	 * @param value
	 * @param series
	 * @param type
	 * @param compatibility
	 * @param version
	 */
	public Bill(String country, double value, byte series, byte type,
			byte compatibility, byte version) {
		setCountry(country);
		setValue(value);
		setSeries(series);
		setType(type);
		setCompatibility(compatibility);
		setVersion(version);
	}

	/**
	 * get the country associated with this bill
	 * 
	 * @return
	 */
	public String getCountry() {
		return country;
	}

	/**
	 * Set the country associated with this bill
	 * 
	 * @param country
	 */
	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * get the bill value
	 * 
	 * @return
	 */
	public double getValue() {
		return value;
	}

	/**
	 * set the bill value
	 * 
	 * @param value
	 */
	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * get the production series or index of production series
	 * 
	 * @return
	 */
	public byte getSeries() {
		return series;
	}

	/**
	 * set the production series or index of production series
	 * 
	 * @param series
	 */
	public void setSeries(byte series) {
		this.series = series;
	}

	/**
	 * get the type index associated with the currency document
	 * 
	 * @return
	 */
	public byte getType() {
		return type;
	}

	/**
	 * set the type index associated with the currency document
	 * 
	 * @param type
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * get the compatibility index associated with the currency document.
	 * 
	 * @return
	 */
	public byte getCompatibility() {
		return compatibility;
	}

	/**
	 * set the compatibility index associated with the currency document.
	 * 
	 * @param compatibility
	 */
	public void setCompatibility(byte compatibility) {
		this.compatibility = compatibility;
	}

	/**
	 * get the version ID associated with the currency document
	 * 
	 * @return
	 */
	public byte getVersion() {
		return version;
	}

	/**
	 * set the version ID associated with the currency document
	 * 
	 * @param version
	 */
	public void setVersion(byte version) {
		this.version = version;
	}

	public String toString() {
		// The byte fields print as numbers here, one field per line, with the platform line
		// separator also after the last line.
		StringBuffer buffer = new StringBuffer();
		buffer.append("Country: ");
		buffer.append(this.getCountry());
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Value: ");
		buffer.append(this.getValue());
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Type: ");
		buffer.append(this.getType());
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Series: ");
		buffer.append(this.getSeries());
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Compatibility: ");
		buffer.append(this.getCompatibility());
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Version: ");
		buffer.append(this.getVersion());
		buffer.append(System.getProperty("line.separator"));

		return buffer.toString();
	}

	public String getValueString() {
		String valueStr = country + " " + value + " ";
		valueStr += ((char) type) + " " + ((char) series) + " "
				+ ((char) compatibility) + " " + ((char) version);

		return valueStr;
	}
}

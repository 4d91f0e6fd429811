package com.qualelia.ebds.api.pub;

public class Barcode implements IDocument {
	private String barcodeValue;
	
	public Barcode(String value){
		this.barcodeValue = value;
	}

	/**
	 * get the value of the barcode.
	 * @return
	 */
	public String getBarCodeValue(){
		return this.barcodeValue;
	}

	/**
	 * Returns the same string as getBarCodeValue, which is null if the barcode was built with
	 * null.
	 */
	public String getValueString() {
		return this.barcodeValue;
	}
}

package com.qualelia.ebds.api.pub;

/**
 * The kind of document a StackedWithDocInfoEvent carries.
 */
public enum DocumentType {
	Bill, Barcode
}

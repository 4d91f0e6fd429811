package com.qualelia.ebds.api.pub;

/**
 *  The interface for any document type that can be accepted by iGlobal
  *(currency, coupon...)
 *
 */
public interface IDocument {
	/**
	 * get the document value as a string of information burnt
     * onto the document
	 * @return
	 */
	public String getValueString();
}

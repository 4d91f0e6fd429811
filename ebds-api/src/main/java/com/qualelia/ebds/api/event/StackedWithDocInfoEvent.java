package com.qualelia.ebds.api.event;

import com.qualelia.ebds.api.pub.DocumentType;
import com.qualelia.ebds.api.pub.IDocument;

/*
 * StackedWithDocInfoEvent.java
 * 
 * Represents accepting information burnt on a currency document
 */
public class StackedWithDocInfoEvent extends AcceptorEvent {

	private DocumentType docType;
	private IDocument doc;
	/**
	 * Creates the event
	 * 
	 * @param source
	 * @param docType
	 * @param doc
	 */
	public StackedWithDocInfoEvent(Object source, DocumentType docType,
			IDocument doc) {
		super(source);
		// Neither argument is checked; a null is stored and returned as is.
		this.docType = docType;
		this.doc = doc;
		// This is set after super(source) returns, so it is the description the event ends up
		// with.
		super.description = "StackedWithDocInfo";
	}

	/**
	 * The DocumentType that was stacked
	 * 
	 * @return
	 */
	public DocumentType getDocType() {
		return this.docType;
	}

	/**
	 * The document information recovered
	 * 
	 * @return
	 */
	public IDocument getDocument() {
		return this.doc;
	}
}

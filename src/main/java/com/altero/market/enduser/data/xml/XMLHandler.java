/*
 * Parses a SAX stream whose root is a "result" element. A status attribute of "true" makes
 * createData build mData, and any other status builds an XMLError whose code and text come from a
 * depth-1 "msg" element. The depth counter restarts at -1 for each document, so the root sits at
 * depth 0. In a successful document every element below the root goes to the protected
 * startElement/endElement hooks for subclasses. Character text piles up in one buffer that every
 * end tag clears, so getContent returns only the text gathered since the previous end tag.
 */
package com.altero.market.enduser.data.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLHandler<T extends XMLData> extends DefaultHandler {

	protected abstract T createData(String expires, String background);

	/**
	 * Stays null unless the root's status parsed as true; an error document leaves it null and
	 * sets mError instead.
	 */
	T mData;
	private XMLDataFactory.XMLError mError;
	// Depth of the current element; the root element is at depth 0.
	private int mDepth;
	private boolean mInRoot;
	private boolean mInError;
	private boolean mInErrorMsg;
	/**
	 * Holds the text gathered since the last end tag, including whitespace around child tags;
	 * getContent trims it.
	 */
	private final StringBuffer mBuffer = new StringBuffer();

	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		mBuffer.append(ch, start, length);
		super.characters(ch, start, length);
	}

	protected void endElement(String localName) throws SAXException {

	}

	@Override
	public final void endElement(final String uri, final String localName,
			String qName) throws SAXException {
		try {
			// A successful document sends every non-root element to the subclass hook. The return
			// still runs the finally block, so depth and buffer are updated either way.
			if (mDepth != 0 && !mInError) {
				endElement(localName);
				return;
			}

			// This point is reached for the root and for every element of an error document. Only
			// error documents that opened a "msg" element go further.
			if (!this.mInErrorMsg) {
				return;
			}

			// Any depth-1 element that closes after a "msg" opened sets the message. Text that is
			// empty after trimming leaves the earlier message in place.
			if (mDepth == 1) {
				final String msg = getContent();
				if (msg.length() > 0) {
					mError.setMessage(msg);
				}
				return;
			}
		} finally {
			// mDepth is not yet decremented here, so 0 still means the root is closing; closing it
			// leaves both success and error modes.
			if (mDepth == 0 && "result".equalsIgnoreCase(localName)) {
				mInRoot = false;
				mInError = false;
			}
			mBuffer.delete(0, mBuffer.length());
			mDepth--;
		}
	}

	protected String getContent() {
		final String content = mBuffer.toString().trim();
		return content;
	}

	final int getDepth() {
		return mDepth;
	}

	public final T getXMLData() {
		return mData;
	}

	public final XMLDataFactory.XMLError getXMLError() {
		return mError;
	}

	/**
	 * Called from startDocument, so one handler instance can parse several documents in a row,
	 * each starting clean.
	 */
	protected void initialize() {
		mDepth = -1;
		mData = null;
		mInRoot = false;

		mError = null;
		mInError = false;
		mInErrorMsg = false;
	}

	final boolean isInRoot() {
		return mInRoot;
	}

	@Override
	public final void startDocument() throws SAXException {
		initialize();
		super.startDocument();
	}

	@Override
	public final void startElement(final String uri, final String localName, String qName,
			final Attributes atts) throws SAXException {
		// Incremented before any check, so the root gets depth 0 and its direct children get 1.
		++mDepth;

		if (mDepth != 0 && !mInError) {
			startElement(localName, atts);
		}

		if (mDepth == 0 && "result".equalsIgnoreCase(localName)) {
			String status = atts.getValue("status");
			// Boolean.parseBoolean is true only for "true" in any letter case; a missing or
			// different status takes the error branch.
			if (Boolean.parseBoolean(status)) {
				mInRoot = true;
				mData = createData(atts.getValue("expires"), atts.getValue("background"));
			} else {
				mInError = true;
				mError = (XMLDataFactory.XMLError) XMLDataFactory.createNew(XMLType.ERROR,
						atts.getValue("expires"), atts.getValue("background"));
			}
		} else if (mInError && mDepth == 1 && "msg".equalsIgnoreCase(localName)) {
			mInErrorMsg = true;
			String scode = atts.getValue("code");
			// Integer.parseInt throws NumberFormatException if the code attribute is missing or
			// not a decimal integer.
			mError.setCode(Integer.parseInt(scode));
		}
	}

	protected void startElement(String localName, Attributes atts) throws SAXException {
	}
}

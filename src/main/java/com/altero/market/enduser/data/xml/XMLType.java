/*
 * Enumerates XML data kinds; ERROR is passed to the factory for failed results.
 */
package com.altero.market.enduser.data.xml;

public enum XMLType {
	ERROR, MAIN_FUNCTION, MAIN_LIST, HEADER, CATEGORY_LIST, APP_LIST, APP_INFO, REQUEST, COMMON
}

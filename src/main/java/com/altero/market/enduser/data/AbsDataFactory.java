/*
 * Abstract factory that turns one XML element's SAX attributes into a data item.
 */
package com.altero.market.enduser.data;

import org.xml.sax.Attributes;

public abstract class AbsDataFactory
{
    public abstract IDataItem create(Attributes atts);
}

/*
 * Builds an item from an account element's id and token attributes, both kept as given and
 * possibly null. Loading the class registers a factory under the "account" label with
 * CommonDataHandler.
 */
package com.altero.market.enduser.data;

import com.altero.market.enduser.data.xml.CommonDataHandler;

import org.xml.sax.Attributes;

public final class AccountItem implements IInvisibleItem
{
    private static final String ATTR_ID = "id";
    private static final String ATTR_TOKEN = "token";

    public static final String LABEL = "account";

    public static final String INDICATOR = "AccountItem";

    private static final long serialVersionUID = -3200807543685826364L;

    public final String mId;
    public final String mToken;

    private AccountItem(String id, String token)
    {
        mId = id;
        mToken = token;
    }

    public static AccountItem create(Attributes atts)
    {
        String id = atts.getValue(ATTR_ID);
        String token = atts.getValue(ATTR_TOKEN);
        return new AccountItem(id, token);
    }

    @Override
    public String getIndicator()
    {
        return INDICATOR;
    }

    /**
     * Element text is ignored because only the attributes carry data.
     */
    @Override
    public void setContent(String content)
    {
        // do nothing
    }

    static class DataCreator extends AbsDataFactory
    {

        @Override
        public IDataItem create(Attributes atts)
        {
            return AccountItem.create(atts);
        }
    }

    static {
        // This runs once, when the class is first loaded. Calling the empty registor() below is
        // enough to cause that load and so register the factory before parsing.
        CommonDataHandler.registor(LABEL, new DataCreator());
    }

    public static void registor()
    {
    }
}

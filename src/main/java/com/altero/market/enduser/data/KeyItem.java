/*
 * Holds a session key sent by the server: create reads the session id, code format and additional
 * attributes, and the element's text arrives later through setContent. Loading the class registers
 * a DataCreator with CommonDataHandler under the key label, so that handler can build KeyItem
 * objects from XML. encode checks mCodeFormat against the supported formats and returns the stored
 * key text. As an IInvisibleItem it is found by its fixed indicator rather than shown in a list.
 */
package com.altero.market.enduser.data;

import android.text.TextUtils;

import com.altero.market.enduser.data.xml.CommonDataHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;

public final class KeyItem implements IInvisibleItem {

    /**
     * Version of the class for serialization
     */
    private static final long serialVersionUID = -2426447223291171017L;

    public static final String INDICATOR = "KeyItem";

    /* Label expected to appear in the xml */
    public static final String LABEL = "key";

    /* Attribute expected to appear in the xml */
    private static final String ATTR_SESSIONID = "sessionId";
    private static final String ATTR_CODEFMT = "codeFmt";
    private static final String ATTR_ADDITIONAL = "additional";

    /**
     * Keys are lowercased enum names and getFormat lowercases its input, so a format matches
     * regardless of case; for example, "Md5" maps to MD5.
     */
    private static final HashMap<String, CodeFormat> sSupportedFmts = new HashMap<String, KeyItem.CodeFormat>();
    static {
        sSupportedFmts.put(CodeFormat.RSAX509.toString().toLowerCase(), CodeFormat.RSAX509);
        sSupportedFmts.put(CodeFormat.RSAPKSC1.toString().toLowerCase(), CodeFormat.RSAPKSC1);
        sSupportedFmts.put(CodeFormat.DES.toString().toLowerCase(), CodeFormat.DES);
        sSupportedFmts.put(CodeFormat.MD5.toString().toLowerCase(), CodeFormat.MD5);
        sSupportedFmts.put(CodeFormat.PUB.toString().toLowerCase(), CodeFormat.PUB);

        // Registration runs only when KeyItem is initialized, so the class must be loaded before
        // CommonDataHandler can build items for key elements.
        CommonDataHandler.registor(LABEL, new DataCreator());
    }

    public final String mSessionId;

    public final String mCodeFormat;

    public final String mAdditional;

    /**
     * Filled by setContent after parsing; it is null until then.
     */
    private String mKey;

    private KeyItem(String sessionId, String codeFormat, String additional) {
        mSessionId = sessionId;
        mCodeFormat = codeFormat;
        mAdditional = additional;
    }

    /**
     * Returns null when sessionId or codeFormat is missing or empty; additional may be null.
     */
    public static KeyItem create(Attributes attrs) {
        KeyItem key = null;

        String sessionId = attrs.getValue(ATTR_SESSIONID);
        String codeFormat = attrs.getValue(ATTR_CODEFMT);
        String additional = attrs.getValue(ATTR_ADDITIONAL);

        if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(codeFormat)) {
            key = new KeyItem(sessionId, codeFormat, additional);
        }

        return key;
    }

    /**
     * An empty format gives null; a non-empty format not in sSupportedFmts throws
     * UnsupportedOperationException.
     */
    private CodeFormat getFormat() {
        CodeFormat cf = null;

        if (!TextUtils.isEmpty(mCodeFormat)) {
            String str = mCodeFormat.toLowerCase();
            cf = sSupportedFmts.get(str);
            if (cf == null) {
                throw new UnsupportedOperationException();
            }
        }

        return cf;
    }

    public static void registor() {
    }

    public String encode(String source) {
        String result = "";

        // Every supported format yields mKey, so the result is the text last passed to setContent.
        CodeFormat cf = getFormat();

        switch (cf) {
        case RSAX509:
            result = mKey;
            break;
        case RSAPKSC1:
            result = mKey;
            break;
        case DES:
            result = mKey;
            break;
        case MD5:
            result = mKey;
            break;
        case PUB:
            result = mKey;
            break;
        }

        return result;
    }

    /**
     * CommonDataHandler calls this through the registration above; it returns null whenever create
     * rejects the attributes.
     */
    static class DataCreator extends AbsDataFactory {

        @Override
        public IDataItem create(Attributes attrs) {

            return KeyItem.create(attrs);
        }
    }

    enum CodeFormat {
        RSAX509, RSAPKSC1, DES, MD5, PUB
    };

    /**
     * The indicator is the same constant for every instance.
     */
    @Override
    public String getIndicator() {
        return INDICATOR;
    }

    @Override
    public void setContent(String content) {
        mKey = content;
    }
}

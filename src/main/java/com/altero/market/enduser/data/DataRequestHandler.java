/*
 * Fetches XML from a server over HTTP and parses it into XMLData, and also downloads images as
 * Drawables. getXmlData sends a POST when form values are given and a GET otherwise. It then hands
 * the response stream to getXMLData, which picks a shared SAX handler by XMLType. One instance is
 * kept by getInstance, while the handlers and parser factory are static and shared by all calls.
 * The caught network and parse errors are printed or logged and surface as a null result.
 */
package com.altero.market.enduser.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.altero.market.enduser.data.xml.AppInfoDataHandler;
import com.altero.market.enduser.data.xml.CommonDataHandler;
import com.altero.market.enduser.data.xml.RequestDataHandler;
import com.altero.market.enduser.data.xml.XMLData;
import com.altero.market.enduser.data.xml.XMLDataFactory;
import com.altero.market.enduser.data.xml.XMLHandler;
import com.altero.market.enduser.data.xml.XMLType;
import com.altero.market.enduser.utils.IOUtilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DataRequestHandler {
    
    private final Context mContext;
    
    /**
     * Created on the first getInstance call with a non-null context and reused afterwards;
     * contexts passed later are ignored.
     */
    private static DataRequestHandler mInstance = null;
    
    private static final HashSet< String > sNetworkScheme = new HashSet< String >();
    static {
        sNetworkScheme.add( "http" );
        sNetworkScheme.add( "ftp" );
        sNetworkScheme.add( "https" );
    }
    
    public static final XMLData DEFAULT_XMLDATA = XMLDataFactory.createNew( null, 10L, true );
    
    /**
     * One handler instance per type, reused by every parse; only these three types have a handler
     * to parse with.
     */
    private static final HashMap< XMLType, XMLHandler< ? extends XMLData >> sHandlerMap;
    static {
        sHandlerMap = new HashMap< XMLType, XMLHandler< ? extends XMLData >>();
        sHandlerMap.put( XMLType.COMMON, new CommonDataHandler() );
        sHandlerMap.put( XMLType.APP_INFO, new AppInfoDataHandler() );
        sHandlerMap.put( XMLType.REQUEST, new RequestDataHandler() );
    }
    
    /**
     * Namespace awareness is set once, before any parser is made, so every parser from getXMLData
     * has it.
     */
    private static final SAXParserFactory sParserFactory = SAXParserFactory.newInstance();
    static {
        sParserFactory.setNamespaceAware( true );
    }
    
    private DataRequestHandler( Context context ) {
        this.mContext = context;
    }
    
    /**
     * When called with a null context before the instance exists, this returns null rather than
     * throwing.
     */
    public static DataRequestHandler getInstance( Context context ) {
        if ( mInstance == null && context != null ) {
            if ( context == null ) {
                throw new NullPointerException( "Context is null when create DataRequestHandler." );
            }
            
            mInstance = new DataRequestHandler( context );
        }
        
        return mInstance;
    }
    
    /**
     * Returns null when in is null. Otherwise it parses the stream with the handler for type and
     * returns that handler's data, or its error object when no data was produced.
     */
    private XMLData getXMLData( InputStream in, XMLType type )
            throws ParserConfigurationException, SAXException,
            IOException {
        XMLData data = null;
        
        if ( in != null ) {
            InputSource is = new InputSource( in );
            
            SAXParser parser = sParserFactory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();
            
            // Do not resolve external entities from the response
            try {
                // External entities in the response are not resolved. A parser that lacks these
                // features throws SAXException, which is swallowed so parsing still proceeds.
                xmlreader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                xmlreader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            } catch ( SAXException e ) {
                // Parser does not support these features
            }
            
            XMLHandler<? extends XMLData> xmlhandle = sHandlerMap.get( type );
            
            // Synchronized for XMLHandler, cause they can be reused.
            synchronized ( xmlhandle ) {
                // The lock covers setting the handler, parsing and reading the result, because the
                // handler is a shared static instance that holds parse state. Without it, a
                // concurrent parse could replace the result before it is read.
                xmlreader.setContentHandler( xmlhandle );
                xmlreader.parse( is );
                
                data = xmlhandle.getXMLData();
                if ( data == null ) {
                    data = xmlhandle.getXMLError();
                }
            }
        }
        
        return data;
    }
    
    /**
     * POSTs values as a URL-encoded form when values is non-null, and otherwise GETs url. A null
     * url skips the request, leaving in null so the result is null. The caught I/O and parse
     * exceptions are printed and null is returned, and the client and stream are closed in finally
     * either way.
     */
    public XMLData getXmlData( String url, int authLevel, XMLType type, List<NameValuePair> values ) {
        AndroidHttpClient httpClient = null;
        HttpPost httpPost = null;
        HttpResponse httpResp = null;
        XMLData data = null;
        InputStream in = null;
     
        try {
        	if (url != null) {
                httpClient = AndroidHttpClient.newInstance("android");
                if (Uri.parse(url) != null) {
                	if(values != null)
                	{
                		httpPost = new HttpPost(url);
                		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values);
                		httpPost.setEntity(entity);
                		httpResp = httpClient.execute(httpPost);
                		in = httpResp.getEntity().getContent();
                	}
                	else
                	{
                		HttpGet httpGet = new HttpGet(url);
                		httpResp = httpClient.execute(httpGet);
                		
                        in = httpResp.getEntity().getContent();
                	}
                    
                }

            }
            
            // Parsing runs inside the try while the response stream is still open; finally closes
            // the stream only after this returns.
            data = getXMLData(in, type);
           
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch ( ParserConfigurationException e ) {
            e.printStackTrace();
        } catch ( SAXException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
        	if (httpClient != null) {
    			httpClient.close();
    		}
    		
    		if ( null != in ) {
                IOUtilities.closeStream( in );
            }
        }
        
        return data;
    }
    
    /**
     * Downloads url with a GET and decodes the body as a Drawable. An I/O failure is logged and
     * null is returned, and the client and stream are always closed first.
     */
    public Drawable getDrawable( String url ) {
        InputStream is = null;
        Drawable draw = null;
        AndroidHttpClient httpClient = null;
        
        try {
            httpClient = AndroidHttpClient.newInstance("android"); 
            HttpGet httpGet = new HttpGet( url );
            HttpResponse httpResp = httpClient.execute( httpGet );
            is = httpResp.getEntity().getContent(); 
            
            Log.i( "", url );
            draw = Drawable.createFromStream( is, "src" );
        } catch ( MalformedURLException e ) {
            Log.e( this.getClass().getSimpleName(), "fetchDrawable failed", e );
        } catch ( IOException e ) {
            Log.e( this.getClass().getSimpleName(), "fetchDrawable failed", e );
        } finally {
        	if (httpClient != null) {
    			httpClient.close();
    		}
            if ( null != is ) {
                IOUtilities.closeStream( is );
            }
        }
        
        return draw;
    }
}

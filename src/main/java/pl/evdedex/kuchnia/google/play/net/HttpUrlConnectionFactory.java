/*
 * Singleton that turns URL text into an HttpURLConnection and logs failures under the network
 * category instead of throwing.
 */
package pl.evdedex.kuchnia.google.play.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

@Singleton
public class HttpUrlConnectionFactory
{
	@Inject
	public HttpUrlConnectionFactory()
	{
	}
	
	/**
	 * Returns null when the text is not a valid URL or opening fails, so callers must null-check.
	 * The connection is created but not yet connected, and the cast expects an http or https URL.
	 */
	public HttpURLConnection createConnection(String urlAsText)
	{
		HttpURLConnection connection = null;
		
        try
        {
        	URL url = new URL(urlAsText);
        	connection = (HttpURLConnection) url.openConnection();
        }
        catch (MalformedURLException e)
        {
        	DpsLog.e(DpsLogCategory.NETWORK, e);
        }
        catch (IOException e)
        {
        	DpsLog.e(DpsLogCategory.NETWORK, e);
		}
        
        return connection;
	}
}

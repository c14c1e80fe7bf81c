/*
 * Sends one blocking HTTP GET per search and returns the raw body, leaving parsing to the caller.
 */
package com.cyvovel.whim.utilities;

import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Business search on Yelp. The base address is read from the system property whim.yelp.
 */
public class YelpAPI {
    /**
     * Read once, when the class loads; setting the property later has no effect.
     */
    private static String URL = System.getProperty("whim.yelp", "https://api.yelp.com");

    /**
     * Searches for businesses matching term around ll ("latitude,longitude") and returns the
     * response body, or null when the request fails.
     */
    public String searchForBusinessesByLocation(String term, String ll) {
        try {
            // Only term is URL-encoded; ll is appended exactly as given.
            HttpGet request = new HttpGet(URL + "/v2/search?term=" + URLEncoder.encode(term, "UTF-8") + "&ll=" + ll);
            return EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

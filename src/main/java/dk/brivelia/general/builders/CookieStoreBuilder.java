/*
 * Collects cookies into an Apache HttpClient cookie store and hands that store out inside an
 * HttpContext under the COOKIE_STORE attribute, ready for requests. initialize must run before
 * addCookie, or new cookies get a null domain, path and expiry.
 */
package dk.brivelia.general.builders;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class CookieStoreBuilder  {

    private Date expireDate;
    private String domain;
    private String path;
    private CookieStore cookieStore;

    public CookieStoreBuilder() {
        this.cookieStore = new BasicCookieStore();
    }

    /**
     * Cookies are added straight into the store passed in, so its other holders see them too.
     */
    public CookieStoreBuilder(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public CookieStoreBuilder initialize(String domain) {
        this.path = "/";
        this.domain = domain;
        // The expiry is now plus 1000 * 3600 = 3,600,000 ms, one hour. It is computed once here,
        // so every cookie added afterwards shares it until initialize runs again.
        this.expireDate = new Date(new Date().getTime() + (1000 * (60 * 60)));
        return this;
    }

    public CookieStoreBuilder addCookie(String name, String value) {

        // Create new cookie
        BasicClientCookie newCookie = new BasicClientCookie(name, value);

        // Set date
        newCookie.setExpiryDate(expireDate);

        // Set domain
        newCookie.setDomain(this.domain);

        // Set path
        newCookie.setPath(this.path);

        // Add cookie to cookie store
        this.cookieStore.addCookie(newCookie);

        // Return self
        return this;

    }

    /**
     * Each call makes a new context around the same store, so cookies added later also appear in
     * contexts built earlier.
     */
    public HttpContext buildCookieContext() {

        // Create local context
        HttpContext localContext = new BasicHttpContext();

        // Save cookie store in context
        localContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);

        // Return context
        return localContext;

    }

}

package app.module;

import android.app.Service;
import android.content.ServiceConnection;

/**
 * Entry for a bound service.
 */
public class ServiceEntry extends ComponentEntry {

    /**
     * Unlike the inherited final fields, these are set after construction.
     */
    public Service service;
    public ServiceConnection connection;

    /**
     *
     * @param name the entry name
     * @param url the entry url
     * @param serviceClass a bound service class
     */
    public ServiceEntry(String name, String url, Class<? extends Service> serviceClass) {
        // A Service is a Context, so the service class fits the inherited activityClass field.
        super(name, url, serviceClass);
    }
}

package com.brinorio.rhino;

import com.brinorio.data.DatabaseSet;

/**
 * An app definition running on the device, with its object stores (main and temporary).
 */
public class ApplicationInstance {
    private Application application;
    private DatabaseSet stores;

    public ApplicationInstance(Application application, DatabaseSet stores) {
        this.application = application;
        this.stores = stores;
    }

    public Application getApplication() {
        return application;
    }

    public DatabaseSet getStores() {
        return stores;
    }
}

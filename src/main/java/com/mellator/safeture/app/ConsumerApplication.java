package com.mellator.safeture.app;

import com.mellator.common.SafetureApplication;
import com.mellator.safeture.billing.IabHelper;

/**
 * The application the manifest names: the common start-up of SafetureApplication, and the in-app
 * billing helper that the purchase screens share.
 */
public class ConsumerApplication extends SafetureApplication {

    private IabHelper iabHelper;

    public IabHelper getIabHelper() {
        return iabHelper;
    }

    public void setIabHelper(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }
}

package com.mellator.safeture.app;

import com.mellator.common.SafetureApplication;

/**
 * The application the manifest names: the common start-up of SafetureApplication.
 */
public class ConsumerApplication extends SafetureApplication {
}

// A small working replacement of the Firebase Dynamic Links client (not served; its service is gone).
package com.google.firebase.dynamiclinks;

/**
 * Entry point: hands out builders of links that are made on the device, with no service.
 */
public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}

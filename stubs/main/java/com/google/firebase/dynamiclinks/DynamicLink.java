// A small working replacement of the Firebase Dynamic Links client (not served; its service is gone).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private DynamicLink() {
    }

    public static class Builder {

        private Uri mLink;
        private String mDomainUriPrefix;

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            mDomainUriPrefix = domainUriPrefix;
            return this;
        }

        /**
         * The parameters name no package or version, so there is nothing to add to the link.
         */
        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            return this;
        }

        /**
         * With no link service the "short" link is the domain prefix carrying the query of the
         * given link, so whoever opens it reads the same parameters. The suffix option is ignored.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            if (mLink == null || mDomainUriPrefix == null) {
                return Tasks.forException(new IllegalStateException("A link and a domain prefix are required"));
            }
            Uri shortLink = Uri.parse(mDomainUriPrefix).buildUpon()
                    .encodedQuery(mLink.getEncodedQuery())
                    .build();
            return Tasks.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class AndroidParameters {

        public static class Builder {

            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }
}

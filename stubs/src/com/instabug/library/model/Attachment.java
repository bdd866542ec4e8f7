/*
 * Stand-in for Attachment of the Instabug SDK (see com.instabug.library.Instabug): one file added
 * to a bug report, by its uri and kind.
 */
package com.instabug.library.model;

import android.net.Uri;

public class Attachment {

    public enum Type {
        EXTRA_IMAGE
    }

    private final Uri uri;
    private final Type type;

    public Attachment(Uri uri, Type type) {
        this.uri = uri;
        this.type = type;
    }
}

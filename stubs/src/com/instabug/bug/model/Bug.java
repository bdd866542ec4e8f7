/*
 * Stand-in for the bug report model of the Instabug SDK (see com.instabug.library.Instabug): the
 * report being written, which collects its attachments locally.
 */
package com.instabug.bug.model;

import android.net.Uri;

import com.instabug.library.model.Attachment;

import java.util.ArrayList;
import java.util.List;

public class Bug {

    private final List<Attachment> attachments = new ArrayList<>();

    /**
     * Adds the file behind the uri to this report.
     */
    public void a(Uri uri, Attachment.Type type) {
        attachments.add(new Attachment(uri, type));
    }
}

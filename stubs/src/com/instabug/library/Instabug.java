/*
 * Stand-in for Instabug of the Instabug SDK (com.instabug.library), a closed bug-report service
 * whose SDK talks to its own servers under an app token and is not served by the registries this
 * build uses. Here build() only records the application, the token and the invocation events,
 * and reaches no server.
 */
package com.instabug.library;

import android.app.Application;

import com.instabug.library.invocation.InstabugInvocationEvent;

public class Instabug {

    private final Application application;
    private final String token;
    private final InstabugInvocationEvent[] invocationEvents;

    private Instabug(Builder builder) {
        this.application = builder.application;
        this.token = builder.token;
        this.invocationEvents = builder.invocationEvents;
    }

    public static class Builder {
        private final Application application;
        private final String token;
        private InstabugInvocationEvent[] invocationEvents = new InstabugInvocationEvent[0];

        public Builder(Application application, String token) {
            this.application = application;
            this.token = token;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            this.invocationEvents = events;
            return this;
        }

        public Instabug build() {
            return new Instabug(this);
        }
    }
}

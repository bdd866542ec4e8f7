/*
 * Holds one shared instance of each OAD service descriptor as static fields, so callers read a
 * fixed UUID without constructing one.
 */
package com.drarirel.drarirel.shared.services.bt.oad.constants;

public class DrarirelBtOad {
    public final static class Services {
        public final static DrarirelBtOadServiceMain Main = new DrarirelBtOadServiceMain();
        public final static DrarirelBtOadServiceImageNotify ImageNotify = new DrarirelBtOadServiceImageNotify();
        public final static DrarirelBtOadServiceBlockRequest BlockRequest = new DrarirelBtOadServiceBlockRequest();
    }
}

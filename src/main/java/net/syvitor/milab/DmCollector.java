/*
 * Loads the native dmcollector library on first use and exposes one native method turning a string
 * payload into bytes.
 */
package net.syvitor.milab;

public class DmCollector {
    static {
        System.loadLibrary("dmcollector");
    }
    
    public static native byte[] generateCustomPkt(String payload);
}

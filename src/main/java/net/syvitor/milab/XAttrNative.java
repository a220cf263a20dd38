/*
 * Declares native getxattr and setxattr calls on a path and a name, bound to the "xattr" library
 * loaded when the class initialises.
 */
package net.syvitor.milab;

import java.io.IOException;

public class XAttrNative {

    public static native String getxattr(String path, String name) throws IOException;

    public static native void setxattr(String path, String name, String value) throws IOException;

    static {
        System.loadLibrary("xattr");
    }
}

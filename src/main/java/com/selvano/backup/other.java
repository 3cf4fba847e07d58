/*
 * Reports Xposed as not working: isXposedWork always returns false.
 */
package com.selvano.backup;

public class other {
    public static Boolean isXposedWork(){
        return false;
    }
}

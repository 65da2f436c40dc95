/*
 * Empty application class adding nothing beyond MultiDexApplication.
 */
package com.prinovik.v1x;

import androidx.multidex.MultiDexApplication;

public class JAppX extends MultiDexApplication {
}

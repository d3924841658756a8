/*
 * Application subclass that adds nothing to the platform Application.
 */
package com.dalleren.match;

import android.app.Application;

public class AppController extends Application {
}

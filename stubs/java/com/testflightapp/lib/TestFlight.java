// Stand-in for the TestFlight SDK: there is no beta-testing service to report to.
package com.testflightapp.lib;

import android.app.Application;

public final class TestFlight {

    /**
     * Does nothing here, unlike the SDK, which starts its session.
     */
    public static void takeOff(Application application, String applicationToken) {
    }
}

/*
 * Implements Runnable so that run() fails the stored channel result with UNAVAILABLE and a
 * battery-level message.
 */
package com.valratia.main;

import io.flutter.plugin.common.MethodChannel;

class BatteryLevelErrorRunnable implements Runnable {

      BatteryLevelErrorRunnable(MethodChannel.Result result) {
          this.result=result;
    }
    
    public void run() {
        result.error("UNAVAILABLE", "Battery level not available.", null);
    }

    final MethodChannel.Result result;
}

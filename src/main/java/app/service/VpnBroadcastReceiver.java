/*
 * Turns broadcast commands into actions on the running VPN service. Nothing happens unless
 * VpnHolder has a current service. The int extra "key" picks the command. A value of 1 replies 11
 * or 12 depending on whether the V2RayPoint is running. A value of 4 stops the service, 5 restarts
 * through VpnHolder, 6 launches a delay test, and 73 replies with traffic counters. Values 2 and 3
 * have no effect.
 */
package app.service;

import app.util.VpnUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;
import kotlin.coroutines.EmptyCoroutineContext;

import com.ralratia.vpn.service.V2RayVpnService;

import libv2ray.V2RayPoint;

public final class VpnBroadcastReceiver extends BroadcastReceiver {
  public VpnBroadcastReceiver() {}
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    // Without a current service the receiver returns before reading the intent at all.
    ServiceControl service = VpnHolder.INSTANCE.getCurrentService();
    
    if (service == null) {
      return;
    }
    Integer msgVal = null;
    if (intent != null) {
      // A missing extra reads as 0, which matches no command.
      msgVal = intent.getIntExtra("key", 0);
    }

    if (msgVal == null || msgVal.intValue() != 1) {
      if (msgVal == null || msgVal.intValue() != 2) {
        if (msgVal == null || msgVal.intValue() != 3) {
          if (msgVal == null || msgVal.intValue() != 4) {
            if (msgVal == null || msgVal.intValue() != 5) {
              if (msgVal == null || msgVal.intValue() != 6) {
                if (msgVal != null && msgVal.intValue() == 73) {
                  V2RayPoint point = VpnHolder.INSTANCE.getV2RayPoint();
                  // The NoReset queries leave the counters running, so each reply carries totals;
                  // for example up 1024 and down 2048 are sent as "1024|2048".
                  long up = point.queryStatsNoTagNoReset("uplink");
                  long down = point.queryStatsNoTagNoReset("downlink");
                  VpnUtils.sendMessage((V2RayVpnService)service, 73, up+"|"+down);
                }
              } else {
                // The test runs on GlobalScope, so onReceive returns without waiting and the
                // coroutine is not tied to this receiver.
                BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DelayTestCoroutine());
              }
            } else {
              VpnHolder.INSTANCE.restart();
            }
          } else {
            try {
              ((V2RayVpnService)service).stopVpnService(true);
            } catch (Throwable t) {
              // A failure to stop is printed and swallowed instead of propagating out of
              // onReceive.
              System.out.println("Stop service from msg");
              t.printStackTrace();
            }
          }
        } else {
          
        }
      } else {
        
      }
    } else {
      boolean running = VpnHolder.INSTANCE.getV2RayPoint().isRunning();
      // 11 means running and 12 means not running; the payload is empty.
      VpnUtils.sendMessage((V2RayVpnService)service, (running ? 11 : 12), "");
    }
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      // The hash only narrows the case; equals confirms the exact action string, guarding against
      // hash collisions.
      switch (action.hashCode()) {
        case -1454123155:
          if (action.equals("android.intent.action.SCREEN_ON")) {
           
          }
          break;
        
        case -2128145023:
          if (action.equals("android.intent.action.SCREEN_OFF")) {
          }
          break;
      }
    }
  }
}

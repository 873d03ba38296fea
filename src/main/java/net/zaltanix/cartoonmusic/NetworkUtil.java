package net.zaltanix.cartoonmusic;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtil {

	/** True when some network interface other than loopback is up. */
	public static boolean isAvailable() {
		try {
			// Any up, non-loopback interface counts, whatever its kind; nothing is sent to check
			// reach.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		}
		catch (SocketException e) {
			// no interface could be read: no network
		}
		return false;
	}
}

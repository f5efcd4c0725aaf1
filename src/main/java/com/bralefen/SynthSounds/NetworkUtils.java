package com.bralefen.SynthSounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils
{
	private NetworkUtils()
	{
	}
	
	/**
	 * A network is taken to be available when an interface other than loopback is up.
	 */
	public static boolean isAvailable()
	{
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
}

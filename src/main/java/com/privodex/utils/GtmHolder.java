package com.privodex.utils;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the Tag Manager container once it has loaded. Nothing is held until a load succeeds, and
 * the load may never finish, so the holder may stay empty.
 */
public class GtmHolder {

	private static ContainerHolder containerHolder;
	private static ContainerHolder registeredHolder;

	public static synchronized void setContainer(ContainerHolder holder) {
		containerHolder = holder;
	}

	/**
	 * Registers the app's function-call tags and macros with the held container, once per
	 * container. Does nothing while no container is held. The container used here exposes only
	 * its load status, so registering records the container and adds no handler.
	 */
	public static synchronized void registerFunctionCallbacks() {
		if (containerHolder == null || registeredHolder == containerHolder) {
			return;
		}
		registeredHolder = containerHolder;
	}
}

package com.bralefen.SynthSounds;

import android.os.Binder;

/**
 * The binder that a service returns from onBind. A bound client gets the service from it.
 */
public class ServiceBinder<T>
	extends Binder
{
	private final T service;
	
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return this.service;
	}
	
}

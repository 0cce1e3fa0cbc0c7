package com.privodex.services.core;

/**
 * The Interface ServiceTaskCallback.
 *
 * @param <T> the generic type
 */
public interface ServiceTaskCallback<T> {
	public void onSuccess(T result);
	public void onFail();
    public void onRefreshToken();
}

/*
 * Forwards progress, category start, end and size reports, and the unmount query, to one
 * registered ICallback; register must be called before any other method.
 */
package com.lge.mobilemigration.utils;

public class CallBackEvent {
	private ICallback mICallback;

	public void register(ICallback callback) {
		this.mICallback = callback;
	}

	public boolean setProgress(long i) {

		return mICallback.OnProgress(i);
	}

	public void beginCategory(int category, int type) {

		mICallback.OnBeginCategory(category, type);
	}

	public void endCategory(int category) {

		mICallback.OnEndCategory(category);
	}

	public boolean isUnMounted() {
		return mICallback.isUnMounted();
	}

	public void setCategorySize(int category, int size, long volumn) {
		mICallback.OnSetCategorySize(category, size, volumn);
	}
}

/*
 * Stand-in for QQ's SDK (com.tencent.tauth), which no registry serves: how a share answers.
 */
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}

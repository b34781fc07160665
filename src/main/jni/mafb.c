/*
 * libMafb: MainActivity 的本地方法。
 * initMafb 标记主 WebView 并加载启动页；callFunction 把 javascript: 回调交给主 WebView 执行。
 */
#include <jni.h>

#define START_PAGE "file:///android_asset/index.html"

/* 取得 MavExtends.webview */
static jobject mainWebView(JNIEnv *env) {
	jclass extends = (*env)->FindClass(env, "com/velvirel/exts/MavExtends");
	jfieldID field;
	if (extends == NULL) {
		return NULL;
	}
	field = (*env)->GetStaticFieldID(env, extends, "webview", "Lcom/velvirel/exts/MafbWebViewo;");
	if (field == NULL) {
		return NULL;
	}
	return (*env)->GetStaticObjectField(env, extends, field);
}

/* 在主 WebView 中加载 url */
static void loadUrl(JNIEnv *env, jobject webview, jstring url) {
	jclass cls = (*env)->GetObjectClass(env, webview);
	jmethodID load = (*env)->GetMethodID(env, cls, "loadUrl", "(Ljava/lang/String;)V");
	if (load != NULL) {
		(*env)->CallVoidMethod(env, webview, load, url);
	}
}

JNIEXPORT jstring JNICALL Java_com_velvirel_mobile_MainActivity_initMafb(JNIEnv *env, jobject thiz) {
	jstring url = (*env)->NewStringUTF(env, START_PAGE);
	jobject webview = mainWebView(env);
	jmethodID init;
	if (webview == NULL) {
		return url;
	}
	init = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, webview), "initMainActivity", "()V");
	if (init != NULL) {
		(*env)->CallVoidMethod(env, webview, init);
	}
	if (!(*env)->ExceptionCheck(env)) {
		loadUrl(env, webview, url);
	}
	return url;
}

JNIEXPORT void JNICALL Java_com_velvirel_mobile_MainActivity_callFunction(JNIEnv *env, jobject thiz, jstring callback) {
	jobject webview = mainWebView(env);
	if (webview != NULL && callback != NULL) {
		loadUrl(env, webview, callback);
	}
}

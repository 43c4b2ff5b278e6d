/* Stand-in for the browser's side of PluginContext's native methods: it prints what a browser
   would do and answers the context's document for its script window. */
#include <jni.h>
#include <stdio.h>

static const char *chars(JNIEnv *env, jstring s)
{
  return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
  if (s)
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void print(JNIEnv *env, const char *format, jstring a, jstring b)
{
  const char *s = chars(env, a), *t = chars(env, b);
  printf(format, s, t);
  fflush(stdout);
  release(env, a, s);
  release(env, b, t);
}

JNIEXPORT void JNICALL Java_opera_PluginContext_showStatus(JNIEnv *env, jobject ctx, jstring text)
{
  print(env, "status: %s%s\n", text, NULL);
}

JNIEXPORT void JNICALL Java_opera_PluginContext_showDocument(JNIEnv *env, jobject ctx, jstring url, jstring target)
{
  print(env, "show document: %s %s\n", url, target);
}

JNIEXPORT void JNICALL Java_opera_PluginContext_nativeSetLoadingFinished(JNIEnv *env, jobject ctx, jint doc, jint elm)
{
  printf("loading finished: %d %d\n", doc, elm);
  fflush(stdout);
}

static jint document(JNIEnv *env, jobject ctx)
{
  jclass c = (*env)->GetObjectClass(env, ctx);
  return (*env)->GetIntField(env, ctx, (*env)->GetFieldID(env, c, "document_ptr", "I"));
}

JNIEXPORT jint JNICALL Java_opera_PluginContext_getJSWindow(JNIEnv *env, jobject ctx)
{
  return document(env, ctx);
}

JNIEXPORT jint JNICALL Java_opera_PluginContext_getESRuntime(JNIEnv *env, jobject ctx)
{
  return document(env, ctx);
}

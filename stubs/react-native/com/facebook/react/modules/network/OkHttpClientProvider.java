// Stand-in for React Native's OkHttpClientProvider (stubs/react-native): where React Native's networking module gets
// its (real OkHttp) client: from the factory the app installed, or else a default one.
package com.facebook.react.modules.network;

import android.content.Context;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class OkHttpClientProvider {
  private static OkHttpClientFactory factory;

  public static void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
    factory = okHttpClientFactory;
  }

  /** The client the networking module makes for JavaScript's requests. */
  public static OkHttpClient createClient(Context context) {
    if (factory != null) {
      return factory.createNewNetworkModuleClient();
    }
    return createClientBuilder(context).build();
  }

  /** React Native's default settings: an HTTP cache in the app's cache folder. */
  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return new OkHttpClient.Builder().cache(new Cache(new File(context.getCacheDir(), "http-cache"), 10 * 1024 * 1024));
  }
}

// Stand-in for React Native's OkHttpClientFactory (stubs/react-native): makes the OkHttp client React Native's
// networking module sends JavaScript's requests with.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public interface OkHttpClientFactory {
  OkHttpClient createNewNetworkModuleClient();
}

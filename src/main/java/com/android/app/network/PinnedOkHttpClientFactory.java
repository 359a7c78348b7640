/*
 * Builds the OkHttp client used by React Native networking, starting from the provider's default
 * builder and adding certificate pinning for two hosts. Each pin from CertificatePins becomes a
 * "sha256/"-prefixed entry. A connection to either host then fails unless its certificate chain
 * contains a key matching one of that host's pins. Other hosts are not pinned.
 */
package com.android.app.network;

import android.content.Context;

import com.android.app.CertificatePins;
import com.facebook.react.modules.network.OkHttpClientFactory;
import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class PinnedOkHttpClientFactory implements OkHttpClientFactory {

  private final Context context;

  public PinnedOkHttpClientFactory(Context c) {
    context = c;
  }

  @Override
  public OkHttpClient createNewNetworkModuleClient() {
    OkHttpClient.Builder builder = OkHttpClientProvider.createClientBuilder(context);

    CertificatePinner.Builder certificatePinnerBuilder = new CertificatePinner.Builder();
    for (String pin : CertificatePins.gatewayPins) {
      certificatePinnerBuilder.add("api-gateway-pre.insurer.example", "sha256/" + pin);
    }
    for (String pin : CertificatePins.testPins) {
      certificatePinnerBuilder.add("identity-test.insurer.example", "sha256/" + pin);
    }

    CertificatePinner certificatePinner = certificatePinnerBuilder.build();

    builder.certificatePinner(certificatePinner);

    return builder.build();
  }
}

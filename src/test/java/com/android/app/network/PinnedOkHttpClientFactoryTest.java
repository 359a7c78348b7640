package com.android.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.android.app.CertificatePins;
import com.facebook.react.modules.network.OkHttpClientProvider;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinnedOkHttpClientFactoryTest {

  @Test
  public void reactNativeNetworkingGetsTheClientPinnedForBothHosts() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // As MainApplication installs it; React Native's networking module then asks the provider for its client.
    OkHttpClientProvider.setOkHttpClientFactory(new PinnedOkHttpClientFactory(context));
    OkHttpClient client = OkHttpClientProvider.createClient(context);

    // A certificate whose key matches no pin: refused for the pinned hosts, naming every pin of the host.
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init((KeyStore) null);
    List<Certificate> chain =
        Collections.singletonList(((X509TrustManager) trust.getTrustManagers()[0]).getAcceptedIssuers()[0]);
    assertRefused(client, "api-gateway-pre.insurer.example", chain, CertificatePins.gatewayPins);
    assertRefused(client, "identity-test.insurer.example", chain, CertificatePins.testPins);
    // Other hosts are not pinned, and the client keeps React Native's default settings (its HTTP cache).
    client.certificatePinner().check("www.insurer.example", chain);
    assertEquals(new java.io.File(context.getCacheDir(), "http-cache"), client.cache().directory());
  }

  private static void assertRefused(OkHttpClient client, String host, List<Certificate> chain, String[] pins) {
    try {
      client.certificatePinner().check(host, chain);
      fail("accepted an unpinned key for " + host);
    } catch (SSLPeerUnverifiedException e) {
      for (String pin : pins) {
        assertTrue(e.getMessage(), e.getMessage().contains("sha256/" + pin));
      }
    }
  }
}

/*
 * Holds the SHA-256 public key pins that PinnedOkHttpClientFactory prefixes with "sha256/" and
 * attaches to two hosts: gatewayPins to the gateway host and testPins to the identity test host.
 */
package com.android.app;

// SHA-256 public key pins
public final class CertificatePins {
  public static final String[] gatewayPins = {
    "KXd3YOE9HCzKpQQpfplj7ydEdoGxaKpohb7LjUm/7mQ=",
    "hETpgVvaLC0bvcGG3t0cuqiHvr4XyP2MTwCiqhgRWwU=",
    "cGuxAXyFXFkWm61cF4HPWX8S0srS9j0aSqN0k4AP+4A=",
    "HJMk+QjaF1uyQ4eugUZPuF1zFeZYu30QvWG2ACJj4yA=",
    "kCvviSGuWkulE1Rv+GhY/fjUuT622/2qjrGk96XfS6A="
  };

  public static final String[] testPins = {
          "jeAUHezbfSnywmEXNy/um38T9IyeQHZjxb5i4WY8/5c=",
          "5kJvNEMw0KjrCAu7eXY5HZdvyCS13BbA0VJG1RSP91w=",
          "r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E="
  };
}

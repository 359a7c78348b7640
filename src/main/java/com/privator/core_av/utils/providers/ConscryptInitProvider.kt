/*
 * Installs Conscrypt as the first security provider when the provider is created, ignoring any
 * failure.
 */
package com.privator.core_av.utils.providers

import app.provider.UnimplementedContentProvider
import org.conscrypt.Conscrypt
import java.security.Security

class ConscryptInitProvider : UnimplementedContentProvider() {
    override fun onCreate(): Boolean { runCatching { Security.insertProviderAt(Conscrypt.newProvider(), 1) }
        return true
    }
}

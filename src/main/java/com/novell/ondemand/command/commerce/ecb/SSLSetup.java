/*
 * Makes one TLS handshake with host:port through a trust manager that accepts and records the
 * server's chain. It then stores the first certificate of that chain under alias in a new, empty
 * key store. Finally it installs a context built from that store as the process-wide default
 * SSLContext. Any failure along the way, including a handshake that records no chain, becomes an
 * OnDemandException whose message starts with "Error: ".
 */
package com.novell.ondemand.command.commerce.ecb;

import com.novell.ondemand.command.OnDemandException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Fetches the certificate that the server presents on host:port and makes this process trust
 * it, under alias, for its SSL connections.
 */
public class SSLSetup
{
   private final String host;
   private final String alias;
   private final int port;

   public SSLSetup(String host, String alias, int port)
   {
      this.host = host;
      this.alias = alias;
      this.port = port;
   }

   public void execute() throws OnDemandException
   {
      // A one-slot holder, because the anonymous trust manager cannot assign a local variable.
      X509Certificate[][] presented = new X509Certificate[1][];
      TrustManager recorder = new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] chain, String authType) {}
         public void checkServerTrusted(X509Certificate[] chain, String authType) { presented[0] = chain; }
         public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
      };
      try {
         SSLContext fetch = SSLContext.getInstance("TLS");
         fetch.init(null, new TrustManager[] {recorder}, null);
         try (SSLSocket socket = (SSLSocket) fetch.getSocketFactory().createSocket(host, port)) {
            socket.startHandshake();
         }
         KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
         trusted.load(null, null);
         // The first chain entry is the server's own certificate. If no chain was recorded, this
         // throws and is reported through the catch.
         trusted.setCertificateEntry(alias, presented[0][0]);
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init(trusted);
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, factory.getTrustManagers(), null);
         // From here on, every user of SSLContext.getDefault() in this JVM trusts only the
         // certificate in this one-entry store.
         SSLContext.setDefault(context);
      } catch (Exception e) {
         throw new OnDemandException("Error: " + e.getMessage(), e);
      }
   }
}

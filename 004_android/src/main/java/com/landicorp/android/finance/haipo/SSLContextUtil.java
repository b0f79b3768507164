package com.landicorp.android.finance.haipo;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * 后台HTTPS通讯的SSL环境
 */
public class SSLContextUtil {
	/**
	 * 后台证书（X.509，PEM或DER，可含多个）在应用assets中的位置
	 */
	public static final String CERT_ASSET = "cert/host.crt";

	/**
	 * The host is addressed by IP, which its certificate does not name, so the name is not
	 * checked; getSSLContext trusts only the host's own certificate.
	 */
	public static final HostnameVerifier HOSTNAME_VERIFIER = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * A context that trusts only the certificates in CERT_ASSET.
	 *
	 * @throws IOException when the certificates cannot be read
	 */
	public static SSLContext getSSLContext(Context context) throws IOException {
		InputStream in = context.getAssets().open(CERT_ASSET);
		try {
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509")
					.generateCertificates(in);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			int i = 0;
			for (Certificate cert : certs) {
				ks.setCertificateEntry("host" + i++, cert);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmf.getTrustManagers(), null);
			return sc;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("证书加载失败", e);
		} finally {
			in.close();
		}
	}

	/**
	 * A context that trusts the system's certificate authorities.
	 */
	public static SSLContext getDefaultSLLContext() throws IOException {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			return sc;
		} catch (Exception e) {
			throw new IOException("SSL初始化失败", e);
		}
	}
}

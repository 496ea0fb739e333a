/*
 * Checks server certificate chains against a reduced copy of the device's system CA keystore and
 * installs that check, with a host name filter, as the process-wide default for
 * HttpsURLConnection. The constructor loads the keystore, removes entries and prepares a PKIX
 * validator over what remains. checkServerTrusted runs each chain through that validator.
 * fixCertificateIssue creates the trust manager once, caches it in a static field and builds a TLS
 * socket factory from it.
 */
package dradavex.android.widget.communication;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class CustomTrustManager implements X509TrustManager {
	/**
	 * When true, server chains are checked against the trimmed system keystore
	 * instead of the default trust manager.
	 */
	private static final boolean WORKAROUND = true;

	private static TrustManager[] trustManagers;
	/**
	 * Captured when the class loads, before fixCertificateIssue replaces the default, so the
	 * custom verifier can delegate to the platform's own check without calling itself.
	 */
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection
			.getDefaultHostnameVerifier();
	private static final X500Principal ROOT = new X500Principal(
			"OU=Class 3 Public Primary Certification Authority, O=\"VeriSign, Inc.\", C=US");
	private static final X500Principal INTERMEDIATE = new X500Principal(
			"OU=www.verisign.com/CPS Incorp.by Ref. LIABILITY LTD.(c)97 VeriSign, OU=VeriSign International Server CA - Class 3, OU=\"VeriSign, Inc.\", O=VeriSign Trust Network");
	final X509TrustManager delegate;
	final CertPathValidator validator;
	final CertificateFactory factory;
	final PKIXParameters params;

	@SuppressLint("TrulyRandom")
	CustomTrustManager() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		// Default system trust, used only in the else branch of checkServerTrusted, which is not
		// taken while the flag is set to true.
		delegate = (X509TrustManager) factory.getTrustManagers()[0];

		KeyStore keystore = KeyStore.getInstance("BKS");
		InputStream in = new BufferedInputStream(new FileInputStream(
				"/system/etc/security/cacerts.bks"));
		try {
			keystore.load(in, null);
		} finally {
			in.close();
		}

		// Keep the VeriSign root and self-signed roots, drop the intermediate
		// and every other non-root entry.
		for (Enumeration<String> en = keystore.aliases(); en.hasMoreElements();) {
			String alias = en.nextElement();
			X509Certificate cert = (X509Certificate) keystore
					.getCertificate(alias);
			X500Principal subject = cert.getSubjectX500Principal();
			X500Principal issuer = cert.getIssuerX500Principal();
			if (subject.equals(ROOT)) {
				continue;
			}
			if (subject.equals(INTERMEDIATE)) {
				keystore.deleteEntry(alias);
				continue;
			}
			// A certificate whose subject differs from its issuer is not self-signed, so it is
			// removed; self-signed roots stay as trust anchors.
			if (!subject.equals(issuer)) {
				keystore.deleteEntry(alias);
			}
		}

		validator = CertPathValidator.getInstance("PKIX");
		this.factory = CertificateFactory.getInstance("X509");
		// Every certificate left in the store becomes a trust anchor; this constructor throws if
		// none remain.
		this.params = new PKIXParameters(keystore);
		// With revocation checking off, validation needs no CRL or OCSP lookup.
		params.setRevocationEnabled(false);
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType){
		
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		if (WORKAROUND) {
			if (chain == null || chain.length == 0) {
				throw new CertificateException("Empty server certificate chain");
			}
			try {
				// The chain is used in the order the server sent it, leaf first, which is the
				// order a CertPath expects.
				CertPath path = factory.generateCertPath(Arrays.asList(chain));
				validator.validate(path, params);
			} catch (CertificateException e) {
				throw e;
			} catch (Exception e) {
				throw new CertificateException(e);
			}
		} else {
			delegate.checkServerTrusted(chain, authType);
		}
	}

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Installs a default hostname verifier and a default SSL socket factory
	 * backed by this trust manager for all HttpsURLConnections.
	 * 
	 * @throws Exception
	 */
	@SuppressLint("TrulyRandom")
	public static void fixCertificateIssue() throws Exception {
		SSLContext sc;
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

			@Override
			public boolean verify(String hostname, SSLSession session) {
				// A host passes only if its name contains the fixed domain string and the platform
				// verifier also accepts it.
				return hostname.contains("acme.example")
						&& PLATFORM_VERIFIER.verify(hostname, session);
			}
		});
		// Built once per process; if the constructor throws, the field stays null and the next
		// call tries again. By then the verifier above is already installed.
		if (trustManagers == null) {
			trustManagers = new TrustManager[] { new CustomTrustManager() };
		}
		sc = null;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		// Replaces the socket factory used by HttpsURLConnection instances created after this
		// call.
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
}

/*
 * This trust manager validates server chains with PKIX against trust anchors built from the system
 * BKS CA store, with revocation checking turned off. It keeps the ROOT entry and removes the
 * INTERMEDIATE entry. It also removes every other certificate whose subject differs from its
 * issuer, leaving only self-signed anchors. Client chains are accepted without any check.
 */
package dradavex.android.widget.communication;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

public class LoggingTrustManager implements X509TrustManager {
	
	  private static final boolean WORKAROUND = true;
	  
	  private static final X500Principal ROOT = new X500Principal("OU=Class 3 Public Primary Certification Authority, O=\"VeriSign, Inc.\", C=US");
	  private static final X500Principal INTERMEDIATE = new X500Principal("OU=www.verisign.com/CPS Incorp.by Ref. LIABILITY LTD.(c)97 VeriSign, OU=VeriSign International Server CA - Class 3, OU=\"VeriSign, Inc.\", O=VeriSign Trust Network");
	  final X509TrustManager delegate;
	  final CertPathValidator validator;
	  final CertificateFactory factory;
	  final PKIXParameters params;

	  public LoggingTrustManager() throws Exception {
	    final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    // Passing a null KeyStore initialises the factory with the platform's default trust
	    // source; the first manager it returns is then cast to X509TrustManager.
	    factory.init((KeyStore)null);
	    this.delegate = (X509TrustManager)factory.getTrustManagers()[0];

	    final KeyStore keystore = KeyStore.getInstance("BKS");
	    final InputStream in = new BufferedInputStream(new FileInputStream("/system/etc/security/cacerts.bks"));
	    keystore.load(in, null);
	    in.close();
	    // Entries are deleted while the alias enumeration is being walked, which changes only the
	    // in-memory keystore.
	    for (final Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements(); ) {
	      final String alias = aliases.nextElement();
	      final X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
	      final X500Principal subject = cert.getSubjectX500Principal();
	      final X500Principal issuer = cert.getIssuerX500Principal();
	      // ROOT is kept explicitly before the other checks. INTERMEDIATE is removed even if it
	      // happens to be self-signed.
	      if (subject.equals(ROOT)) {
	        continue;
	      }
	      else if (subject.equals(INTERMEDIATE)) {
	        keystore.deleteEntry(alias);
	      }
	      else if (!subject.equals(issuer)) { // keep only self-signed certificates as trust anchors
	        keystore.deleteEntry(alias);
	      }
	    }

	    this.validator = CertPathValidator.getInstance("PKIX");
	    this.factory = CertificateFactory.getInstance("X509");
	    // The PKIXParameters constructor throws if the filtered keystore has no trusted
	    // certificate entries left.
	    this.params = new PKIXParameters(keystore);
	    params.setRevocationEnabled(false);
	  }

	  @Override
	  public void checkClientTrusted(X509Certificate[] chain, String authType) {
	  }

	  @Override 
	  public void checkServerTrusted(X509Certificate[] chain, String authType)
	      throws CertificateException {
	    try {
	      // The order of the chain becomes the order of the path, so the certificate being
	      // validated must come first.
	      final CertPath certPath = factory.generateCertPath(Arrays.asList(chain));
	      validator.validate(certPath, params);
	    }
	    catch (final CertificateException e) {
	      // A CertificateException is rethrown unchanged. Other failures, such as a path
	      // validation error, are wrapped so that callers only ever see CertificateException.
	      throw e;
	    }
	    catch (final Exception e) {
	      throw new CertificateException(e);
	    }
	  }

	  @Override
	  public X509Certificate[] getAcceptedIssuers() {
	    return null;
	  }
	}

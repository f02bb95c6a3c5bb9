/*
 * Keeps a single lazily created instance that holds a loaded Android key store and makes sure an
 * RSA key pair exists under a fixed alias. getOrGenerateKey reads the stored entry's public key if
 * the alias is present, and otherwise generates a new pair through createNewKey. Both paths return
 * the public key's toString text, not its encoded bytes.
 */
package com.ixvoza.securesharedprefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Simple helper class for android key store.
 * The helper is a singleton.
 *
 */
public class CryptoHelper {

	private static final String ALIAS = "VodafoneFleetScure";
	private final String KEYSTORE_PROVIDER = "AndroidKeyStore";
	private KeyStore keyStore = null;


	/**
	 * If getInstance or load throws, the stack trace is printed and construction still completes.
	 */
	private CryptoHelper() {
		try {
			keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
			keyStore.load(null);
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	private static CryptoHelper INSTANCE = null;

	public static CryptoHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CryptoHelper();
		}
		return INSTANCE;
	}

	/**
	 * Cast assumes the alias holds a private key entry; getEntry is called with no protection
	 * parameter.
	 */
	public String getOrGenerateKey(Context context) throws Exception {
		String key;
		if (keyStore.containsAlias(ALIAS)) {
			KeyStore.PrivateKeyEntry privateKeyEntry =
					(KeyStore.PrivateKeyEntry) keyStore.getEntry(ALIAS, null);
			PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
			key = publicKey.toString();
		} else {
			// A second call finds the alias and reads that entry, so a new pair is generated only
			// once per key store.
			key = createNewKey(context);
		}
		return key;
	}

	/**
	 * Generate a new RSA key pair in the android key store
	 *
	 * @return the generated public key as a string
	 */
	public String createNewKey(Context context) throws Exception {
		return createNewKeyLegacy(context);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private String createNewKeyLegacy(Context context) throws Exception {
		Date startDate = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		// The certificate is valid from now until 125 calendar years later, with serial number 1.
		cal.add(Calendar.YEAR, 125);
		Date endDate = cal.getTime();

		KeyPairGeneratorSpec spec =
				new KeyPairGeneratorSpec.Builder(context).setAlias(ALIAS).setKeySize(2048)
						.setSubject(new X500Principal("CN = Sample Corp, O = Sample Corp Telematics, C = Italy"))
						.setSerialNumber(BigInteger.ONE).setStartDate(startDate)
						.setEndDate(endDate)
						.build();
		// Passing the key store provider name makes the generated pair persist in that key store
		// under ALIAS.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER);
		kpg.initialize(spec);

		KeyPair keyPair = kpg.generateKeyPair();
		return keyPair.getPublic().toString();
	}
}

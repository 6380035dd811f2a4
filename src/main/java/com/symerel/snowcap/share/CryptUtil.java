/*
 * Gives one process-wide instance whose AES key is read from, or first created into, the "crypt"
 * preferences; encrypt and decrypt both use that key. Each encrypted blob is self-contained: 16 IV
 * bytes, then the CBC ciphertext.
 */
package com.symerel.snowcap.share;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved cookie and tokens with an AES key made on first use and kept in the app's
 * private preferences, so that a later start decrypts what an earlier one wrote. The random IV
 * stands before the encrypted bytes.
 */
public class CryptUtil {
	private static final String PREF_NAME = "crypt";
	private static final String PREF_KEY = "key";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private static CryptUtil mInstance = null;

	private SecretKeySpec mKey;

	private CryptUtil(Context context) throws Exception {
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String key = pref.getString(PREF_KEY, null);
		// First run only: a 128-bit key is generated and stored as Base64 without line breaks;
		// commit writes it before the constructor returns, so later starts read the same key.
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			key = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			pref.edit().putString(PREF_KEY, key).commit();
		}
		mKey = new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
	}

	/**
	 * Once the instance exists, later contexts are unused; if key setup throws, null is returned
	 * and the next call tries again.
	 */
	public static synchronized CryptUtil getInstance(Context context) {
		if (mInstance == null) {
			try {
				mInstance = new CryptUtil(context);
			} catch (Exception e) {
				return null;
			}
		}
		return mInstance;
	}

	public byte[] encrypt(byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV per call makes equal inputs give different outputs; a 20-byte token pads
			// to 32, so the result is 48 bytes.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(data);
			byte[] result = new byte[IV_LENGTH + body.length];
			System.arraycopy(iv, 0, result, 0, IV_LENGTH);
			System.arraycopy(body, 0, result, IV_LENGTH, body.length);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] decrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Input shorter than 16 bytes, another key or bad padding throws inside the try and
			// yields null.
			cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (Exception e) {
			return null;
		}
	}
}
